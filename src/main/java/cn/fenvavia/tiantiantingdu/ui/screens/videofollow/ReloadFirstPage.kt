/*
 * Reruns a load through loadData. It passes the caller's MutableState holders directly, with a
 * first-page flag derived the same way as in loadFirstPage, and must run in a coroutine.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

internal suspend fun reloadFirstPage(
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
  // Reads the state as it stands now, so a reload only counts as a first page if nextPageIndex is
  // 1 and fetchedCount is 0.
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
