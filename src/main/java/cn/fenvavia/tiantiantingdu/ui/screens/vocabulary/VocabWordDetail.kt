/*
 * Carries one word's guid, name and translation, each nullable and defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

data class VocabWordDetail(
    val guid: String? = null,
    val name: String? = null,
    val translation: String? = null
) {
}
