/*
 * Converts loosely typed nested maps and lists, such as decoded JSON, into word-learning data
 * classes. The private helpers coerce any input into a map or a list of maps, returning empty
 * collections when the shape does not match, so malformed input yields empty or default values
 * rather than exceptions. The object holds no state, and each public parser can be called on its
 * own. Most fields try the lowerCamel key first and then the UpperCamel one; inner phonics items
 * and choice options read lowerCamel keys only.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/**
 * 将原始 Map / List 结构解析为强类型 Kotlin 数据类，
 * 字段同时兼容小驼峰和大驼峰两种键名。
 */
object WordLearningJsonParser {

    // ── 通用安全转换 ──

    private fun Any?.asMap(): Map<String, Any?> =
        (this as? Map<*, *>)?.let {
            // Keys are not checked, so a map with non-string keys passes through and simply
            // matches nothing on string lookups.
            @Suppress("UNCHECKED_CAST")
            it as Map<String, Any?>
        } ?: emptyMap()

    /**
     * Elements that are not maps are dropped, so [map, 3, null] yields one entry, and a non-list
     * yields an empty list.
     */
    private fun Any?.asListOfMap(): List<Map<String, Any?>> =
        (this as? List<*>)?.mapNotNull {
            @Suppress("UNCHECKED_CAST")
            it as? Map<String, Any?>
        } ?: emptyList()

    /**
     * Returns the first key whose value is a String, skipping non-string values: on {a: 5, A:
     * "x"}, str("a", "A") returns "x", and it returns "" when no key matches.
     */
    private fun Map<String, Any?>.str(vararg keys: String): String {
        for (k in keys) {
            val v = this[k] as? String
            if (v != null) return v
        }
        return ""
    }

    // ── 音节 ──

    fun parseSyllableLetters(raw: Any?): List<SyllableLetter> {
        val root = raw.asMap()
        // The elvis falls back to the UpperCamel key only when the lowerCamel value is absent or
        // null; a non-list value under the lowerCamel key produces an empty list without trying
        // the other key.
        val items = (root["letterSplitDataList"] ?: root["LetterSplitDataList"]).asListOfMap()
        return items.map { m ->
            SyllableLetter(
                wordsLetter = m.str("wordsLetter", "WordsLetter"),
                wordsSymbolColor = m.str("wordsSymbolColor", "WordsSymbolColor"),
                letterSymbol = m.str("letterSymbol", "LetterSymbol"),
                letterSymbolShow = m.str("letterSymbolShow", "LetterSymbolShow"),
                letterVoice = m.str("letterVoice", "LetterVoice"),
                letterSymbolFile = m.str("letterSymbolFile", "LetterSymbolFile"),
            )
        }
    }

    // ── 块级别 ──

    fun parseBlockWordVoice(raw: Any?, preferEn: Boolean): String? {
        val detailMap = raw.asMap()
        val vnum = detailMap["wordVoice"] as? String ?: detailMap["WordVoice"] as? String ?: ""
        val venum = detailMap["wordVoiceEn"] as? String ?: detailMap["WordVoiceEn"] as? String ?: ""
        // With preferEn true, wordVoiceEn "" and wordVoice "a.mp3", this returns "a.mp3"; it
        // returns null only when both are empty.
        return (if (preferEn) venum.ifEmpty { vnum } else vnum.ifEmpty { venum })
            .ifEmpty { null }
    }

    // ── Phonics ──

    fun parsePhonicsLetters(raw: Any?): List<PhonicsLetter> {
        val root = raw.asMap()
        val items = (root["letterSplitDataList"] ?: root["LetterSplitDataList"]).asListOfMap()
        return items.map { m ->
            val inner = (m["phonicsSplitDataList"] ?: m["PhonicsSplitDataList"]).asListOfMap()
            PhonicsLetter(
                phonicsSplitDataList = inner.map { s ->
                    PhonicSplitItem(
                        wordsLetter = s["wordsLetter"] as? String ?: "",
                        wordsSymbolColor = s["wordsSymbolColor"] as? String ?: "",
                        letterSymbol = s["letterSymbol"] as? String ?: "",
                        letterSymbolShow = s["letterSymbolShow"] as? String ?: "",
                        letterSymbolFile = s["letterSymbolFile"] as? String ?: "",
                    )
                }
            )
        }
    }

    // ── IPA ──

    fun parseIpaList(raw: Any?): List<IpaBlock> =
        raw.asListOfMap().map { m ->
            IpaBlock(
                symbol = m.str("symbol", "Symbol"),
                symbolFile = m.str("symbolFile", "SymbolFile"),
                video = (m["video"] as? String) ?: (m["Video"] as? String),
                videoCover = (m["videoCover"] as? String) ?: (m["VideoCover"] as? String),
            )
        }

    // ── 例句 ──

    fun parseSentences(raw: Any?): List<ExampleSentence> =
        raw.asListOfMap().map { m ->
            ExampleSentence(
                (m["name"] as? String) ?: (m["Name"] as? String),
                (m["textCh"] as? String) ?: (m["TextCh"] as? String),
                (m["textVoiceEn"] as? String) ?: (m["TextVoiceEn"] as? String),
                (m["textList"] ?: m["TextList"]).asListOfMap().map { w ->
                    SentenceWord(
                        words = w.str("words", "Words"),
                        wordsColor = w.str("wordsColor", "WordsColor"),
                    )
                },
            )
        }

    // ── 选择题选项 ──

    fun parseOptions(raw: Any?): List<WordChoiceOption> =
        raw.asListOfMap().map { m ->
            WordChoiceOption(
                m["name"] as? String,
                m["letter"] as? String,
                (m["chinese"] as? List<*>)?.mapNotNull { it as? String },
                m["voice"] as? String,
                m["rightFlg"] as? Boolean,
            )
        }
}
