package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

import com.google.gson.annotations.SerializedName

/**
 * 生词本模型
 */
data class VocabWordModel(
    @SerializedName("id") val wordId: Int? = null,
    val guid: String? = null,
    val book_unit_word_detail: VocabWordDetail? = null
) {
}
