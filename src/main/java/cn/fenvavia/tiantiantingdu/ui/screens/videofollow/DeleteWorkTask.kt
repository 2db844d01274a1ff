/*
 * Deletes one work on the server, then brings the shared list and paging state in line with the
 * deletion. On success the guid is added to deletedGuids and dropped from allWorks, and a toast is
 * shown. reloadFromFirstPage then refetches from the start using the same state objects. Any other
 * exception shows an error toast instead.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

class DeleteWorkTask(
    private val guid: String,
    private val deletedGuids: MutableState<Set<String>>,
    private val allWorks: MutableState<List<ShowcaseWork>>,
    private val reloadRequested: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val pageSize: Int,
    private val nextPageIndex: MutableState<Int>,
    private val noMore: MutableState<Boolean>,
    private val fetchedCount: MutableState<Int>,
    private val expectedTotal: MutableState<Int>,
    private val seenPageGuids: MutableState<Set<String>>,
    private val loadError: MutableState<String>,
    private val isDeleting: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            FollowReadApi.deleteWork(guid)
            // Both local updates happen before the reload, so the item disappears at once without
            // waiting for the refetch.
            deletedGuids.value = deletedGuids.value + guid
            allWorks.value = allWorks.value.filter { it.guid != guid }
            ToastManager.success("删除成功")
            reloadFromFirstPage(
                pageSize = pageSize,
                isLoading = isLoading,
                reloadRequested = reloadRequested,
                nextPageIndex = nextPageIndex,
                noMore = noMore,
                fetchedCount = fetchedCount,
                expectedTotal = expectedTotal,
                seenPageGuids = seenPageGuids,
                allWorksState = allWorks,
                loadError = loadError,
                deletedGuids = deletedGuids,
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of being reported as a failed
            // delete by the generic catch below.
            throw e
        } catch (e: Exception) {
            ToastManager.error(e.message ?: "删除失败，请重试")
        } finally {
            // Reset in finally so the deleting flag clears on every outcome, including
            // cancellation.
            isDeleting.value = false
        }
    }
}
