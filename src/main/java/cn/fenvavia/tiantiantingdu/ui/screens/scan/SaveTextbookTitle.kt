/*
 * Saves a new textbook title through the repository, then updates the local title state, shows a
 * success toast and reloads the screen's lists. Failures show an error toast, and the finally
 * block resets the saving flag in every case.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ContentPage
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.data.model.ContentUnit
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

/**
 * 保存教材标题，成功后更新标题并刷新列表，出错 Toast 提示。
 */
internal suspend fun saveTextbookTitle(
    textbookGuid: String,
    newValue: String,
    textTitle: MutableState<String>,
    unitList: MutableState<List<ContentUnit>>,
    selectedUnit: MutableState<Int>,
    pageList: MutableState<List<ContentPage>>,
    selectedPage: MutableState<Int>,
    sentenceList: MutableState<List<ContentSentence>>,
    isSavingTitle: MutableState<Boolean>,
) {
    try {
        // If editTitle throws, none of the following steps run, so the title state keeps its old
        // value.
        ScanRepository.editTitle(textbookGuid, newValue)
        textTitle.value = newValue
        ToastManager.success("修改成功")
        loadData(textbookGuid, textTitle, unitList, selectedUnit, pageList, selectedPage, sentenceList)
    } catch (ce: kotlinx.coroutines.CancellationException) {
        // Rethrown so that a cancelled save is not reported to the user as an error toast.
        throw ce
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "修改失败，请重试")
    } finally {
        isSavingTitle.value = false
    }
}
