/*
 * Renders the account action rows, separated by Div dividers: the first only sets the shared
 * showDelete flag for the caller to act on, while the others push Router destinations, two opening
 * configured agreement URLs in a WebView.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.core.AppConfig
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router

@Composable
private fun AccountActionRows(showDelete: MutableState<Boolean>) {
    ActionRow("注销账号") { showDelete.value = true }
    Div()
    ActionRow("免责声明") { Router.push(AppDestination.Disclaimer) }
    Div()
    ActionRow("注册协议") { Router.push(AppDestination.WebView(AppConfig.userAgreementURL, "注册协议")) }
    Div()
    ActionRow("隐私协议") { Router.push(AppDestination.WebView(AppConfig.privacyPolicyURL, "隐私协议")) }
}
