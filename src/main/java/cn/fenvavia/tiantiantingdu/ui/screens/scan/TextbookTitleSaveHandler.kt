/*
 * Turns an edited title into a background save: saveTitle closes the editor, then launches
 * saveTextbookTitle in the given scope, which saves the title, reloads state and resets the saving
 * flag. TextbookTitleSaveHandler captures the same state holders once and exposes the save as a
 * (String) -> Unit callback that forwards each value to saveTitle. This code only passes
 * isSavingTitle along to be reset to false.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import cn.fenvavia.tiantiantingdu.data.model.ContentPage
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.data.model.ContentUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 保存标题的处理器
 */
fun saveTitle(
    scope: kotlinx.coroutines.CoroutineScope,
    textTitle: androidx.compose.runtime.MutableState<String>,
    unitList: androidx.compose.runtime.MutableState<List<ContentUnit>>,
    textbookGuid: String,
    selectedUnit: androidx.compose.runtime.MutableState<Int>,
    pageList: androidx.compose.runtime.MutableState<List<ContentPage>>,
    selectedPage: androidx.compose.runtime.MutableState<Int>,
    sentenceList: androidx.compose.runtime.MutableState<List<ContentSentence>>,
    isSavingTitle: androidx.compose.runtime.MutableState<Boolean>,
    editingTitle: androidx.compose.runtime.MutableState<Boolean>,
    newValue: String
) {
    // Editing closes at once, before the save starts and whether or not the save succeeds.
    editingTitle.value = false
    // Returns without waiting for the save. If the scope is cancelled, the coroutine stops, but
    // once its body has begun, the finally block in saveTextbookTitle still resets isSavingTitle.
    scope.launch {
        saveTextbookTitle(
            textbookGuid = textbookGuid,
            newValue = newValue,
            textTitle = textTitle,
            unitList = unitList,
            selectedUnit = selectedUnit,
            pageList = pageList,
            selectedPage = selectedPage,
            sentenceList = sentenceList,
            isSavingTitle = isSavingTitle,
        )
    }
}

internal class TextbookTitleSaveHandler(
    private val scope: CoroutineScope,
    private val textTitle: androidx.compose.runtime.MutableState<String>,
    private val unitList: androidx.compose.runtime.MutableState<List<ContentUnit>>,
    private val textbookGuid: String,
    private val selectedUnit: androidx.compose.runtime.MutableState<Int>,
    private val pageList: androidx.compose.runtime.MutableState<List<ContentPage>>,
    private val selectedPage: androidx.compose.runtime.MutableState<Int>,
    private val sentenceList: androidx.compose.runtime.MutableState<List<ContentSentence>>,
    private val isSavingTitle: androidx.compose.runtime.MutableState<Boolean>,
    private val editingTitle: androidx.compose.runtime.MutableState<Boolean>,
) : (String) -> Unit {

    /**
     * Each call launches a separate save, so two quick calls can run at the same time.
     */
    override fun invoke(newValue: String) {
        saveTitle(
            scope = scope,
            textTitle = textTitle,
            unitList = unitList,
            textbookGuid = textbookGuid,
            selectedUnit = selectedUnit,
            pageList = pageList,
            selectedPage = selectedPage,
            sentenceList = sentenceList,
            isSavingTitle = isSavingTitle,
            editingTitle = editingTitle,
            newValue = newValue,
        )
    }
}
