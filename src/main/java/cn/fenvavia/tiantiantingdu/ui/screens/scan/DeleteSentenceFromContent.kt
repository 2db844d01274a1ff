/*
 * Deletes a sentence on the backend, then removes it from the caller's unit, page and
 * current-sentence states. Local lists change only after the repository call returns without
 * throwing; a failure leaves them untouched and shows an error toast instead. isDeletingSentence
 * is cleared on every exit path.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ContentPage
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.data.model.ContentUnit
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

/**
 * 请求后端删除句子，成功后从本地内容状态中移除该句。传入目标页guid时只刷新该页；目标页为null时按句子guid查找包含它的页面。
 *
 * @param sentenceGuid 需要删除的句子guid。
 * @param targetPageGuid 目标页guid；传入null时按句子guid查找原页面。
 * @param pageList 内容页面状态；函数会把句子移除同步到对应页面。
 * @param selectedPage 当前页码状态；函数会读取它判断是否刷新当前页的句子列表。
 * @param unitList 单元列表状态；函数会把句子移除同步到对应页面。
 * @param sentenceList 当前页句子列表状态；函数会在当前页包含该句时移除它。
 * @param isDeletingSentence 删除进度状态；函数会在任意结束路径关闭它。
 */
suspend fun deleteSentenceFromContent(
    sentenceGuid: String,
    targetPageGuid: String?,
    pageList: MutableState<List<ContentPage>>,
    selectedPage: MutableState<Int>,
    unitList: MutableState<List<ContentUnit>>,
    sentenceList: MutableState<List<ContentSentence>>,
    isDeletingSentence: MutableState<Boolean>,
) {
    try {
        ScanRepository.deleteSentence(sentenceGuid)
        // getOrNull makes an out-of-range selectedPage yield null, so removeFromCurrentPage
        // becomes false instead of throwing.
        val currentPage = pageList.value.getOrNull(selectedPage.value)
        // With a targetPageGuid, the match is by page guid alone, whether or not that page holds
        // the sentence.
        val removeFromCurrentPage = if (targetPageGuid != null) {
            currentPage?.guid == targetPageGuid
        } else {
            currentPage?.sentences?.any { it.guid == sentenceGuid } == true
        }
        val shouldRemovePage: (ContentPage) -> Boolean = { page ->
            if (targetPageGuid != null) {
                page.guid == targetPageGuid
            } else {
                page.sentences?.any { it.guid == sentenceGuid } == true
            }
        }
        // A page whose sentences is null keeps null; unmatched pages are returned as the same
        // instance.
        fun removeFromPage(page: ContentPage): ContentPage = if (shouldRemovePage(page)) {
            page.copy(sentences = page.sentences?.filter { sentence -> sentence.guid != sentenceGuid })
        } else {
            page
        }
        // Pages nested in units and the flat pageList are rewritten separately so both copies drop
        // the sentence.
        unitList.value = unitList.value.map { unit ->
            unit.copy(pages = unit.pages?.map(::removeFromPage))
        }
        pageList.value = pageList.value.map(::removeFromPage)
        if (removeFromCurrentPage) {
            // Only filtered when the current page matched, e.g. selectedPage 2 with the sentence
            // on page 0 leaves sentenceList unchanged.
            sentenceList.value = sentenceList.value.filter { it.guid != sentenceGuid }
        }
        ToastManager.success("删除成功")
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // delete.
        if (e is CancellationException) throw e
        ToastManager.error(e.message ?: "删除失败，请重试")
    } finally {
        isDeletingSentence.value = false
    }
}
