/*
 * Gson maps the JSON keys "Artical" and "Sentences" into this pair of an article and its
 * sentences, and either one may be null.
 */
package cn.fenvavia.tiantiantingdu.data.model

import com.google.gson.annotations.SerializedName

data class SyncArticalItem(
    @SerializedName("Artical") val Artical: SyncArticalInfo? = null,
    @SerializedName("Sentences") val Sentences: List<SyncSentence>? = null,
)
