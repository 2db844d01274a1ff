/*
 * Builds a scrollable personal home page in Compose from two observed flows: the signed-in user
 * from SessionManager and an optional background image path from ProfileBackgroundStore. A new
 * value from either flow recomposes the screen. A 240dp header shows either that image or a
 * gradient with emoji, and a user card overlaps its lower edge. Below it, two tabs switch a local
 * selection that only changes the empty-state icon and caption. Navigation goes through Router:
 * the edit button pushes EditProfile with the current user fields, and a back button that floats
 * over the scrolling content pops the screen.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.ProfileBackgroundStore
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage

/**
 * 个人主页
 *
 * 顶部全宽背景（用户上传/默认渐变），
 * 用户信息卡片半嵌入背景（头像向上凸出），下方为 Tab 区域。
 */
@Composable
fun PersonalHomeScreen() {
    // userInfo can be null, so every read below uses safe calls and falls back to a default.
    val userInfo by SessionManager.userInfo.collectAsState()
    // A null path selects the gradient fallback in the header.
    val backgroundPath by ProfileBackgroundStore.path.collectAsState()
    // The selection is stored as the tab label itself, so the comparisons in the tab row and the
    // icon choice only match while these literals stay identical. remember keeps it across
    // recompositions but resets it to the first tab when the screen leaves composition.
    var selectedTab by remember { mutableStateOf("课程专栏") }
    // List order sets the left-to-right order of the tab labels.
    val tabs = listOf("课程专栏", "配音作品")

    // The scrolling Column is the first child and the back button the second, so the button draws
    // on top and stays put while the content scrolls beneath it.
    Box(modifier = Modifier.fillMaxSize().background(Theme.background)) {
        // The header Box is 260dp tall, and the card's offset of 20dp moves only where it draws,
        // not the space it takes. The tab row therefore starts at 260dp while the card's lower
        // 20dp overlaps it, and the tab row's 30dp top padding keeps its labels below that
        // overlap. The 100dp bottom padding extends the scroll range past the placeholder.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 100.dp),
        ) {
            // ── 顶部背景图（含状态栏区，延伸到系统状态栏下方）──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp),
            ) {
                // 背景层
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                ) {
                    // Coil loads the stored path, and Crop scales it to fill the 240dp box,
                    // trimming whatever overflows.
                    if (backgroundPath != null) {
                        AsyncImage(
                            model = backgroundPath,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // 默认渐变动物背景
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.linearGradient(
                                        listOf(
                                            Color(0xFFDCEEFF),
                                            Color(0xFFB8DDFF),
                                            Color(0xFFE8F4D9)
                                        )
                                    )
                                ),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            // The emoji row sits 60dp from the top, centred by the parent's
                            // TopCenter alignment. Alignment.Top lines up the tops of the
                            // different font sizes, so the smaller glyphs end shorter at the
                            // bottom.
                            Row(
                                modifier = Modifier.padding(top = 60.dp),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text("🐒", fontSize = 36.sp)
                                Text("🐘", fontSize = 50.sp)
                                Text("🦒", fontSize = 50.sp)
                                Text("🦁", fontSize = 45.sp)
                            }
                        }
                    }
                }

                // 用户信息卡片（底部对齐并下移 20dp，半嵌入背景图）
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 20.dp)
                        .fillMaxWidth()
                        .background(Theme.cardBackground)
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 头像 + 基础信息行
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // 头像 80dp，用负 offset 向上凸出
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .offset(y = (-40).dp)
                                .clip(CircleShape)
                                .background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar box is 80dp with a -40dp offset, so half of it rises
                            // above the card's top edge while the row still reserves the full
                            // 80dp. The 72dp image inside the white 80dp circle leaves a 4dp white
                            // ring. takeIf turns an empty path into null, so the fallback painter
                            // shows; error covers failed loads and placeholder covers loading.
                            AsyncImage(
                                model = userInfo?.image_url_filepath?.takeIf { it.isNotEmpty() },
                                contentDescription = null,
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape),
                                placeholder = painterResource(R.drawable.profile_default_avatar),
                                error = painterResource(R.drawable.profile_default_avatar),
                                fallback = painterResource(R.drawable.profile_default_avatar),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // 昵称 + ID
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // When nickname is null the masked phone is shown. If phone is also
                            // null, maskedPhone returns its not-logged-in text.
                            Text(
                                userInfo?.nickname ?: maskedPhone(userInfo?.phone),
                                color = Theme.textPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // The ID line appears only when guid is non-null. take(8) shows at
                            // most its first 8 characters, and a shorter guid is shown whole.
                            userInfo?.guid?.let {
                                Text("ID:${it.take(8)}", color = Theme.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                    // 统计行 + 编辑按钮
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The counts are fixed "0" strings and are not read from userInfo.
                        StatItemP("0", "获赞")
                        StatItemP("0", "关注")
                        StatItemP("0", "粉丝")
                        // The weighted Spacer takes the leftover width and pushes the edit button
                        // to the right edge.
                        Spacer(Modifier.weight(1f))
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Theme.fieldBackground)
                                .clickable {
                                    // The arguments are read from userInfo at tap time. A missing
                                    // guid or nickname becomes an empty string, while the image
                                    // path is passed on as nullable.
                                    Router.push(
                                        AppDestination.EditProfile(
                                            userInfo?.guid ?: "",
                                            userInfo?.nickname ?: "",
                                            userInfo?.image_url_filepath,
                                        )
                                    )
                                }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            // The label is the only content of the pill, and its tappable area
                            // includes the 14dp/6dp padding applied after clickable.
                            Text("编辑主页", color = Theme.textPrimary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // ── Tab 区域 ──
            // Tab 指示器
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Theme.cardBackground)
                    .padding(horizontal = 16.dp)
                    .padding(top = 30.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a tab writes its label into selectedTab, and the resulting recomposition
                // restyles every tab and swaps the placeholder.
                tabs.forEach { tab ->
                    val isSelected = selectedTab == tab
                    Column(
                        modifier = Modifier.clickable { selectedTab = tab },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The weight and colour switch with selection, and the font size stays
                        // 14sp either way.
                        Text(
                            tab,
                            fontSize = 14.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isSelected) Theme.textPrimary else Theme.textSecondary,
                        )
                        // The 4dp gap separates the label from its underline.
                        Spacer(Modifier.height(4.dp))
                        // The underline always takes 32x3dp and only turns transparent when
                        // unselected, so selecting a tab never shifts the layout.
                        Box(
                            modifier = Modifier
                                .width(32.dp)
                                .height(3.dp)
                                .clip(CircleShape)
                                .background(if (isSelected) Theme.accent else Color.Transparent),
                        )
                    }
                }
            }

            // 空状态占位
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .background(Theme.cardBackground),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the exact "课程专栏" label gets the book icon; any other selection gets the
                // music icon.
                Icon(
                    if (selectedTab == "课程专栏") Icons.AutoMirrored.Filled.LibraryBooks
                    else Icons.Filled.QueueMusic,
                    contentDescription = null,
                    modifier = Modifier.size(50.dp),
                    tint = Theme.textTertiary.copy(alpha = 0.5f),
                )
                // The 12dp gap separates the icon from its caption.
                Spacer(Modifier.height(12.dp))
                // The caption prefixes "暂无" to the selected label, so selecting "配音作品" shows
                // "暂无配音作品".
                Text("暂无$selectedTab", color = Theme.textTertiary, fontSize = 13.sp)
            }
        }

        // ── 返回按钮（固定悬浮）──
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.15f))
                .clickable { Router.pop() },
            contentAlignment = Alignment.Center,
        ) {
            // The arrow is centred in the 36dp translucent circle, which calls Router.pop() on
            // tap. statusBarsPadding places the circle below the status bar, while the header
            // above has no such padding.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Draws one count next to its label. The 16dp end padding spaces consecutive items in the stats
 * row, and the bold 16sp value stands out against the 12sp label.
 */
@Composable
private fun StatItemP(value: String, label: String) {
    Row(
        modifier = Modifier.padding(end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary)
        Text(label, fontSize = 12.sp, color = Theme.textSecondary)
    }
}

/**
 * Builds a display name from a phone number for users without a nickname.
 */
private fun maskedPhone(phone: String?): String {
    // A null phone falls back to the not-logged-in text, which has fewer than 11 characters and so
    // is returned unchanged.
    val value = phone ?: "未登录"
    // Values of 11 or more characters keep their first 3 and last 4 characters around four
    // asterisks, for example "12345678901" becomes "123****8901". A 12-character value still gets
    // exactly four asterisks, dropping five middle characters. Anything shorter is returned as is.
    return if (value.length >= 11) "${value.take(3)}****${value.takeLast(4)}" else value
}
