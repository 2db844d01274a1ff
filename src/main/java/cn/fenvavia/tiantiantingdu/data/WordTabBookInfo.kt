/*
 * Nullable book summary fields, each defaulting to null, for a word tab.
 */
package cn.fenvavia.tiantiantingdu.data

data class WordTabBookInfo(
    val id: Int? = null,
    val guid: String? = null,
    val title: String? = null,
    val total_words: Int? = null,
    val cover_url_filepath: String? = null,
    val series_name: String? = null,
)
