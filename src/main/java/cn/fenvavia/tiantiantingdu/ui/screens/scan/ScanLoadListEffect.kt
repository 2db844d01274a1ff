/*
 * Hands its four state holders unchanged to loadList, which performs the reload; the refresh and
 * retry effects make the identical call.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem

/**
 * 重新加载教材列表。
 */
suspend fun scanLoadListEffect(
    isLoading: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    loadError: MutableState<String?>,
    list: MutableState<List<ScanTextbookItem>>,
) {
    // Passes the same state holders that the caller observes.
    loadList(isLoading, reloadRequested, loadError, list)
}
