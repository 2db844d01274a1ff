/*
 * Shows the amount due, lets the user pick one of two payment methods, and starts payment through
 * startPayment. It leaves the screen once paySuccess turns true. The composable owns three pieces
 * of state: selectedMethod holds a method type string, isPaying locks the method rows and the pay
 * button, and paySuccess drives the LaunchedEffect that pops the route. startPayment receives the
 * state holders themselves, so it can read the chosen method and write the result and busy flag
 * back into this screen. The payment coroutine runs in the screen's composition scope and is
 * cancelled if the screen leaves composition.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.payment

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.launch

/**
 * The type strings are what selectedMethod stores and startPayment receives. List order is display
 * order, and the first entry is the default choice.
 */
private val payMethods = listOf(
    PayMethod(type = "alipay", name = "支付宝支付", subtitle = "推荐支付宝用户使用"),
    PayMethod(type = "wxpay", name = "微信支付", subtitle = "推荐微信用户使用"),
)

/** 收银台：选择支付方式并支付订单；支付确认后返回上一页。 */
@Composable
fun PaymentScreen(orderGuid: String, amount: Double) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts on the first method's type, so a method is always selected and the pay button never
    // has to handle a no-choice case.
    val selectedMethod = remember { mutableStateOf(payMethods.first().type) }
    // Only startPayment can write this, because the holder itself is handed to it below; nothing
    // in this screen sets it back to false.
    val paySuccess = remember { mutableStateOf(false) }
    // Set to true by the pay button before the coroutine starts, and it disables both the method
    // rows and the button.
    val isPaying = remember { mutableStateOf(false) }

    // Keyed on the value, so the effect restarts on each change and pops the route once when the
    // value flips to true. A false value does nothing.
    LaunchedEffect(paySuccess.value) {
        if (paySuccess.value) Router.pop()
    }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar("支付订单")

        Column(
            Modifier.fillMaxWidth().padding(vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("支付金额", fontSize = 14.sp, color = Theme.textSecondary)
            // For example, an amount of 12.5 shows as ￥12.50, and 9.999 rounds to ￥10.00.
            Text(
                "￥${String.format("%.2f", amount)}",
                fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary
            )
        }

        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(Theme.radiusMedium))
                .background(Theme.cardBackground)
        ) {
            payMethods.forEach { method ->
                val isSelected = selectedMethod.value == method.type
                // Tapping a row only changes selectedMethod. The rows are locked while paying, so
                // the method cannot change under a running payment that was handed the same
                // holder.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isPaying.value) { selectedMethod.value = method.type }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(method.name, fontSize = 16.sp, color = Theme.textPrimary)
                        Text(method.subtitle, fontSize = 12.sp, color = Theme.textTertiary)
                    }
                    // The check icon and primary tint follow isSelected, so exactly one row looks
                    // chosen at a time.
                    Icon(
                        imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (isSelected) Theme.primary else Color.Gray
                    )
                }
            }
        }

        // Takes all the leftover height, so the pay button sits at the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // navigationBarsPadding comes first, so the button clears the system navigation bar before
        // the 16dp margin is added.
        Box(
            Modifier
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (isPaying.value) Color.Gray else Theme.primary)
                // isPaying is cleared by startPayment on every exit, so the button is usable again.
                .clickable(enabled = !isPaying.value) {
                    // Set before launching, so the button greys out and ignores taps from the next
                    // recomposition on.
                    isPaying.value = true
                    coroutineScope.launch {
                        startPayment(context, orderGuid, selectedMethod, paySuccess, isPaying)
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (isPaying.value) "支付中…" else "立即支付",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium
            )
        }
    }
}

/** The activity the payment SDKs are started from; null when the context has none. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
