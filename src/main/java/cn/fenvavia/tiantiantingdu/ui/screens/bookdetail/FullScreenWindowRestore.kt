/*
 * On disposal, undoes the full-screen window changes on the given activity. It clears the
 * keep-screen-on flag, resets the orientation by device type and shows the system bars again. A
 * null activity turns every step into a no-op.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullScreenWindowRestore(
    private val activity: Activity?,
    private val isTabletDevice: Boolean
) : DisposableEffectResult {
    // Restores the window state that the full-screen overlay changed
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Tablets get an unspecified orientation so the system decides, while phones are locked
        // back to portrait.
        activity?.requestedOrientation = if (isTabletDevice) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        activity?.window?.let { window ->
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
