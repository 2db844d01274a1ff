/*
 * Fetches word details for a list of detail GUIDs and turns each result into a StudyGameWord for
 * the study games. loadWords posts the GUID list, drops entries that have no guid or id, and fills
 * fallbacks for the other fields. It builds the index-aligned syllable and syllable-voice lists
 * with the private validSyllables extension.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken

/**
 * 复用 book_unit_word/GetWordListByDetailId 拉取单词详情。
 */
object StudyGameLoader {
    suspend fun loadWords(detailGuids: List<String>): List<StudyGameWord> {
        if (detailGuids.isEmpty()) return emptyList()
        // Any exception thrown by the request or the mapping is swallowed and returns an empty
        // list, so callers cannot tell a failure from an empty result.
        return runCatching {
            val raw = ApiClient.postArray<List<StudyGameWordDTO>>(
                "/book_unit_word/GetWordListByDetailId",
                detailGuids,
                object : TypeToken<List<StudyGameWordDTO>>() {}.type
            )
            raw.data.orEmpty().mapNotNull { dto ->
                val guid = dto.guid ?: return@mapNotNull null
                val detailId = dto.id ?: return@mapNotNull null
                // Voice prefers the US file path over the EN one, and the phonetic symbol prefers
                // symbol_en over symbol_us. A missing book id becomes 1.
                StudyGameWord(
                    detailGuid = guid,
                    detailId = detailId,
                    bookId = dto.fk_book__id?.toInt() ?: 1,
                    name = dto.name.orEmpty(),
                    translation = dto.translation.orEmpty(),
                    voiceUrl = dto.voice_us_url_filepath ?: dto.voice_en_url_filepath,
                    symbolEn = dto.symbol_en ?: dto.symbol_us,
                    syllables = dto.validSyllables().map { it.first },
                    syllableVoices = dto.validSyllables().map { it.second }
                )
            }
        }.getOrDefault(emptyList())
    }

    // 取 detailJson 里的 letter split 列表，过滤掉空字符与空 wordsLetter
    private fun StudyGameWordDTO.validSyllables(): List<Pair<String, String>> {
        // A missing detail JSON or split list gives an empty list, so both syllable lists stay
        // empty together.
        return book_unit_word_detail_Json?.en_syllable_split_data?.letterSplitDataList
            ?.mapNotNull { item ->
                val letter = item.wordsLetter?.trim().orEmpty()
                // A kept item whose voice is null pairs its letter with an empty string, which
                // keeps the two lists the same length.
                if (letter.isEmpty()) null else letter to item.letterVoice?.trim().orEmpty()
            }
            .orEmpty()
    }
}
