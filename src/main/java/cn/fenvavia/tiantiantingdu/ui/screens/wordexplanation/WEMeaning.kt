/*
 * Pairs nullable wordPos and wordMeaning strings, and an omitted argument stays null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

data class WEMeaning(
    val wordPos: String? = null,
    val wordMeaning: String? = null,
)
