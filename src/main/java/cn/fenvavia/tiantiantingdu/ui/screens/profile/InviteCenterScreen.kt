/*
 * An invite page with a warm header, a summary card, a link to the invite-code page and a list of
 * invite records. The count, the total reward and the record rows are all derived from the same
 * records list, so they always agree with each other. The whole column scrolls vertically, so a
 * long record list would not be cut off.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 邀请中心：累计奖励、邀请码入口与邀请记录。 */
@Composable
fun InviteCenterScreen() {
    // Like the withdraw page's items, the records are never filled: the empty state always shows.
    val records = remember { emptyList<InviteRecord>() }

    Column(Modifier.fillMaxSize().background(Theme.background).verticalScroll(rememberScrollState())) {
        // The header is fixed at 180dp tall with a gift icon, and the content below starts after
        // it.
        WarmHeader(title = "邀请中心", icon = Icons.Filled.CardGiftcard, height = 180.dp, subtitle = "邀请好友 共享奖励")
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.cardBackground).padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The count comes from the list size, not from any separate counter.
                Text("已邀请 ${records.size} 人", color = Theme.textPrimary, fontSize = 15.sp)
                // The total is summed from the same records that fill the rows below and is
                // formatted to two decimals.
                Text("累计奖励 ¥%.2f".format(records.sumOf { it.reward }), color = Theme.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // clickable comes before padding, so the whole padded card is the tap target for
            // opening the invite-code destination.
            Text(
                "我的邀请码 ›",
                color = Theme.primary,
                fontSize = 15.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Theme.cardBackground)
                    .clickable { Router.push(AppDestination.InviteCode) }
                    .padding(16.dp),
            )
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.cardBackground).padding(16.dp)) {
                Text("邀请记录", color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Exactly one of the placeholder or the rows shows, because forEach draws nothing
                // for an empty list.
                if (records.isEmpty()) {
                    Text("暂无邀请记录", color = Theme.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                }
                records.forEach { record ->
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        /**
                         * Each row shows the user name and date separated by two spaces, with the
                         * reward formatted to two decimals on the right.
                         */
                        Text("${record.userName}  ${record.date}", color = Theme.textSecondary, fontSize = 13.sp)
                        Text("+¥%.2f".format(record.reward), color = Theme.primary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
