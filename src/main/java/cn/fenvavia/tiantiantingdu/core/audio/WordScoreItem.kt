/*
 * Gson model for a word/score pair that accepts either capitalized or lowercase JSON keys; text
 * and value prefer the capitalized field and fall back to "" or 0.0.
 */
package cn.fenvavia.tiantiantingdu.core.audio

import com.google.gson.annotations.SerializedName

data class WordScoreItem(
    // 大写 Word / Score 字段
    @SerializedName("Word") val wordUpper: String? = null,
    @SerializedName("Score") val scoreUpper: Double? = null,
    // 小写 word / score 字段
    @SerializedName("word") val wordLower: String? = null,
    @SerializedName("score") val scoreLower: Double? = null,
) {
    val text: String get() = wordUpper ?: wordLower ?: ""
    val value: Double get() = scoreUpper ?: scoreLower ?: 0.0
}
