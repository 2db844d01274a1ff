/*
 * Adapts LoginViewModel.setSmsCode into a (String) -> Unit callback, forwarding each value
 * unchanged.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

private class SmsCodeSetter(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(smsCode: String) { viewModel.setSmsCode(smsCode) }
}
