/*
 * Shows the one toast held by ToastManager as a centered text bubble whose color follows its type,
 * then asks ToastManager to clear it when the timer runs out; a null state draws nothing and
 * starts no timer.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private const val TOAST_DURATION_MS = 2000L

/** 全局提示：显示 [ToastManager] 当前的一条提示，2 秒后清除。 */
@Composable
fun ToastHost(state: ToastManager.ToastState?) {
    val toast = state ?: return
    // Keyed on the token, so a newer toast restarts the timer and the old timer cannot clear it.
    LaunchedEffect(toast.token) {
        // The clear call is reached only if this effect is not cancelled first. A new token, or
        // the host leaving composition, cancels the delay, so no clear fires for that toast.
        delay(TOAST_DURATION_MS)
        ToastManager.clear()
    }
    val background = when (toast.type) {
        ToastManager.ToastType.Info -> Color(0xE6333333)
        ToastManager.ToastType.Success -> Color(0xE622A06B)
        ToastManager.ToastType.Error -> Color(0xE6E5484D)
        ToastManager.ToastType.Warning -> Color(0xE6E38A00)
    }
    // The full-screen Box only centers the bubble. The 40dp padding comes before clip and
    // background, so it is a margin outside the bubble; the 16 by 10dp padding after them is space
    // inside it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = toast.message,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(background)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
