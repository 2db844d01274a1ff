/*
 * Word record with non-null fields for both pronunciation symbols, translation and voice URLs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class VocabWord(
    val name: String,
    val symbolEn: String,
    val symbolUs: String,
    val translation: String,
    val voiceEnUrl: String,
    val voiceUsUrl: String
)
