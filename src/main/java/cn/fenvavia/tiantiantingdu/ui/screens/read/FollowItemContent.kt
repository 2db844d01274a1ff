/*
 * Renders one entry of a lazy list of FollowItem values. It looks the item up by index, builds
 * play, like and appeal callbacks, and passes them with the current playing guid to FollowRow in
 * card mode. The callbacks are kept in the composer's remembered slots, so the same instances are
 * reused across recompositions. Only the like callback is rebuilt, and only when the scope
 * instance changes. Each callback acts on state shared with the owning screen: playingGuid,
 * followList or pendingAppeal.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

public class FollowItemContent(
    private val items: List<FollowItem>,
    private val scope: CoroutineScope,
    private val playingGuid: MutableState<String>,
    private val followList: SnapshotStateList<FollowItem>,
    private val pendingAppeal: MutableState<FollowItem?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        var p4 = p4
        sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 6 hold p1's state. If they are unset, the composer is asked: 4 means changed and 2
        // means unchanged.
        if ((p4 and 6) == 0) {
            val int1 = if (p3.changed(p1)) 4 else 2
            p4 = p4 or int1
        }
        // The index uses bits 48 in the same way: 32 means changed and 16 means unchanged.
        if ((p4 and 48) == 0) {
            val int2 = if (p3.changed(p2)) 32 else 16
            p4 = p4 or int2
        }
        // Skip when neither the item scope nor the index changed
        if ((p4 and 147) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    p4,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }

            // p2 must be a valid index into items; otherwise this lookup throws.
            val item = items[p2]
            p3.startReplaceGroup(203954470)
            val currentGuid = playingGuidOf(playingGuid)
            p3.startReplaceGroup(699316822)
            var current = p3.rememberedValue()
            // The play toggle is built only when its slot is empty, so later recompositions reuse
            // the first instance.
            if (current === Composer.Empty) {
                current = FollowPlayToggle(playingGuid)
                p3.updateRememberedValue(current)
            }
            p3.endReplaceGroup()
            val function2 = current as Function1<FollowItem, Unit>
            p3.startReplaceGroup(699317270)
            val changedInstance = p3.changedInstance(scope)
            var current2 = p3.rememberedValue()
            // The like toggle captures scope, so it is rebuilt whenever a different scope instance
            // arrives.
            if (changedInstance || current2 === Composer.Empty) {
                current2 = FollowLikeToggle(scope, followList)
                p3.updateRememberedValue(current2)
            }
            p3.endReplaceGroup()
            val function4 = current2 as Function1<FollowItem, Unit>
            p3.startReplaceGroup(699317728)
            var current3 = p3.rememberedValue()
            // The appeal selector is built once per slot, like the play toggle.
            if (current3 === Composer.Empty) {
                current3 = AppealSelector(pendingAppeal)
                p3.updateRememberedValue(current3)
            }
            p3.endReplaceGroup()
            FollowRow(
                item = item,
                isCardMode = true,
                playingGuid = currentGuid,
                onPlay = function2,
                onLike = function4,
                onAppeal = current3 as Function1<FollowItem, Unit>,
                composer = p3,
                changed = 199728,
            )
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
