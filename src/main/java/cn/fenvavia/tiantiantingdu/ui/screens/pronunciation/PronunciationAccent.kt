/*
 * Pairs each accent with a display title and an integer eType code.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

enum class PronunciationAccent(val title: String, val eType: Int) {
    UK("英式发音示范", 2),
    US("美式发音示范", 1),
}
