/*
 * A stateless dialog that shows the customer-service QR image with a one-line hint. The caller
 * decides when it appears, and both an outside tap and the close button call the same onDismiss.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 联系客服：客服微信二维码（R.drawable.profile_kefu）与说明。 */
@Composable
fun ContactQRDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭", color = Theme.primary) } },
        title = { Text("联系客服") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The image is shown at a fixed 160dp square whatever the drawable's own size, and
                // its content description lets screen readers announce it.
                Image(painterResource(R.drawable.profile_kefu), contentDescription = "客服二维码", modifier = Modifier.size(160.dp))
                Text("微信扫码添加客服", color = Color(0xFF666666), fontSize = 13.sp)
            }
        },
    )
}
