package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.annotation.Keep

@Keep
internal data class WordVideoDTO(
    val Guid: String? = null,
    val Word: String? = null,
    val VideoUrl: String? = null,
    val VideoPosterUrl: String? = null,
    val SymbolEn: String? = null,
    val SymbolUs: String? = null,
    val Translation: String? = null,
    val VoiceEnUrl: String? = null,
    val VoiceUsUrl: String? = null,
)
