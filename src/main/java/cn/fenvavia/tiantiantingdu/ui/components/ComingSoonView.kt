package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 尚未开放的功能页：标题栏加「敬请期待」。 */
@Composable
fun ComingSoonView(title: String) {
    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar(title = title)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("功能即将上线，敬请期待", color = Theme.textTertiary, fontSize = 14.sp)
        }
    }
}
