/*
 * Draws a vertically scrolling earnings-and-withdrawal page in Compose, stacking a header, a
 * balance card and a detail card inside one scrolling Column. The body Column is drawn 30dp higher
 * than its layout slot, so it overlaps the bottom of the header. The only mutable state is the
 * selected filter label, which each chip reads to choose its border, colour and weight. The
 * amounts are fixed zero values, and the detail list is an empty remembered list, so the
 * empty-state block is what renders under the chips.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

// 提现页：暖色头部 + 浮起主体 + 可提现余额卡 + 明细空状态
private val withdrawFilters = listOf("全部", "昨日", "今日", "本周", "本月", "筛选")

/**
 * Holds the selected filter across recompositions and builds the whole page; the tab set comes
 * from the file-level withdrawFilters list, starting with its first label selected.
 */
@Composable
fun WithdrawScreen() {
    // Must match one of the withdrawFilters strings exactly, because selection is decided by
    // string equality with each chip label.
    val filter = remember { mutableStateOf("全部") }
    val items = remember { emptyList<Int>() }

    // The outer Box fills the screen with the theme background, so the area below short content
    // keeps that colour while the inner Column scrolls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
    ) {
        // A single verticalScroll covers the header and both cards, so they all scroll together.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            WarmHeader(title = "提现", icon = Icons.Filled.CreditCard, height = 180.dp, subtitle = "收益管理")

            // —— 浮起主体 ——
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-30).dp)
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // 可提现余额大卡
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Theme.cardBackground)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Bottom alignment lines the button's bottom edge up with the bottom of the
                    // large amount text.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(text = "可提现余额（元）", color = Theme.textSecondary, fontSize = 12.sp)
                            // String.format with no locale argument uses the default locale, so
                            // 0.0 becomes 0.00 with that locale's decimal separator.
                            Text(
                                text = "%.2f".format(0.0),
                                color = Theme.textPrimary,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // A 999dp corner radius is clamped to half the box height, which turns the
                        // button into a full pill.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Theme.textTertiary)   // 0 元不可提现，置灰
                                .clickable(enabled = false) { ToastManager.show("可提现余额为 0") }
                                .padding(horizontal = 18.dp, vertical = 8.dp),
                        ) {
                            Text(text = "立即提现", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // Each of the three stat items gets weight 1f, so each takes one third of
                        // the row width.
                        StatItemW(value = "%.2f".format(0.0), label = "累计收益", modifier = Modifier.weight(1f))
                        StatItemW(value = "0", label = "本月收益", modifier = Modifier.weight(1f))
                        StatItemW(value = "0", label = "今日收益", modifier = Modifier.weight(1f))
                    }
                }

                // 明细卡
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 380.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Theme.cardBackground)
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // 标题 + tab
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(text = "明细", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The weighted Spacer takes the leftover width, which pushes the chip row
                        // to the right of the title.
                        Spacer(Modifier.weight(1f))
                        // The chip row scrolls sideways on its own, so the six labels stay
                        // reachable when they are wider than the remaining space.
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each label is compared with the current selection. Tapping a chip
                            // writes its label into filter, which recomposes every chip with the
                            // new highlight.
                            withdrawFilters.forEach { f ->
                                val sel = filter.value == f
                                // When a chip is not selected it gets the empty Modifier, and
                                // then(Modifier) leaves the chain unchanged. Because the border
                                // comes before the padding in the chain, it is drawn around the
                                // padded area.
                                val mod = if (sel) {
                                    Modifier.border(1.dp, Theme.primary, RoundedCornerShape(4.dp))
                                } else Modifier
                                Box(
                                    modifier = Modifier
                                        .then(mod)
                                        .clickable { filter.value = f }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                ) {
                                    Text(
                                        text = f,
                                        color = if (sel) Theme.primary else Theme.textSecondary,
                                        fontSize = 12.sp,
                                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }

                    // 空状态（明细列表）
                    if (items.isEmpty()) {
                        // The 40dp vertical padding, together with the card's 380dp minimum
                        // height, keeps the card tall even when it has no rows.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 40.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(120.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFFFE5E0)), // 浅暖色底
                                contentAlignment = Alignment.Center,
                            ) {
                                // A null contentDescription marks the icon as decorative, so
                                // accessibility services skip it.
                                Icon(Icons.Filled.Inventory2, contentDescription = null, modifier = Modifier.size(50.dp), tint = Color(0xFFFF9A8B))
                            }
                            Text(text = "空空如也", color = Theme.textTertiary, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a value above a smaller label, centred in a column. The caller passes a modifier, usually
 * a weight, which decides how wide each item is.
 */
@Composable
private fun StatItemW(value: String, label: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = value, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(text = label, color = Theme.textSecondary, fontSize = 11.sp)
    }
}
