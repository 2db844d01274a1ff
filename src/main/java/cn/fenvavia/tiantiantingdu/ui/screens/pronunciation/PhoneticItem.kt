/*
 * Holds one phonetic symbol's fields; every field is nullable and defaults to null, so partial
 * records still construct.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

data class PhoneticItem(
    val guid: String? = null,
    val name: String? = null,
    val video_url_filepath: String? = null,
    val video_url: String? = null,
    val description: String? = null,
)
