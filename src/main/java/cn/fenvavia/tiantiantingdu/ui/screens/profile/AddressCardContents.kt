/*
 * Two small form pieces for the address editor, a detail text field and a default-address switch.
 * Each one writes every change straight into a MutableState owned by the caller, so the caller
 * reads the current form values from its own state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 详细地址输入。 */
@Composable
internal fun DetailCardContent(detail: MutableState<String>) {
    // Each keystroke replaces detail.value; maxLines = 2 caps the visible height but does not
    // limit the length of the text.
    TextField(
        value = detail.value,
        onValueChange = { detail.value = it },
        placeholder = { Text("街道、门牌号等", fontSize = 14.sp, color = Color(0xFFBBBBBB)) },
        modifier = Modifier.fillMaxWidth(),
        colors = TextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
        maxLines = 2,
    )
}

/** 设为默认地址开关。 */
@Composable
internal fun DefaultCardContent(isDefault: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("设为默认地址", fontSize = 14.sp, color = Color(0xFF56607E))
        // The weighted spacer pushes the switch to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Switch(checked = isDefault.value, onCheckedChange = { isDefault.value = it })
    }
}
