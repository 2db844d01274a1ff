/*
 * Gson-parsed unit entry pairing an optional guid with optional nested word detail.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

data class VocabUnitWordRaw(
    val guid: String? = null,
    @SerializedName("book_unit_word_detail")
    val bookUnitWordDetail: VocabWordDetailRaw? = null
)
