/*
 * Gson-mapped chapter progress record, where all fields are nullable and default to null, so
 * missing JSON keys leave them null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

data class ChapterProgressDTO(
    @SerializedName("fk_lesson__guid")
    val fk_lesson__guid: String? = null,
    val progress_seconds: Int? = null,
    val duration_seconds: Int? = null,
    val last_position_pct: Double? = null,
    val is_finished: Boolean? = null,
    val last_played_at: String? = null
)
