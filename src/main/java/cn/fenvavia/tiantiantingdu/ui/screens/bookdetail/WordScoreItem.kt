/*
 * Holds one scored word from JSON whose keys may be capitalized or lowercase.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

/** 单词评分项（JSON 字段兼容大写和小写） */
data class WordScoreItem(
    @SerializedName("Word") val wordUpper: String? = null,
    @SerializedName("Score") val scoreUpper: Double? = null,
    val word: String? = null,
    val score: Double? = null
) {
    /**
     * Capitalized fields win, and "" or 0.0 is used when neither is present.
     */
    val text: String get() = wordUpper ?: word ?: ""
    val value: Double get() = scoreUpper ?: score ?: 0.0
}
