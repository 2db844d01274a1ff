package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 系统消息：点开一条即标为已读。 */
@Composable
fun SystemMessagesScreen() {
    // No message source exists yet, so the list starts (and stays) empty.
    val messages = remember { mutableStateOf(emptyList<SysMessage>()) }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar("系统消息")
        if (messages.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无系统消息", color = Theme.textTertiary, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(messages.value) { msg ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Theme.cardBackground)
                            .clickable { messages.value = messages.value.map { if (it === msg) it.copy(isRead = true) else it } }
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            msg.title,
                            color = Theme.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = if (msg.isRead) FontWeight.Normal else FontWeight.SemiBold,
                        )
                        Text(msg.content, color = Theme.textSecondary, fontSize = 13.sp)
                        Text(msg.date, color = Theme.textTertiary, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
