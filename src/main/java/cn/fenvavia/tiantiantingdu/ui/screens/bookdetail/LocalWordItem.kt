/*
 * Word record deserialized by Gson, holding phonetic symbols, a translation, and audio URLs and
 * file paths in us and en variants. Every field is nullable and defaults to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

data class LocalWordItem(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val symbol_us: String? = null,
    val symbol_en: String? = null,
    val translation: String? = null,
    val voice_us_url: String? = null,
    val voice_en_url: String? = null,
    val voice_us_url_filepath: String? = null,
    val voice_en_url_filepath: String? = null,
    @SerializedName("book_unit_word_detail_Json")
    val book_unit_word_detail_Json: Any? = null,
)
