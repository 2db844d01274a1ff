/*
 * Adapts LoginViewModel.setUsername into a (String) -> Unit callback, forwarding each value
 * unchanged.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

private class UsernameSetter(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(username: String) { viewModel.setUsername(username) }
}
