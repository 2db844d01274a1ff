/*
 * Suspends while loadData runs for the next page, forwarding the page size and all ten paging
 * states unchanged and in the same order. Callers such as the retry button can then trigger a load
 * without listing loadData's full parameters themselves.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

// 以 loadData 的默认标志加载下一页作品。
internal suspend fun loadWorksPage(
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    nextPageIndex: MutableState<Int>,
    noMore: MutableState<Boolean>,
    fetchedCount: MutableState<Int>,
    expectedTotal: MutableState<Int?>,
    seenPageGuids: MutableState<Set<String>>,
    allWorks: MutableState<List<ShowcaseWork>>,
    loadError: MutableState<String?>,
    deletedGuids: MutableState<Set<String>>,
) {
    // loadData takes these positionally. Swapping two states of the same type, such as the two
    // Set<String> or the two Boolean states, would still compile but would mix up the paging
    // state.
    loadData(
        pageSize,
        isLoading,
        reloadRequested,
        nextPageIndex,
        noMore,
        fetchedCount,
        expectedTotal,
        seenPageGuids,
        allWorks,
        loadError,
        deletedGuids,
    )
}
