/*
 * Shows one order's details, fetched by its identifier, with a spinner while loading, a not-found
 * message when no order is held, and a pull-to-refresh list otherwise. On entry the screen first
 * awaits SessionManager.fetchAppFeatures. Then loadDetail asks CommerceRepository for the order
 * and writes the result back through callbacks into remembered state, which picks which of the
 * three branches composes. The list shows order number, goods name, creation time, a coloured
 * status tag from statusInfo and the formatted amount. When the status is 10, a tip box pushes the
 * Payment destination with the same identifier and amount.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.OrderDetailModel
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.launch

@Composable
fun OrderDetailScreen(orderGuid: String) {
    val coroutineScope = rememberCoroutineScope()
    var order by remember { mutableStateOf<OrderDetailModel?>(null) }
    // Starts true so the spinner shows before the first fetch finishes; loadDetail only ever sets
    // it back to false.
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Also holds the spinner, so no order content composes until the feature fetch in the effect
    // has returned.
    var appFeaturesReady by remember { mutableStateOf(false) }

    // 加载详情：先 fetchAppFeatures 再加载
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once when the screen enters composition, and the feature
        // fetch finishes before the detail request starts; a later change of orderGuid on the same
        // instance does not restart it.
        SessionManager.fetchAppFeatures()
        appFeaturesReady = true
        loadDetail(orderGuid, { order = it }, { isLoading = it })
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        DetailTopBar("订单详情")

        if (!appFeaturesReady || isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
        } else if (order != null) {
            // Reached only while order is non-null; the repeated order!! reads are needed because
            // a delegated var does not smart-cast.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = {
                    coroutineScope.launch {
                        // The flag wraps the whole reload so the refresh indicator stays up until
                        // the request ends. isLoading is already false here, so the list stays on
                        // screen instead of swapping to the spinner, and a failed reload keeps the
                        // previous order.
                        isRefreshing = true
                        loadDetail(orderGuid, { order = it }, { isLoading = it })
                        isRefreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                ) {
                    DetailRow("订单号", order!!.order_number ?: "")
                    DividerLine()
                    DetailRow("商品名称", order!!.goods?.name ?: "")
                    DividerLine()
                    DetailRow("下单时间", order!!.time_create ?: "")
                    DividerLine()

                    // 订单状态行
                    Row(
                        modifier = Modifier.padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("订单状态", fontSize = 14.sp, color = Color(0xFFA0A0A0), modifier = Modifier.width(80.dp))
                        // The weighted spacer takes all free width, pushing the tag to the right
                        // edge in line with DetailRow values.
                        Spacer(Modifier.weight(1f))
                        StatusTag(order!!.e_order_status)
                    }
                    DividerLine()

                    // 金额行
                    Row(
                        modifier = Modifier
                            .padding(vertical = 9.dp)
                            .padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("金额", fontSize = 14.sp, color = Color(0xFFA0A0A0), modifier = Modifier.width(80.dp))
                        Spacer(Modifier.weight(1f))
                        // Two decimals after a yen sign: 12.5 shows as ￥12.50 and a null amount as
                        // ￥0.00; String.format uses the default locale, so the decimal separator
                        // follows the device.
                        Text(
                            text = "￥${String.format("%.2f", order!!.total_amount ?: 0.0)}",
                            fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary
                        )
                    }

                    // 待支付时显示支付按钮提示
                    if (order!!.e_order_status == 10) {
                        // order is read again when the button is tapped, so the amount passed to
                        // payment is the most recently loaded one.
                        ActivationTipBox(onClick = {
                            Router.push(
                                AppDestination.Payment(
                                    orderGuid,
                                    order!!.total_amount ?: 0.0
                                )
                            )
                        })
                    }
                }
            }
        } else {
            // 订单不存在或加载失败
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Theme.textSecondary
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text("未找到订单信息", fontSize = 14.sp, color = Theme.textSecondary)
            }
        }
    }
}

/**
 * runCatching swallows errors from the repository call, so a failed first load leaves order null
 * and the screen shows the not-found message; a call that returns null also clears order.
 */
private suspend fun loadDetail(
    orderGuid: String,
    onLoaded: (OrderDetailModel?) -> Unit,
    onLoading: (Boolean) -> Unit
) {
    runCatching {
        val resp = CommerceRepository.getOrderDetail(orderGuid)
        onLoaded(resp)
    }
    // Runs after success and failure alike, so the spinner cannot stay up once a request ends.
    onLoading(false)
}

// ============ 工具组件 ============

@Composable
private fun DetailRow(label: String, value: String) {
    // The label has a fixed 80 dp width and the value fills the rest, right-aligned and cut to one
    // line with an ellipsis, so long goods names do not wrap.
    Row(
        modifier = Modifier.padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 14.sp, color = Color(0xFFA0A0A0), modifier = Modifier.width(80.dp))
        Text(
            value,
            fontSize = 16.sp, fontWeight = FontWeight.Medium,
            color = Color(0xFF222222), textAlign = TextAlign.End,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun DividerLine() {
    HorizontalDivider(color = Color(0xFFF1F1F1), thickness = 1.dp)
}

@Composable
private fun StatusTag(status: Int?) {
    // Destructures the Triple in the order statusInfo builds it: label text, background colour,
    // then text colour.
    val (text, bgColor, fgColor) = statusInfo(status)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .padding(horizontal = 12.dp, vertical = 2.dp)
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = fgColor)
    }
}

/**
 * Maps the four known status codes to a label with a pale background and a stronger text colour;
 * null or any other code, such as 20, falls to the grey unknown tag.
 */
private fun statusInfo(status: Int?): Triple<String, Color, Color> = when (status) {
    10 -> Triple("待支付", Color(0xFFFFF4E5), Color(0xFFFA8C16))
    11 -> Triple("已取消", Color(0xFFF5F5F5), Color(0xFFBFBFBF))
    30 -> Triple("已完成", Color(0xFFE6F7E6), Color(0xFF52C41A))
    24 -> Triple("已退款", Color(0xFFE6F4FF), Color(0xFF1890FF))
    else -> Triple("未知", Color(0xFFF5F5F5), Color(0xFF888888))
}

@Composable
private fun ActivationTipBox(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF8F9FA))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("订单待支付，支付后权益到账", fontSize = 13.sp, color = Theme.textSecondary, textAlign = TextAlign.Center)
        // Only this 200 by 36 dp pill is clickable, not the whole grey box; the 18 dp corner
        // radius is half its height, giving fully rounded ends.
        Box(
            modifier = Modifier
                .width(200.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Theme.primary)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text("继续支付", fontSize = 15.sp, color = Color.White)
        }
    }
}
