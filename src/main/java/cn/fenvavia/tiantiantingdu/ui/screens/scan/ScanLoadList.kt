/*
 * Loads the user's textbook list without overlapping requests. A call made while a load runs only
 * sets reloadRequested and returns. The running call then makes one more pass, so calls during one
 * load collapse into a single extra load, which runs even after a failure.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException

/**
 * 加载我的教材列表（单飞）：加载中再次调用只记一次待刷新，本次结束后补刷一次。
 */
suspend fun loadList(
    isLoading: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    loadError: MutableState<String?>,
    list: MutableState<List<ScanTextbookItem>>,
) {
    if (isLoading.value) {
        reloadRequested.value = true
        return
    }
    do {
        isLoading.value = true
        // Cleared at the start of each pass so an old error does not show during the retry.
        loadError.value = null
        try {
            list.value = ScanRepository.getMyTextbooks()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError.value = e.message ?: "加载失败，请重试"
            ToastManager.error(loadError.value ?: "加载失败，请重试")
        } finally {
            isLoading.value = false
        }
        val pending = reloadRequested.value
        reloadRequested.value = false
    } while (pending)
}
