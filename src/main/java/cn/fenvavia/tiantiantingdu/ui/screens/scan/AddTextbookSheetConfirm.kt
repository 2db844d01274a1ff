/*
 * Validates the add-textbook sheet and submits it. The checks run in order, and the first one that
 * fails shows a warning and stops. A form that passes is sent in a coroutine and closes the sheet
 * only on success.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 添加教材弹窗的确认：识别中不提交；名称与句子内容必填；年级、学期随教材提交。
 * 成功后回调 [onConfirm] 并关闭弹窗。
 */
fun addTextbookSheetConfirm(
    scope: CoroutineScope,
    isOcrLoading: MutableState<Boolean>,
    sentenceValue: MutableState<String>,
    selectedGrade: MutableState<Int?>,
    selectedNewSemester: MutableState<Int?>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    titleValue: MutableState<String>,
) {
    if (isOcrLoading.value) {
        ToastManager.warning("正在识别，请稍候")
        return
    }
    val title = titleValue.value.trim()
    if (title.isEmpty()) {
        ToastManager.warning("请输入教材名称")
        return
    }
    // The sentence text is checked after trimming, but the untrimmed value is what gets submitted.
    if (sentenceValue.value.trim().isEmpty()) {
        ToastManager.warning("请输入或识别句子内容")
        return
    }
    scope.launch {
        try {
            ScanRepository.addTextbook(
                title, null, null, sentenceValue.value,
                grade = selectedGrade.value, semester = selectedNewSemester.value,
            )
            ToastManager.success("提交成功")
            // onConfirm runs before onDismiss. On failure neither runs, so the sheet stays open
            // and shows the server message or a fallback.
            onConfirm()
            onDismiss()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToastManager.error(e.message ?: "提交失败")
        }
    }
}
