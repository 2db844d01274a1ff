/*
 * Shows the phone and password rows, each passing false as FieldRow's third argument; tapping
 * either only raises an in-progress toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.fenvavia.tiantiantingdu.data.model.UserInfo
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

@Composable
private fun AccountFieldRows(user: State<UserInfo?>) {
    // A null user shows an empty phone value instead of failing.
    val phone = user.value?.phone ?: ""
    FieldRow("更换手机号", phone, false) { ToastManager.show("更换手机号功能建设中") }
    Div()
    FieldRow("更换密码", "******", false) { ToastManager.show("更换密码功能建设中") }
}
