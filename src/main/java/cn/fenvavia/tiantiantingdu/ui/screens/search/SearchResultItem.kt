/*
 * Describes one search hit; every field is nullable, defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.search

import com.google.gson.annotations.SerializedName

data class SearchResultItem(
    val id: String? = null,
    val title: String? = null,
    val cover: String? = null,
    val category: String? = null,
    val difficulty: String? = null,
    @SerializedName("episodeCount")
    val episodeCount: Int? = null,
    val instructor: String? = null,
)
