/*
 * Groups phonetic items into eight category lists, each empty by default, and derives vowel and
 * consonant totals from the list sizes.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

data class PhoneticsData(
    val longVowels: List<PhoneticItem> = emptyList(),
    val shortVowels: List<PhoneticItem> = emptyList(),
    val diphthongs: List<PhoneticItem> = emptyList(),
    val voiceless: List<PhoneticItem> = emptyList(),
    val voiced: List<PhoneticItem> = emptyList(),
    val nasal: List<PhoneticItem> = emptyList(),
    val semivowels: List<PhoneticItem> = emptyList(),
    val approximants: List<PhoneticItem> = emptyList(),
) {
    /**
     * Recomputed on each read; for example, 7 long, 5 short and 8 diphthongs give 20.
     */
    val vowelCount: Int get() = longVowels.size + shortVowels.size + diphthongs.size
    /**
     * Sums the five consonant lists, recomputed on each read.
     */
    val consonantCount: Int get() = voiceless.size + voiced.size + nasal.size + semivowels.size + approximants.size
}
