/*
 * Carries one word's video entry with its phonetic symbols, translation and audio links. Gson maps
 * each capitalized JSON key to a nullable field, so a missing key leaves that field null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keeps the shrinker from removing or renaming this class, which Gson fills by reflection.
 */
@Keep
data class WordVideoDTO(
    @SerializedName("Guid") val guid: String? = null,
    @SerializedName("Word") val word: String? = null,
    @SerializedName("VideoUrl") val videoUrl: String? = null,
    @SerializedName("VideoPosterUrl") val videoPosterUrl: String? = null,
    @SerializedName("SymbolEn") val symbolEn: String? = null,
    @SerializedName("SymbolUs") val symbolUs: String? = null,
    @SerializedName("Translation") val translation: String? = null,
    @SerializedName("VoiceEnUrl") val voiceEnUrl: String? = null,
    @SerializedName("VoiceUsUrl") val voiceUsUrl: String? = null,
)
