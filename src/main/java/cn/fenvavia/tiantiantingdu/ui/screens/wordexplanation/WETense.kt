/*
 * One word form with its tense name and two voice fields; every field is nullable and defaults to
 * null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WETense(
    val tenseName: String? = null,
    val wordTense: String? = null,
    val wordVoiceEn: String? = null,
    val wordVoiceUs: String? = null,
    val tenseNameData: List<WETenseName>? = null,
)
