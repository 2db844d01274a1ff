/*
 * Holds one textbook's id, guid, names and cover file path, all optional.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

data class TextbookBook(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val title: String? = null,
    val cover_url_filepath: String? = null
)
