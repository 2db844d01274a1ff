/*
 * Works out whether paging is still at its start and passes that flag to loadData, together with
 * the caller's own MutableState holders rather than copies of their values. Being a suspend
 * function, it must be called from a coroutine.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

internal suspend fun loadFirstPage(
  nextPageIndex: MutableState<Int>,
  fetchedCount: MutableState<Int>,
  pageSize: Int,
  isLoading: MutableState<Boolean>,
  reloadRequested: MutableState<Boolean>,
  noMore: MutableState<Boolean>,
  expectedTotal: MutableState<Int>,
  seenPageGuids: MutableState<Set<String>>,
  allWorks: MutableState<List<ShowcaseWork>>,
  loadError: MutableState<String>,
  deletedGuids: MutableState<Set<String>>,
) {
  // Both checks are needed: index 1 with fetchedCount 20 gives false.
  val isFirstPage = nextPageIndex.value == 1 && fetchedCount.value == 0
  loadData(
    nextPageIndex = nextPageIndex,
    fetchedCount = fetchedCount,
    pageSize = pageSize,
    isLoading = isLoading,
    reloadRequested = reloadRequested,
    noMore = noMore,
    expectedTotal = expectedTotal,
    seenPageGuids = seenPageGuids,
    allWorks = allWorks,
    loadError = loadError,
    deletedGuids = deletedGuids,
    isFirstPage = isFirstPage,
  )
}
