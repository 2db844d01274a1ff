/*
 * Reloads a textbook after content was added and pushes the result through the callbacks in order:
 * title, units, pages of the selected unit, then sentences of the selected page.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ContentPage
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.data.model.ContentUnit
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

/**
 * 添加内容提交后重新加载教材：标题缺失时保留 [textTitle]，单元与页保持当前选中的下标。
 */
suspend fun submitNewContent(
    textbookGuid: String,
    textTitle: String,
    onTitle: (String) -> Unit,
    onUnits: (List<ContentUnit>) -> Unit,
    selectedUnit: Int,
    onPages: (List<ContentPage>) -> Unit,
    selectedPage: Int,
    onSentences: (List<ContentSentence>) -> Unit,
) {
    // On failure a toast is shown and the function returns before any callback runs, so the screen
    // keeps its current data.
    val detail = try {
        ScanRepository.getTextbookInfo(textbookGuid)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "加载失败，请重试")
        null
    } ?: return
    onTitle(detail.title ?: textTitle)
    val units = detail.textbook_uints ?: emptyList()
    onUnits(units)
    // Indices are not clamped: selectedUnit 3 with two units gives empty pages, and so empty
    // sentences.
    val pages = units.getOrNull(selectedUnit)?.pages ?: emptyList()
    onPages(pages)
    onSentences(pages.getOrNull(selectedPage)?.sentences ?: emptyList())
}
