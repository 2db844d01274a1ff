/*
 * Shows an error row inside a lazy list when a works page fails to load, and offers a retry. The
 * message text reads loadError. The retry button launches a coroutine in the caller's scope. That
 * coroutine clears loadError and then calls loadWorksPage with the same paging states that were
 * passed into this composable, so the retry reads and writes exactly the state the surrounding
 * list uses. The LazyItemScope receiver means this can only be called from within a lazy list item
 * block.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 作品列表中的加载失败 item：
//   - Column(modifier.fillMaxWidth().padding(vertical = 12.dp), CenterHorizontally, content)
//   - 行内有一个错误文本 + 一个重试 TextButton，点击后在 scope 中重新加载
@Composable
internal fun LazyItemScope.MyFollowWorksItemContent(
    scope: CoroutineScope,
    loadError: MutableState<String?>,
    nextPageIndex: MutableState<Int>,
    fetchedCount: MutableState<Int>,
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    noMore: MutableState<Boolean>,
    expectedTotal: MutableState<Int?>,
    seenPageGuids: MutableState<Set<String>>,
    allWorks: MutableState<List<ShowcaseWork>>,
    deletedGuids: MutableState<Set<String>>,
) {
    // Fills the width with vertical padding and centres both children horizontally, so the message
    // and the button stack in the middle of the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed prompt covers a null loadError. This includes the moment right after a retry
        // click, because the click clears the message before the new attempt starts.
        Text(
            text = loadError.value ?: "加载失败，请重试",
            fontSize = 12.sp,
            color = Theme.textSecondary,
            modifier = Modifier,
        )
        // The local vals only rename the same MutableState references, so every write made inside
        // loadWorksPage reaches the states the list observes. Each click starts its own coroutine
        // in scope, and cancelling that scope stops the load. loadError is set to null first so
        // the old message does not linger during the new attempt; loadError is also passed to
        // loadWorksPage, which can set it again.
        TextButton(
            onClick = {
                val coroutineScope = scope
                val loadErrorState = loadError
                val nextPageIndexState = nextPageIndex
                val fetchedCountState = fetchedCount
                val pageSizeInner = pageSize
                val isLoadingState = isLoading
                val reloadRequestedState = reloadRequested
                val noMoreState = noMore
                val expectedTotalState = expectedTotal
                val seenPageGuidsState = seenPageGuids
                val allWorksState = allWorks
                val deletedGuidsState = deletedGuids
                coroutineScope.launch(
                    block = {
                        loadError.value = null
                        loadWorksPage(
                            pageSizeInner,
                            isLoadingState,
                            reloadRequestedState,
                            nextPageIndexState,
                            noMoreState,
                            fetchedCountState,
                            expectedTotalState,
                            seenPageGuidsState,
                            allWorksState,
                            loadErrorState,
                            deletedGuidsState,
                        )
                        Unit
                    },
                )
            },
        ) {
            // This is the button's only content, a short retry label.
            Text(text = "重试")
        }
    }
}
