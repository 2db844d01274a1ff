/*
 * One word's score, read from either capitalized or lowercase JSON keys.
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

/** 单个词评分 */
data class WordScoreItem(
    @SerializedName("Word") val wordUpper: String? = null,
    @SerializedName("Score") val scoreUpper: Double? = null,
    val word: String? = null,
    val score: Double? = null
) {
    /**
     * Each getter prefers the capitalized field. With neither field set, text is empty and value
     * is 0.0.
     */
    val text: String get() = wordUpper ?: word ?: ""
    val value: Double get() = scoreUpper ?: score ?: 0.0
}
