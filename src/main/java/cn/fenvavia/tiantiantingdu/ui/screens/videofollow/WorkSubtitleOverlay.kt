/*
 * Turns work subtitle JSON into timed WorkSubtitle lines and draws the line that matches the
 * current playback time. Parsing reads a list of maps and gives each entry a time range. The range
 * comes from its own start and end numbers, or from equal slices of the video length when no entry
 * has both. The entries are then sorted by start. Version 2 timelines keep those times as they
 * are, while version 1 timelines are re-laid end to end from zero. The overlay looks up the
 * current line using a small time tolerance and shows the English text above the Chinese text at
 * the bottom centre.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 解析作品字幕 JSON。
 *
 * durationSec: video 实际时长；在没有 start/end 的条目上用于推等分切片。
 * timelineVersion: schema 版本。
 *  - v1（< 2）：按各条时长重排成从 0 开始的连续 timeline。
 *  - v2（精确按句切）：直接尊重原 timeline（含 gap），不再重排。
 */
fun parseWorkSubtitles(
    json: String?,
    durationSec: Double = 0.0,
    timelineVersion: Int = 1,
): List<WorkSubtitle> {
    // Null or blank input returns an empty list without calling Gson.
    if (json.isNullOrBlank()) return emptyList()
    // Malformed JSON, or JSON that is not an array of objects, gives an empty list instead of
    // throwing.
    val parsed: List<Map<String, Any?>> = runCatching {
        val gson = Gson()
        @Suppress("UNCHECKED_CAST")
        gson.fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {}.type)
            as? List<Map<String, Any?>>
    }.getOrNull() ?: return emptyList()
    if (parsed.isEmpty()) return emptyList()

    // 任一条带 start/end 时用时间戳（缺时间戳的条目丢弃）；否则等分兜底。
    val hasTimestamps = parsed.any { raw ->
        pickNumber(raw, "start") != null && pickNumber(raw, "end") != null
    }
    val timedRaw: List<Triple<String, String, Pair<Double, Double>>> = if (hasTimestamps) {
        parsed.mapNotNull { raw ->
            val startV = pickNumber(raw, "start") ?: return@mapNotNull null
            val endV = pickNumber(raw, "end") ?: return@mapNotNull null
            Triple(
                pickString(raw, "en", "En", "name_en"),
                pickString(raw, "cn", "Cn", "name_cn"),
                startV to endV,
            )
        }
    } else {
        // Example: with 4 entries and no known duration, the total is 30 s, each slice is 7.5 s,
        // and the ranges are 0–7.5, 7.5–15, and so on.
        val totalSec = if (durationSec > 0.0) durationSec else 30.0
        val sliceSec = totalSec / parsed.size
        parsed.mapIndexed { i, raw ->
            Triple(
                pickString(raw, "en", "En", "name_en"),
                pickString(raw, "cn", "Cn", "name_cn"),
                (i * sliceSec) to ((i + 1) * sliceSec),
            )
        }
    }
    // The sort is stable, so entries with equal starts keep their input order.
    val sorted = timedRaw.sortedBy { it.third.first }

    // schema v2（精确按句切）：时间戳就是最终时间码，**原样保留**（含 gap），
    // 只丢弃长度不为正的条目。
    if (timelineVersion >= 2) {
        return sorted.mapNotNull { (en, cn, range) ->
            val (s, e) = range
            // Entries with zero or negative length are dropped, but gaps and overlaps stay as they
            // are.
            if (e <= s) null else WorkSubtitle(en, cn, s, e)
        }
    }

    // schema v1：按各条时长从 0 开始重排成连续 timeline。
    var cursor = 0.0
    val out = ArrayList<WorkSubtitle>(sorted.size)
    // Example: ranges [2,5] and [10,11] become [0,3] and [3,4], so gaps are closed and only each
    // entry's length is kept.
    for ((en, cn, range) in sorted) {
        val length = range.second - range.first
        if (length <= 0.0) continue
        out.add(WorkSubtitle(en, cn, cursor, cursor + length))
        cursor += length
    }
    return out
}

/**
 * Returns the first non-empty string value among the keys in order, skips values that are not
 * strings, and returns an empty string if none match.
 */
private fun pickString(raw: Map<String, Any?>, vararg keys: String): String {
    for (k in keys) {
        val v = raw[k] as? String
        if (!v.isNullOrEmpty()) return v
    }
    return ""
}

/**
 * Values that are not numbers, including numeric strings, return null and count as a missing
 * timestamp.
 */
private fun pickNumber(raw: Map<String, Any?>, key: String): Double? {
    val v = raw[key]
    return (v as? Number)?.toDouble()
}

/**
 * Slack in seconds applied to both ends of each subtitle when matching the playback time.
 */
private const val SUBTITLE_TOLERANCE = 0.25

/** 字幕叠加层：找到当前播放时间对应的字幕行渲染。 */
@Composable
fun BoxScope.WorkSubtitleOverlay(
    subtitles: List<WorkSubtitle>,
    timeSec: Double,
) {
    if (subtitles.isEmpty()) return
    // The first match wins, so when lines overlap the one that sorts earlier is shown. Example: a
    // line starting at 5.0 appears from 4.75.
    val current = subtitles.firstOrNull { b ->
        timeSec + SUBTITLE_TOLERANCE >= b.start && timeSec <= b.end + SUBTITLE_TOLERANCE
    } ?: return
    // A zero offset with blur draws a halo around the glyphs, which keeps white text readable on
    // any frame.
    val shadow = Shadow(color = Color.Black.copy(alpha = 0.85f), offset = Offset(0f, 0f), blurRadius = 4f)
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Empty text fields are skipped, so a line with no text renders an empty Column.
        if (current.en.isNotEmpty()) {
            Text(
                text = current.en,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = androidx.compose.ui.text.TextStyle(shadow = shadow),
            )
        }
        if (current.cn.isNotEmpty()) {
            Text(
                text = current.cn,
                color = Color(0xFFE0E0E0),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = androidx.compose.ui.text.TextStyle(shadow = shadow),
            )
        }
    }
}
