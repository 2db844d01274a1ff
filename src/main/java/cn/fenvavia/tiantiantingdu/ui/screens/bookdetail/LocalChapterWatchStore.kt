/*
 * Keeps per-chapter listening time on the device as one Gson-serialized map in SharedPreferences,
 * keyed by chapter guid. Each add reads the whole map, drops stale entries, merges the new
 * seconds, trims the map to its size cap and writes it back. top reads the map and drops stale
 * entries but writes nothing. Only add is synchronized, so within this process adds run one at a
 * time.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 章节观看时长：本机累积 + SharedPreferences 持久化，7 天无更新或超出条数时裁剪。
 */
object LocalChapterWatchStore {
    private const val PREFS = "ttd_local_chapter_watch"
    private const val KEY = "local_chapter_watch_stats_v1"

    /** 最多保留条数（超过则按 lastUpdated 淘汰最久未看） */
    private const val MAX_ENTRIES = 40

    /** 超过该时长未再累加则丢弃（根据最后更新时间） */
    private const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000

    private val gson = Gson()
    private val prefs by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Keeps the generic map type so Gson builds LocalChapterWatch values instead of plain maps.
     */
    private val mapType = object : TypeToken<MutableMap<String, LocalChapterWatch>>() {}.type

    private fun readMap(): MutableMap<String, LocalChapterWatch> {
        val j = prefs.getString(KEY, null) ?: return mutableMapOf()
        // Unparsable JSON gives an empty map, and the next add then writes over the stored data.
        return runCatching { gson.fromJson<MutableMap<String, LocalChapterWatch>>(j, mapType) }
            .getOrNull() ?: mutableMapOf()
    }

    private fun writeMap(map: MutableMap<String, LocalChapterWatch>) {
        runCatching {
            prefs.edit().putString(KEY, gson.toJson(map)).apply()
        }
    }

    private fun pruneStale(map: MutableMap<String, LocalChapterWatch>): MutableMap<String, LocalChapterWatch> {
        val now = System.currentTimeMillis()
        // Entries with no timestamp, or last updated more than 7 days (604,800,000 ms) ago, are
        // dropped.
        return map.filter { (_, w) ->
            w.lastUpdated > 0L && now - w.lastUpdated <= RETENTION_MS
        }.toMutableMap()
    }

    private fun pruneCap(map: MutableMap<String, LocalChapterWatch>): MutableMap<String, LocalChapterWatch> {
        if (map.size <= MAX_ENTRIES) return map
        // Keeps the 40 most recently updated entries.
        return map.entries.sortedByDescending { it.value.lastUpdated }.take(MAX_ENTRIES)
            .associate { it.key to it.value }.toMutableMap()
    }

    @Synchronized
    fun add(
        chapterGuid: String,
        seconds: Int,
        bookGuid: String,
        chapterName: String,
        bookName: String,
        coverPic: String,
        isCourse: Boolean = false,
    ) {
        if (chapterGuid.isEmpty() || seconds < 1) return
        val map = pruneStale(readMap())
        val prev = map[chapterGuid]
        // An empty argument keeps the earlier value, so a call without names does not erase them.
        val bg = bookGuid.ifEmpty { prev?.bookGuid.orEmpty() }
        val cn = chapterName.ifEmpty { prev?.chapterName.orEmpty() }
        val bn = bookName.ifEmpty { prev?.bookName.orEmpty() }
        val cp = coverPic.ifEmpty { prev?.coverPic.orEmpty() }
        // Once an entry is marked as a course, it stays marked.
        val course = isCourse || (prev?.isCourse == true)
        // Seconds accumulate: 30 stored plus 15 added gives 45, and the timestamp is refreshed.
        map[chapterGuid] = LocalChapterWatch(
            totalSeconds = (prev?.totalSeconds ?: 0) + seconds,
            bookGuid = bg,
            chapterName = cn,
            bookName = bn,
            coverPic = cp,
            lastUpdated = System.currentTimeMillis(),
            isCourse = course,
        )
        writeMap(pruneCap(map))
    }

    /** 取最近更新的前 n 条 */
    fun top(n: Int): List<Pair<String, LocalChapterWatch>> {
        val map = pruneStale(readMap())
        // A negative n returns an empty list.
        return map.entries.sortedByDescending { it.value.lastUpdated }.take(n.coerceAtLeast(0)).map { it.key to it.value }
    }
}
