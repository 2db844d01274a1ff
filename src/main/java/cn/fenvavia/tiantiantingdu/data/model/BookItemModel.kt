/*
 * A book record read by Gson, with every field nullable. The two computed properties each pick the
 * first value present among alternative keys for the chapter count and the cover URL.
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

data class BookItemModel(
    val guid: String? = null,
    val title: String? = null,
    val cover_url_filepath: String? = null,
    val cover_url: String? = null,
    val isvip: Boolean? = null,
    val views: Int? = null,
    @SerializedName("RatingScore")
    val ratingScore: Double? = null,
    @SerializedName("LexileLabel")
    val lexileLabel: String? = null,
    @SerializedName("SeriesName")
    val seriesName: String? = null,
    @SerializedName("Subtitle")
    val subtitle: String? = null,
    @SerializedName("TopicTags")
    val topicTags: List<String>? = null,
    @SerializedName("TotalChapters")
    val totalChapters: Int? = null,
    val total_lessons: Int? = null,
    @SerializedName("total_chapters")
    val totalChaptersRaw: Int? = null,
    @SerializedName("LearnPeopleCount")
    val learnPeopleCount: Int? = null,
    @SerializedName("HotInTime")
    val hotInTime: Int? = null,
    @SerializedName("HotRankLabel")
    val hotRankLabel: String? = null,
    val suit: String? = null,
) {
    /**
     * The order is total_chapters, then TotalChapters, then total_lessons. For example, with only
     * total_lessons=12 the result is 12, and it is null when all three are absent.
     */
    val totalChaptersOrLessons: Int?
        get() = totalChaptersRaw ?: totalChapters ?: total_lessons

    /**
     * Prefers cover_url_filepath over cover_url, then falls back to an empty string, so callers
     * always get a non-null value.
     */
    val coverURL: String
        get() = cover_url_filepath ?: cover_url ?: ""
}
