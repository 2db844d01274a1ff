/*
 * Turns the active connection into a short label by checking its transports, returning "unknown"
 * on any error.
 */
package cn.fenvavia.tiantiantingdu.core.feedback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 网络类型检测。
 * 使用 [android.net.ConnectivityManager] 实时读当前连接 capability；
 * 出错时返回 "unknown"。
 */
object FeedbackNetworkMonitor {
    fun currentType(ctx: Context): String {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network reports "none", unlike "unknown" for missing capabilities or other
            // transports.
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "unknown"
            // Checks run in order, so a network with both wifi and cellular reports "wifi".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (_: Throwable) {
            "unknown"
        }
    }
}
