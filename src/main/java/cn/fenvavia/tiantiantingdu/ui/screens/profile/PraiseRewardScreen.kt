package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 好评奖励：说明步骤，并打开应用商店的本应用页面。 */
@Composable
fun PraiseRewardScreen() {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(Theme.background)) {
        // The header is 180dp tall with a thumbs-up icon, and the step card follows below it.
        WarmHeader(title = "好评奖励", icon = Icons.Filled.ThumbUp, height = 180.dp, subtitle = "五星好评 领取奖励")
        Column(
            Modifier.padding(14.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.cardBackground).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The steps are static text with their numbering written into the strings.
            listOf("1. 前往应用商店给天天听读五星好评", "2. 截图好评页面", "3. 联系客服发送截图领取奖励").forEach {
                Text(it, color = Theme.textSecondary, fontSize = 14.sp)
            }
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(intent) }.onFailure { ToastManager.error("未找到应用商店") }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("去好评") }
        }
    }
}
