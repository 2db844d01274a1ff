/*
 * Keeps one daily recommendation payload as JSON in a private preferences file, stamped with the
 * Asia/Shanghai date and save time. save overwrites the single entry. load returns it if its date
 * is today's Shanghai date, or, when the caller accepts expired data, if it is under 25 hours old.
 * clear deletes it.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import android.content.Context
import android.content.SharedPreferences
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DailyRecommendCache {

    private val gson = Gson()

    /**
     * Opened on first use, so the app instance must exist by then.
     */
    private val prefs: SharedPreferences by lazy {
        TianTianTingDuApp.instance.getSharedPreferences("ttd_daily", Context.MODE_PRIVATE)
    }

    private const val KEY = "DAILY_RECOMMEND_DATA_V2"

    /** Fallback: 25 hours in ms */
    private const val TTL_MS = 25L * 60 * 60 * 1000

    /**
     * Recomputed on every read; at 23:30 UTC the Shanghai date (UTC+8) is already the next day.
     */
    val shanghaiBusinessDate: String
        get() {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }
            return fmt.format(Date())
        }

    fun load(acceptExpired: Boolean = false): DailyRecommendCacheEntry? {
        val raw = prefs.getString(KEY, null) ?: return null
        // Unparseable JSON gives null, as if nothing were cached.
        val entry = runCatching { gson.fromJson(raw, DailyRecommendCacheEntry::class.java) }.getOrNull()
            ?: return null
        val ageMs = System.currentTimeMillis() - entry.timestamp
        val today = shanghaiBusinessDate
        if (entry.businessDate == today) return entry
        // An entry from a past date saved 20 hours ago passes here only with acceptExpired.
        if (acceptExpired && ageMs < TTL_MS) return entry
        return null
    }

    fun save(payload: DailyRecommendPayload) {
        // Skip saving default data
        val guid = payload.sentence?.guid ?: ""
        // A null sentence or guid becomes "" and is still saved.
        if (guid == "default") return

        val entry = DailyRecommendCacheEntry(
            businessDate = shanghaiBusinessDate,
            timestamp = System.currentTimeMillis(),
            payload = payload
        )
        prefs.edit().putString(KEY, gson.toJson(entry)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }
}
