/*
 * Draws a scrolling disclaimer page on the themed background: a header at the top and, below it, a
 * rounded card holding a greeting, seven numbered terms, a contact note and a last-updated line.
 * The header and the card sit in one scrolling column, so they move together. The card is pulled
 * up so it overlaps the header. Each term goes through the private Item helper, which stacks a
 * bold title over a body paragraph. All colours come from Theme.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * The screen takes no parameters and holds no state; all text is fixed here, so changing a term
 * means editing these strings.
 */
@Composable
fun DisclaimerScreen() {
    // The Box fills the screen with Theme.background, so the area outside the card keeps the page
    // colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
    ) {
        // verticalScroll lets the header and card scroll as one unit, and rememberScrollState
        // keeps the scroll position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // The card below is drawn 30dp up into this 180dp header, but offset moves only where
            // it is drawn, not its layout slot, so 30dp of empty space stays under the card.
            WarmHeader(
                title = "免责声明",
                icon = Icons.Filled.GppMaybe,
                height = 180.dp
            )

            // Card overlaps the header by 30dp
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-30).dp)
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 60.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.cardBackground)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("欢迎使用「天天听读」", color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

                // The numbers 1 to 7 are written into the title strings and not computed, so
                // adding or removing a term means renumbering the titles by hand.
                Item(
                    "1. 内容版权",
                    "本 App 内提供的英语学习内容仅供个人学习使用。所有内容版权归原作者或合法版权方所有。"
                )
                Item(
                    "2. 学习成效",
                    "本 App 提供学习工具与资源，但学习效果取决于用户自身的努力和学习方法。"
                )
                Item(
                    "3. 服务变更",
                    "我们保留随时变更、暂停或终止本 App 部分或全部服务的权利。"
                )
                Item(
                    "4. 用户行为",
                    "用户应遵守国家法律法规，不得利用本 App 从事违法活动。"
                )
                Item(
                    "5. 第三方服务",
                    "本 App 可能集成第三方服务。这些服务由第三方提供，我们不对其服务质量承担责任。"
                )
                Item(
                    "6. 数据备份",
                    "建议您自行保存重要的学习记录。因不可抗力导致的数据丢失，我们尽力恢复但不承担赔偿责任。"
                )
                Item(
                    "7. 知识产权",
                    "本 App 的设计、界面、商标等均受法律保护，未经授权不得复制。"
                )

                // Uses the same secondary colour and 13sp size as the term bodies, so this note
                // reads as body text rather than a heading.
                Text(
                    "如对以上内容有疑问，请通过「联系客服」与我们联系。",
                    color = Theme.textSecondary,
                    fontSize = 13.sp
                )

                Text("最后更新：2026 年 5 月", color = Theme.textTertiary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The 6dp gap between title and body is smaller than the card's 16dp gap between items, so each
 * title stays visually tied to its own paragraph.
 */
@Composable
private fun Item(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // A 20sp line height on 13sp text adds extra space between lines when a long body wraps.
        Text(body, color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
