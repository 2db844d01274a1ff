/*
 * Draws the title of one course chapter as a non-clickable header inside a lazy list, emitting a
 * single Text.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

internal class ChapterTitleItem(
    private val ch: PlayerHub.CourseChapterEntry,
) : (LazyItemScope.(Composer, Int) -> Unit) {

    /**
     * Skipping needs bit 16 set and bit 0 clear (mask 17 equals 16). For example, changed 16 skips
     * when the composer allows it, while 0 or 17 always draws.
     */
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skip when the parameters are unchanged and the composer allows skipping
        if (changed and 17 != 16 || !composer.skipping) {
            // Trace events are emitted only while tracing runs, and each start pairs with the end
            // below.
            if (isTraceInProgress()) {
                traceEventStart(
                    826425166, changed, -1,
                    "cn.fenvavia.tiantiantingdu.ui.components.MiniPlayerChapterListSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MiniPlayerChapterListSheet.kt:107)"
                )
            }
            // Full width, 20dp in from each side, 14dp above and 6dp below, tertiary theme color,
            // 13sp semibold.
            Text(
                text = ch.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 14.dp, bottom = 6.dp),
                color = Theme.textTertiary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }

}
