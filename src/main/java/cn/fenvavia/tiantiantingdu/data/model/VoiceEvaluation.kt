/*
 * Holds a speech-scoring result that Gson reads from capitalized JSON keys. Any score dimension
 * may be missing, so each V getter turns a missing value into 0.0: for example, a response without
 * Fluency gives fluencyV = 0.0.
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

/**
 * 语音评分结果
 * 后端结构：
 *   Overall, Pronunciation, Fluency, Integrity, Rhythm, Speed — 各维度分
 *   Words: [{ Word, Score }]
 *   Source: 评分来源
 */
data class VoiceEvaluation(
    @SerializedName("Overall") val overall: Double? = null,
    @SerializedName("Pronunciation") val pronunciation: Double? = null,
    @SerializedName("Fluency") val fluency: Double? = null,
    @SerializedName("Integrity") val integrity: Double? = null,
    @SerializedName("Rhythm") val rhythm: Double? = null,
    @SerializedName("Speed") val speed: Double? = null,
    @SerializedName("Source") val source: String? = null,
    @SerializedName("Words") val words: List<WordScoreItem>? = null
) {
    /**
     * These getters give non-null values for display or arithmetic, but a score of 0.0 and a
     * missing score look the same here.
     */
    val overallV: Double get() = overall ?: 0.0
    val pronunciationV: Double get() = pronunciation ?: 0.0
    val fluencyV: Double get() = fluency ?: 0.0
    val integrityV: Double get() = integrity ?: 0.0
    val rhythmV: Double get() = rhythm ?: 0.0
    val speedV: Double get() = speed ?: 0.0
}
