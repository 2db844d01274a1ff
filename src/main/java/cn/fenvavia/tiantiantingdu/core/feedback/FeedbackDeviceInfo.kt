/*
 * Snapshots device model, OS, app version, screen and network state into one immutable record for
 * feedback. current() gathers it from the application instance's package manager, resource
 * configuration, Build constants and FeedbackNetworkMonitor. Missing Build strings and package
 * info fall back to empty strings or "unknown".
 */
package cn.fenvavia.tiantiantingdu.core.feedback

import android.content.res.Configuration

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp

/**
 * 通过 [current] 采集当前设备信息。
 */
data class FeedbackDeviceInfo(
    val modelCode: String,
    val manufacturer: String,
    val brand: String,
    val systemName: String = "Android",
    val systemVersion: String,
    val sdkInt: Int,
    val appVersion: String,
    val buildVersion: String,
    val isPad: Boolean,
    val orientation: String,
    val networkType: String,
    val locale: String,
) {
    companion object {
        fun current(): FeedbackDeviceInfo {
            val app = TianTianTingDuApp.instance
            val pm = app.packageManager
            // A failing package lookup becomes null, so appVersion and buildVersion end up empty
            // instead of aborting the snapshot.
            val pkg = try {
                pm.getPackageInfo(app.packageName, 0)
            } catch (_: Throwable) {
                null
            }
            val cfg = app.resources.configuration
            // Smallest width ignores rotation: 600dp or more counts as a pad, e.g. 600 → true, 411
            // → false.
            val isPad = cfg.smallestScreenWidthDp >= 600
            val orientation =
                if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
            @Suppress("DEPRECATION")
            val buildVersion =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    pkg?.longVersionCode?.toString() ?: ""
                } else {
                    pkg?.versionCode?.toString() ?: ""
                }
            return FeedbackDeviceInfo(
                modelCode = android.os.Build.MODEL ?: "unknown",
                manufacturer = android.os.Build.MANUFACTURER ?: "",
                brand = android.os.Build.BRAND ?: "",
                systemVersion = android.os.Build.VERSION.RELEASE ?: "",
                sdkInt = android.os.Build.VERSION.SDK_INT,
                appVersion = pkg?.versionName ?: "",
                buildVersion = buildVersion,
                isPad = isPad,
                orientation = orientation,
                networkType = FeedbackNetworkMonitor.currentType(app),
                locale = java.util.Locale.getDefault().toString(),
            )
        }
    }
}
