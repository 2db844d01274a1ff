/*
 * Holds one word entry with its text, translation, two phonetic symbols and two voice
 * URL/file-path pairs; every field is nullable and defaults to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class PhonicsWordItem(
    val guid: String? = null,
    val id: Int? = null,
    val name: String? = null,
    val translation: String? = null,
    val symbol_en: String? = null,
    val symbol_us: String? = null,
    val voice_en_url: String? = null,
    val voice_us_url: String? = null,
    val voice_en_url_filepath: String? = null,
    val voice_us_url_filepath: String? = null
)
