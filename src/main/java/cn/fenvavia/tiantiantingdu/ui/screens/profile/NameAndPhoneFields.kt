/*
 * Draws the name and phone input rows, separated by a thin divider, and each row writes its edits
 * straight back into its MutableState.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** 姓名 + 手机号。 */
@Composable
internal fun NameAndPhoneFields(
    name: MutableState<String>,
    phone: MutableState<String>,
) {
    // 姓名行使用 InputRow 的默认键盘类型
    InputRow(
        Icons.Default.Person,
        "请输入姓名",
        name.value,
    ) { v: String -> name.value = v }
    // A full-width 0.5dp line separates the two rows.
    Box(
        Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(Color(0xFFF0F0F0))
    )
    // The phone row uses a numeric keyboard and a remembered filter that drops any new value
    // longer than 11 characters as a whole. Typing a twelfth digit leaves the 11-digit value
    // unchanged, and pasting 15 digits changes nothing.
    InputRow(
        Icons.Default.Phone,
        "请输入手机号",
        phone.value,
        KeyboardType.Number,
        remember {
            { v: String ->
                if (v.length <= 11) phone.value = v
            }
        },
    )
}
