/*
 * Holds one searched word, where every property is nullable and defaults to null, so any subset of
 * properties may be supplied.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

data class SearchWordItem(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val symbol_us: String? = null,
    val symbol_en: String? = null,
    val translation: String? = null,
    val voice_us_url_filepath: String? = null,
    val voice_en_url_filepath: String? = null
)
