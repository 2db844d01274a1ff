/*
 * A no-argument function object for the add-textbook sheet. The constructor captures the coroutine
 * scope, the OCR loading flag, the sentence, grade, semester and title states, and the confirm and
 * dismiss callbacks. Each invoke passes them unchanged to addTextbookSheetConfirm in that order.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AddTextbookSheetLambda11(
    private val scope: CoroutineScope,
    private val isOcrLoading: MutableState<Boolean>,
    private val sentenceValue: MutableState<String>,
    private val selectedGrade: MutableState<Int?>,
    private val selectedNewSemester: MutableState<Int?>,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val titleValue: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        addTextbookSheetConfirm(
            this.scope,
            this.isOcrLoading,
            this.sentenceValue,
            this.selectedGrade,
            this.selectedNewSemester,
            this.onConfirm,
            this.onDismiss,
            this.titleValue
        )
    }
}
