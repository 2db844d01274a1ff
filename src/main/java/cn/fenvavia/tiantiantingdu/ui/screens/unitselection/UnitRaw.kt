package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import com.google.gson.annotations.SerializedName

// Accepts each of the field-name variants a unit entry may carry for its counts.
data class UnitRaw(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val title: String? = null,
    val sumWords: Int? = null,
    @SerializedName("SumWords")
    val sumWordsCap: Int? = null,
    val total_words: Int? = null,
    val word_count: Int? = null,
    val learnedWords: Int? = null,
    @SerializedName("LearnedWords")
    val learnedWordsCap: Int? = null,
    val learned_words: Int? = null,
    val studied_words: Int? = null
)
