/*
 * Turns per-letter colour data into a coloured Compose string. parseLetterSplits builds segments
 * from a list of maps or a JSON string and drops entries without letters. coloredWordText then
 * appends each segment in its colour, adding a non-breaking space after segment i when the name
 * has an i-th run of spaces.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private val gson = Gson()

/**
 * Accepts 3, 6 or 8 hex digits after an optional '#'. Six digits get an opaque FF alpha, eight are
 * read as given, and any other length or unparsable text returns the fallback.
 */
fun colorFromHex(hex: String?, fallback: Color = Color(0xFF013782)): Color {
    if (hex.isNullOrEmpty()) return fallback
    val s = hex.trim().removePrefix("#")
    return runCatching {
        when (s.length) {
            3 -> {
                // The short form doubles each digit, so "a1c" becomes "FFaa11cc".
                val (r, g, b) = s.toList()
                Color("FF$r$r$g$g$b$b".toLong(16))
            }
            6 -> Color("FF$s".toLong(16))
            8 -> Color(s.toLong(16))
            else -> fallback
        }
    }.getOrElse { fallback }
}

/**
 * 每段字母按其颜色着色，并在段后追加「该位置的空格」；
 * 用 \u00A0 替代普通空格以避免自动换行。
 */
fun coloredWordText(name: String, segments: List<WordLetterSegment>): AnnotatedString {
    val defaultColor = Color(0xFF013782)
    if (segments.isEmpty()) {
        return buildAnnotatedString {
            withStyle(SpanStyle(color = defaultColor)) { append(name) }
        }
    }
    return buildAnnotatedString {
        segments.forEachIndexed { index, seg ->
            val space = findSpaceAtPosition(name, index + 1)
            val text = seg.wordsLetter + space
            // An empty colour uses the default directly, and other bad values fall back inside
            // colorFromHex.
            val color = if (seg.wordsSymbolColor.isEmpty()) defaultColor else colorFromHex(seg.wordsSymbolColor)
            withStyle(SpanStyle(color = color)) {
                append(text)
            }
        }
    }
}

/**
 * 去除首尾空格后，统计连续空格组（一组连续空格算一个）；
 * 若存在第 position 个空格组则返回 \u00A0，否则返回 ""。
 */
private fun findSpaceAtPosition(word: String, position: Int): String {
    if (word.isEmpty() || position < 1) return ""
    val trimmed = word.trim()
    var wordIndex = 0
    var inWord = false
    for (char in trimmed) {
        if (char == ' ') {
            // Only the first space of a run raises the count, so "ice  cream" has one group.
            if (!inWord) {
                wordIndex++
                inWord = true
                if (wordIndex == position) return "\u00A0"
            }
        } else {
            inWord = false
        }
    }
    return ""
}

/** 从 API 解析：优先用 letter_split_data_list，否则用 word_color_json。 */
fun parseLetterSplits(list: List<Map<String, String>>?, jsonString: String?): List<WordLetterSegment> {
    // A non-empty list wins even if every entry is dropped, and then the JSON is not read.
    if (!list.isNullOrEmpty()) {
        return list.mapNotNull { m ->
            val wl = m["wordsLetter"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            WordLetterSegment(wl, m["wordsSymbolColor"] ?: "#013782")
        }
    }
    if (!jsonString.isNullOrEmpty()) {
        // Any parse failure yields an empty list.
        return runCatching {
            val type = object : TypeToken<List<Map<String, Any>>>() {}.type
            val arr: List<Map<String, Any>> = gson.fromJson(jsonString, type)
            arr.mapNotNull { m ->
                val wl = (m["wordsLetter"] as? String)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val co = m["wordsSymbolColor"] as? String ?: "#013782"
                WordLetterSegment(wl, co)
            }
        }.getOrElse { emptyList() }
    }
    return emptyList()
}
