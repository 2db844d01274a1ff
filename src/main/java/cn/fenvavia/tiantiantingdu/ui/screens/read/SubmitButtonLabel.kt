/*
 * Draws the label of the appeal submit button, changing its text while isSubmittingAppeal reports
 * true. It skips the work when the composer allows.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

internal class SubmitButtonLabel(
    private val isSubmittingAppeal: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
        // 0x11 covers bits 1 and 16. With p3 = 16 the result is 16, so the label may be skipped;
        // with p3 = 17 or 0 the body runs.
        if ((p3 and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1203328661, p3, -1, "cn.fenvavia.tiantiantingdu.ui.screens.read.FollowSquareView.<anonymous>.<anonymous>.<anonymous> (FollowSquareView.kt:248)")
            }

            // The first text is shown while submitting and the second text otherwise; the color
            // stays the same in both cases.
            Text(
                text = if (isSubmittingAppeal(isSubmittingAppeal)) "提交中" else "提交",
                color = Color(0xFF1592FF),
                composer = p2,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
