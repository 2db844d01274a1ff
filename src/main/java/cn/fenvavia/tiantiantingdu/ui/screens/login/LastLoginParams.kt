/*
 * Two credential shapes for a login: username with password, or phone with SMS code.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

internal sealed class LastLoginParams {
    data class Password(val username: String, val password: String) : LastLoginParams()
    data class Phone(val phone: String, val smsCode: String) : LastLoginParams()
}
