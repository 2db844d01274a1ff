/*
 * Fetches a word's learning data from the backend and maps the raw JSON maps into a
 * WordLearningData, and also sends a collect request for a word. loadWord posts the detail GUID,
 * takes the first map of the returned list and hands it to parse. parse reads top-level fields
 * plus a nested detail map, accepting both snake_case and PascalCase keys, and passes the list
 * fields to WordLearningJsonParser. When fewer than two choice options result, loadWord downloads
 * a separate JSON file and uses its options only if that file yields at least two. Request
 * failures become an Error result, an empty list or false instead of being thrown.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 学习数据仓库
 *
 * 提供两个操作：
 *   - loadWord(detailGuid)：发请求 → 解析 JSON dict → 返回 LoadResult
 *   - collectWord(id)：收藏，失败静默
 */
object WordLearningRepository {

    /**
     * Success carries the parsed data together with the server's collected flag; Error carries a
     * message meant for display.
     */
    sealed class LoadResult {
        data class Success(val data: WordLearningData, val isCollected: Boolean) : LoadResult()
        data class Error(val message: String) : LoadResult()
    }

    /** 解析 vpath_json_url_filepath 返回的 options_list，失败时返回空列表 */
    private suspend fun loadVPathOptions(url: String): List<WordChoiceOption> = withContext(Dispatchers.IO) {
        // Any exception from the request, the JSON decoding or the parser yields an empty list,
        // and a null body or a non-object JSON root returns an empty list early.
        runCatching {
            // execute blocks the calling thread, which is why this block runs on Dispatchers.IO.
            val response = OkHttpClient()
                .newCall(Request.Builder().url(url).get().build())
                .execute()
            // use closes the response once the body has been read into a string.
            val body = response.use { it.body?.string() } ?: return@withContext emptyList()
            @Suppress("UNCHECKED_CAST")
            val json = Gson().fromJson(body, Map::class.java) as? Map<String, Any?>
                ?: return@withContext emptyList()
            WordLearningJsonParser.parseOptions(json["options_list"] ?: json["OptionsList"])
        }.getOrDefault(emptyList())
    }

    suspend fun loadWord(detailGuid: String): LoadResult {
        // An empty GUID returns an error before any request is made.
        if (detailGuid.isEmpty()) return LoadResult.Error("缺少单词信息")

        val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
        // A thrown exception from the call becomes null and is reported as a load failure, while a
        // response with null or empty data gets the separate "no data" message.
        val resp: ApiResponseTyped<List<Map<String, Any?>>>? = runCatching {
            ApiClient.postArray<List<Map<String, Any?>>>(
                path = "/book_unit_word/GetWordListByDetailId",
                body = listOf(detailGuid),
                type = type,
            )
        }.getOrNull()

        if (resp == null) return LoadResult.Error("学习数据加载失败")
        // Only the first element of the returned list is used.
        val first = resp.data?.firstOrNull() ?: return LoadResult.Error("当前单词暂无学习数据")

        val result = parse(first)

        // 选项不足 2 个时，从 vpath_json_url_filepath 加载选项
        if (result is LoadResult.Success && result.data.choiceOptions.size < 2) {
            val vpathUrl = strOf(first, "vpath_json_url_filepath")
            if (!vpathUrl.isNullOrEmpty()) {
                val vpathOpts = loadVPathOptions(vpathUrl)
                if (vpathOpts.size >= 2) {
                    return LoadResult.Success(result.data.copy(choiceOptions = vpathOpts), result.isCollected)
                }
            }
        }
        return result
    }

    /**
     * Non-string values, such as numbers, yield null.
     */
    private fun strOf(m: Map<String, Any?>, k: String): String? = m[k] as? String

    /** 拆分 detailDict：不是 Map 时返回空 Map */
    private fun extractDetailDict(raw: Any?): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return raw as? Map<String, Any?> ?: emptyMap()
    }

    /** 把整个 Map<String,Any?> 解析成 WordLearningData */
    fun parse(first: Map<String, Any?>): LoadResult {
        val detailDict = extractDetailDict(first["book_unit_word_detail_Json"])
        val translationStr = first["translation"] as? String ?: ""
        // For example, "a; b\n c" becomes ["a", "b", "c"]; a blank translation leaves meanings
        // empty, so the list below falls back to the raw string as its only element.
        val meanings = translationStr.split(Regex("[;\n]"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val wordVoicePath = strOf(first, "voice_en_url_filepath")
        val basePartial = WordLearningData(
            guid = strOf(first, "guid") ?: "",
            id = (first["id"] as? Number)?.toInt(),
            bookId = (first["fk_book__id"] as? Number)?.toInt(),
            wordName = strOf(first, "name") ?: "",
            wordSymbolUs = strOf(first, "symbol_us"),
            wordSymbolEn = strOf(first, "symbol_en"),
            wordBookTranslate = translationStr,
            wordsImage = strOf(first, "words_image_url_filepath"),
            wordVoiceEn = wordVoicePath,
            wordVoiceUs = strOf(first, "voice_us_url_filepath"),
        )

        // Each detail field is looked up under its snake_case key first, then its PascalCase key.
        val enSyllableRaw = detailDict["en_syllable_split_data"] ?: detailDict["EnSyllableSplitData"]
        val enPhonicsRaw  = detailDict["en_syllable_split_phonics_data"]  ?: detailDict["EnSyllableSplitPhonicsData"]
        val splitRaw      = detailDict["phonics_split_data"]              ?: detailDict["PhonicsSplitData"]

        val data = basePartial.copy(
            wordBookTranslateList = if (meanings.isEmpty()) listOf(translationStr) else meanings,
            // 音节 = en_syllable_split_data；自然拼读 = phonics_split_data
            enSyllableSplitData = WordLearningJsonParser.parseSyllableLetters(enSyllableRaw),
            enSyllableSplitPhonicsData = WordLearningJsonParser.parsePhonicsLetters(enPhonicsRaw),
            phonicsSplitData = WordLearningJsonParser.parseSyllableLetters(splitRaw),
            // 分块音频：音节取 en_syllable_split_data，自然拼读取 phonics_split_data
            syllableWordVoice = WordLearningJsonParser.parseBlockWordVoice(enSyllableRaw, preferEn = true),
            phonicsWordVoice = WordLearningJsonParser.parseBlockWordVoice(splitRaw, preferEn = false),
            enIpaDataList = WordLearningJsonParser.parseIpaList(detailDict["en_ipa_data_list"] ?: detailDict["EnIpaDataList"]),
            bookWordsSentencesDataList = WordLearningJsonParser.parseSentences(detailDict["book_words_sentences_data_list"] ?: detailDict["BookWordsSentencesDataList"]),
            choiceOptions = WordLearningJsonParser.parseOptions(detailDict["options_list"] ?: detailDict["OptionsList"]),
            availability = WordLearningAdapter.checkAvailability(detailDict, wordVoicePath),
        )

        // A missing or non-boolean flag counts as not collected.
        val isCollected = (first["isCollected"] as? Boolean) ?: false
        return LoadResult.Success(data, isCollected)
    }

    /** 收藏（失败静默） */
    suspend fun collectWord(id: Int): Boolean {
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        // Returns true whenever the post does not throw, whatever the response contains, and false
        // on any exception.
        return runCatching {
            ApiClient.post<Map<String, Any?>>(
                path = "/word_book_word/CollectWord",
                body = mapOf("fk_book_unit_word_detail__id" to id),
                type = type,
            )
            true
        }.getOrDefault(false)
    }
}
