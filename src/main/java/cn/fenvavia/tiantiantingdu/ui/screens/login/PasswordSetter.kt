/*
 * Adapts LoginViewModel.setPassword into a (String) -> Unit callback, forwarding each value
 * unchanged.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

private class PasswordSetter(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(password: String) { viewModel.setPassword(password) }
}
