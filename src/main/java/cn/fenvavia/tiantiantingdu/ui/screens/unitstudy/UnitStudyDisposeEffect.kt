package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Effect to handle cleanup when the screen is disposed.
 */
@Composable
fun UnitStudyDisposeEffect(vm: UnitStudyViewModel) {
    // Keyed on vm: replacing the view model calls onDispose on the previous one.
    DisposableEffect(vm) {
        onDispose {
            vm.onDispose()
        }
    }
}
