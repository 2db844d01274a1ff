/*
 * Maps a question's lettered option and analysis fields by lowercase letter; every field is
 * nullable and defaults to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

import androidx.annotation.Keep

/**
 * Keep tells code shrinkers to retain this class and its members, so their names stay as written.
 */
@Keep
data class PracticeQuestionRaw(
    val guid: String? = null,
    val name_en: String? = null,
    val answer: String? = null,
    val option_a: String? = null,
    val option_b: String? = null,
    val option_c: String? = null,
    val option_d: String? = null,
    val analysis_a: String? = null,
    val analysis_b: String? = null,
    val analysis_c: String? = null,
    val analysis_d: String? = null,
    val sort_index: Int? = null,
){

    /**
     * Only lowercase a to d match, so "A" or "e" returns null.
     */
    fun optionValue(letter: String): String? {
        return when(letter) {
            "a" -> option_a
            "b" -> option_b
            "c" -> option_c
            "d" -> option_d
            else -> null
        }
    }

    /**
     * Unlike optionValue, an unknown letter or missing analysis gives an empty string instead of
     * null.
     */
    fun analysisValue(letter: String):String {
        return when(letter) {
            "a" -> analysis_a
            "b" -> analysis_b
            "c" -> analysis_c
            "d" -> analysis_d
            else -> null
        }?:""
    }
}
