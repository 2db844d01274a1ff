/*
 * Confirm button for the logout prompt.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LogoutButton(scope: CoroutineScope, showLogout: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showLogout.value = false
            scope.launch { logoutAndReset() }
        },
    ) { Text("退出") }
}
