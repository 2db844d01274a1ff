/*
 * Restores the activity window when a full-screen course view leaves composition: it clears
 * keep-screen-on, resets the orientation and shows the system bars again. Each step is skipped
 * when the activity or its window is null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class CourseFullScreenDisposeEffect(private val activity: Activity?, private val isTabletDevice: Boolean) : DisposableEffectResult {

    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Tablets get their orientation unlocked, while phones go back to portrait.
        activity?.requestedOrientation = if (isTabletDevice) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.let { window -> WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars()) }
    }
}
