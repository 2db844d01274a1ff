package cn.fenvavia.tiantiantingdu.ui.screens.read

import com.google.gson.annotations.SerializedName

/**
 * The serialized names are the JSON keys Gson reads and writes.
 */
data class DailyRecommendPayload(
    @SerializedName("WordVideo") val wordVideo: WordVideoDTO? = null,
    @SerializedName("Sentence") val sentence: DailySentenceDTO? = null,
    @SerializedName("RecommendDate") val recommendDate: String? = null
)
