/*
 * Composable item content for a lazy list that draws the item at an index with FollowRow. The
 * current playing guid is read from state here, so a change to state recomposes the row. The
 * onPlay handler toggles follow through toggleFollow with the shared scope and followList, and the
 * sex selection handler does nothing.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

// itemContent
class FollowSquareItemsDefault8(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val state: MutableState<String?>,
    private val followList: SnapshotStateList<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a FollowItem.
        val item = items[index] as FollowItem
        val playingGuid = state.value
        // 稳定化 remember 的 lambda，避免每次重组都生成新实例
        val isPlaying = remember { { guid: String -> state.value == guid } }
        // Keyed on scope only, so a new followList with the same scope keeps the lambda built with
        // the old one.
        val onPlay = remember(scope) {
            { followItem: FollowItem ->
                toggleFollow(followItem, scope, followList)
            }
        }
        val onSelectSex = remember { { _: Int? -> Unit } }
        FollowRow(item, false, playingGuid, isPlaying, onPlay, onSelectSex)
    }
}
