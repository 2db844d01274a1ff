/*
 * Holds five nullable strings and a nullable WEColorText list, with every field defaulting to
 * null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WEExamSenseItem(
    val name: String? = null,
    val en: String? = null,
    val textList: List<WEColorText>? = null,
    val zh: String? = null,
    val voiceUrl: String? = null,
    val source: String? = null,
)
