package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * 每项内容：按下标从 [items] 取词并渲染 WordRow
 */
fun wordItemContent(
    items: List<Any>,
    vm: StudyRecordViewModel,
    selectedGuid: State<String?>,
    coverIndex: State<Int>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val word = items[index] as StudyRecordWord
    val selected = selectedGuid.value == (word.detailGuid ?: "")
    val isCoverOne = coverIndex.value % 3 == 1
    val isCoverTwo = coverIndex.value % 3 == 2
    val onClick = remember(vm, word) { WordSelectAction(vm, word) }
    WordRow(
        word = word,
        isSelected = selected,
        blurWord = isCoverOne,
        blurTranslation = isCoverTwo,
        onClick = onClick,
    )
}
