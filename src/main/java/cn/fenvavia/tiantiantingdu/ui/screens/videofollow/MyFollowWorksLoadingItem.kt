/*
 * Acts as the footer row of the followed-works list, showing a spinner and driving page loading.
 * On first composition, and whenever the list size or the selected tab changes, it launches
 * loadWorks with the shared paging state. Because appending or removing works changes
 * allWorks.value.size, each load can re-key the effect and trigger another load while this item
 * stays composed. The spinner is drawn only while isLoading is true.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

class MyFollowWorksLoadingItem(
    private val pageSize: Int,
    private val allWorks: MutableState<List<ShowcaseWork>>,
    private val currentTab: MutableState<WorksTab>,
    private val isLoading: MutableState<Boolean>,
    private val reloadRequested: MutableState<Boolean>,
    private val nextPageIndex: MutableState<Int>,
    private val noMore: MutableState<Boolean>,
    private val fetchedCount: MutableState<Int>,
    private val expectedTotal: MutableState<Int>,
    private val seenPageGuids: MutableState<Set<String>>,
    private val loadError: MutableState<String>,
    private val deletedGuids: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Restarts whenever the list size or the selected tab changes
        LaunchedEffect(allWorks.value.size, currentTab.value) {
            // When a key changes, LaunchedEffect cancels any loadWorks run still in progress
            // before starting the new one.
            loadWorks(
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
        }
        // The fixed 52.dp height keeps the footer from collapsing when no spinner is drawn, so the
        // row keeps the same size whether or not it is loading.
        Box(modifier = Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.Center) {
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Theme.primary,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
