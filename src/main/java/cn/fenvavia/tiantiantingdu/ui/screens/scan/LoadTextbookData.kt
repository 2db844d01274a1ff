/*
 * Suspending pass-through that hands the textbook GUID and all screen state holders to loadData
 * unchanged, so any exception from loadData reaches the caller.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.model.ContentPage
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.data.model.ContentUnit

/**
 * 在协程内调用 loadData（加载单元、页、句子列表）
 */
suspend fun loadTextbookData(
    textbookGuid: String,
    textTitle: androidx.compose.runtime.MutableState<String>,
    unitList: MutableState<List<ContentUnit>>,
    selectedUnit: MutableState<Int>,
    pageList: MutableState<List<ContentPage>>,
    selectedPage: MutableState<Int>,
    sentenceList: MutableState<List<ContentSentence>>
) {
    // Arguments are positional; selectedUnit and selectedPage share a type, so swapping them would
    // still compile.
    loadData(textbookGuid, textTitle, unitList, selectedUnit, pageList, selectedPage, sentenceList)
}
