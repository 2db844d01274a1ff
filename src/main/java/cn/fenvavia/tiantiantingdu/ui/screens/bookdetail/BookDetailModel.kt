/*
 * Book detail data parsed from JSON. Every field is nullable and defaults to null, so missing keys
 * stay null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

data class BookDetailModel(
    val guid: String? = null,
    val title: String? = null,
    val description: String? = null,
    val cover_url_filepath: String? = null,
    val total_chapters: Int? = null,
    @SerializedName("HotInTime")
    val HotInTime: Int? = null,
    @SerializedName("LearnPeopleCount")
    val LearnPeopleCount: Int? = null,
    val video_url: String? = null,
    val video_url_sub: String? = null,
    val video_url_nosub: String? = null
) {
    /**
     * True if any of the three video links is non-empty, e.g. only video_url_nosub set still gives
     * true.
     */
    val hasVideo: Boolean get() = !video_url.isNullOrEmpty() || !video_url_sub.isNullOrEmpty() || !video_url_nosub.isNullOrEmpty()
}
