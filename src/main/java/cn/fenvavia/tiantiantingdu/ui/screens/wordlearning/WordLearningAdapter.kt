/*
 * Turns a decoded word-data map into a LearningAvailability that says which practice modes are
 * enabled. Each field is looked up first by its snake_case key and then by its PascalCase key, and
 * a missing or wrongly typed value falls back to an empty list or map. The results depend on
 * whether the voice URL is present, how many options there are, whether syllable splits exist and
 * how many phonics entries exist in total.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/**
 * 单词学习数据可用性核验。
 */
object WordLearningAdapter {
    /**
     * 核验单词数据各模块可用性。
     */
    fun checkAvailability(rawJson: Map<String, Any?>, voiceEnUrl: String?): LearningAvailability {
        // A null URL is treated as empty, so following along needs a non-empty voice URL.
        val hasVoice = (voiceEnUrl ?: "").isNotEmpty()

        val optionsList = (rawJson["options_list"] as? List<*>)
            ?: (rawJson["OptionsList"] as? List<*>)
            ?: emptyList<Any>()
        // A single option is not enough for a choice, so this needs at least two.
        val hasOptions = optionsList.size >= 2

        val syllableSplit = (rawJson["en_syllable_split_data"] as? Map<*, *>)
            ?: (rawJson["EnSyllableSplitData"] as? Map<*, *>)
            ?: emptyMap<String, Any>()
        val letterSplitList = (syllableSplit["letterSplitDataList"] as? List<*>)
            ?: (syllableSplit["LetterSplitDataList"] as? List<*>)
            ?: emptyList<Any>()
        val hasSplit = letterSplitList.isNotEmpty()

        val splitDataRoot = (rawJson["en_syllable_split_phonics_data"] as? Map<*, *>)
            ?: (rawJson["EnSyllableSplitPhonicsData"] as? Map<*, *>)
            ?: emptyMap<String, Any>()
        val phonicsLetterSplitList = (splitDataRoot["letterSplitDataList"] as? List<*>)
            ?: (splitDataRoot["LetterSplitDataList"] as? List<*>)
            ?: emptyList<Any>()
        var phonicsCount = 0
        // Letter-split entries that are not maps or have no phonics list add zero. For example,
        // two splits with one phonics entry each give 2, which enables phonics, while a single
        // entry in total does not.
        for (ls in phonicsLetterSplitList) {
            val phonicsList = (ls as? Map<*, *>)?.get("phonicsSplitDataList") as? List<*>
                ?: (ls as? Map<*, *>)?.get("PhonicsSplitDataList") as? List<*>
                ?: emptyList<Any>()
            phonicsCount += phonicsList.size
        }
        val hasPhonics = phonicsCount > 1

        // canStudy and canSpell come out true whatever the input holds.
        val hasTranslate = true

        return LearningAvailability(
            canStudy = true,
            canFollow = hasVoice,
            canChoice = hasOptions,
            canSpelling = hasSplit,
            canPhonetic = hasPhonics,
            canSpell = hasTranslate
        )
    }
}
