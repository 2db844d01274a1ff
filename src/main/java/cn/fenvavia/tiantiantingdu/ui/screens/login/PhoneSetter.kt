/*
 * Adapts LoginViewModel.setPhone into a (String) -> Unit callback, forwarding each value
 * unchanged.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

private class PhoneSetter(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(phone: String) { viewModel.setPhone(phone) }
}
