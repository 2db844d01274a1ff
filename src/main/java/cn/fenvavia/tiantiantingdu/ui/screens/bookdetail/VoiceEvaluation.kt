/*
 * Gson target for a speech-scoring result with capitalized JSON keys, where each score may be null
 * and the Value getters return 0.0 in place of null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

data class VoiceEvaluation(
    @SerializedName("Overall")
    val overall: Double? = null,
    @SerializedName("Pronunciation")
    val pronunciation: Double? = null,
    @SerializedName("Fluency")
    val fluency: Double? = null,
    @SerializedName("Integrity")
    val integrity: Double? = null,
    @SerializedName("Rhythm")
    val rhythm: Double? = null,
    @SerializedName("Speed")
    val speed: Double? = null,
    @SerializedName("Source")
    val source: String? = null,
    @SerializedName("Words")
    val words: List<WordScoreItem>? = null
) {
    /**
     * A missing score reads as 0.0, the same as a real zero, so check the nullable field to tell
     * them apart.
     */
    val overallValue: Double get() = overall ?: 0.0
    val pronunciationValue: Double get() = pronunciation ?: 0.0
    val fluencyValue: Double get() = fluency ?: 0.0
    val integrityValue: Double get() = integrity ?: 0.0
    val rhythmValue: Double get() = rhythm ?: 0.0
    val speedValue: Double get() = speed ?: 0.0
}
