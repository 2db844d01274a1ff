/*
 * All fields are optional, and translation returns the first chinese entry, or an empty string if
 * that list is null or empty.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class WordChoiceOption(
    val name: String? = null,
    val letter: String? = null,
    val chinese: List<String>? = null,
    val voice: String? = null,
    val rightFlg: Boolean? = null
) {
    val translation: String get() = chinese?.firstOrNull() ?: ""
}
