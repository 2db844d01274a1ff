/*
 * Stores in private SharedPreferences whether the double-tap hint has been shown. Callers check
 * hasShown and call markShown, and the flag is never cleared.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp

/**
 * 双击翻译引导：只显示一次（SharedPreferences 持久化）。
 */
object DoubleTapGuide {
    private const val PREFS = "ttd_reading_settings"
    private const val KEY = "guide_double_tap_hint"
    private val prefs by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    fun hasShown(): Boolean = prefs.getBoolean(KEY, false)
    fun markShown() = prefs.edit().putBoolean(KEY, true).apply()
}
