/*
 * Cached payload with its Shanghai save date and epoch-millisecond timestamp.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

data class DailyRecommendCacheEntry(
    val businessDate: String,
    val timestamp: Long,
    val payload: DailyRecommendPayload
)
