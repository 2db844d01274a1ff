/*
 * Draws one lesson row of a lazy list from its index. It looks up the lesson in items and compares
 * its guid with the current chapter state to flag the playing row. It then gives CourseLessonRow a
 * click handler that plays the lesson and calls onDismiss. The handler lives in the composer's
 * remembered slot and is rebuilt only when the lesson or onDismiss changes.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

class LessonListItem(
    private val items: List<PlayerHub.CourseLessonEntry>,
    private val onDismiss: () -> Unit,
    private val currentChapterGuidState: State<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C152@7074L22:LazyDsl.kt#428nma"
        )
        // Mark which parameters changed since the last composition
        var dirty = changed
        // Mask 6 holds the scope's state; when the caller left it zero, the composer sets 4 for a
        // changed scope or 2 for an unchanged one.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        // The index follows the same scheme under mask 48: 32 means changed and 16 means
        // unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty masked by 147 equals 146 and the composer is
        // skipping; otherwise the row is drawn.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val entry = items[index]
            composer.startReplaceGroup(1467318343)
            // Reading State.value here subscribes this item, so it recomposes when the current
            // guid changes.
            val isCurrent = entry.guid == currentChapterGuidState.value
            composer.startReplaceGroup(-1753776702)
            val changedInputs = composer.changed(entry) or composer.changed(onDismiss)
            var rememberedValue = composer.rememberedValue()
            // An Empty slot means first composition, so a handler is always created then.
            if (changedInputs || rememberedValue == Composer.Empty) {
                val newRememberedValue = PlayLessonAndDismiss(entry, onDismiss)
                composer.updateRememberedValue(newRememberedValue)
                rememberedValue = newRememberedValue
            }
            composer.endReplaceGroup()
            CourseLessonRow(entry, isCurrent, rememberedValue as (() -> Unit), composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }

}
