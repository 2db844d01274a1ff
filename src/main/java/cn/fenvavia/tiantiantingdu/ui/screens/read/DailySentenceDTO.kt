/*
 * One daily sentence as Gson maps it from the JSON keys named in each annotation; every field may
 * be null, so missing keys leave nulls.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import com.google.gson.annotations.SerializedName

data class DailySentenceDTO(
    @SerializedName("Guid") val guid: String? = null,
    @SerializedName("EnText") val enText: String? = null,
    @SerializedName("CnText") val cnText: String? = null,
    @SerializedName("Tag") val tag: String? = null,
    @SerializedName("FollowCount") val followCount: Int? = null,
    @SerializedName("BgUrl") val bgUrl: String? = null,
    @SerializedName("AudioUrl") val audioUrl: String? = null
)
