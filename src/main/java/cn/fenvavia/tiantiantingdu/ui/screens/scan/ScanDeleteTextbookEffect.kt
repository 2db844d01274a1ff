/*
 * Deletes one textbook through ScanRepository, then updates screen state. On success the item
 * leaves the list and edit mode ends. A failure shows a toast instead.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

/**
 * 删除教材，成功后从列表中移除并退出编辑模式。
 */
suspend fun scanDeleteTextbookEffect(
    guid: String,
    list: MutableState<List<ScanTextbookItem>>,
    isEdit: MutableState<Boolean>,
    isDeleting: MutableState<Boolean>,
) {
    try {
        try {
            ScanRepository.deleteTextbook(guid)
            // Drops every entry with this guid; the list is unchanged if none match.
            list.value = list.value.filter { it.guid != guid }
            isEdit.value = false
            ToastManager.success("删除成功")
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a failed delete.
            throw e
        } catch (e: Exception) {
            ToastManager.error(e.message ?: "删除失败，请重试")
        }
    } finally {
        // Runs on every outcome, so the button leaves its deleting state.
        isDeleting.value = false
    }
}
