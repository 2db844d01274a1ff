/*
 * Looks up a word for the detail panel, either from the backend's word list through ApiClient or
 * from the public Youdao suggest endpoint, and keeps results in a small cache. fetchLocalWord
 * posts the keyword, uses only the first hit, prefers US phonetics and audio over the English
 * ones, and tags the result "local". Its learning-data flag comes from parsing the detail field
 * into a map and testing four signals. fetchYoudaoEntries runs on the IO dispatcher and returns
 * bare explanation strings. Callers read and write the cache through cacheGet and cacheSet, which
 * share one lock on the object.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** 单词查询业务：本地词典 + 有道联网词典 + 内存缓存 */
object WordLookupService {
    private const val MAX_CACHE = 200
    private val gson = Gson()

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /** 按词缓存（按访问顺序的简单 LRU，最多 MAX_CACHE 条） */
    private val cache = object : LinkedHashMap<String, WordLookupResult>(16, 0.75f, true) {
        // Runs after each insert: accessOrder=true moves read entries to the end, so once the
        // 201st word is added the least recently used one is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, WordLookupResult>?): Boolean =
            size > MAX_CACHE
    }

    /**
     * Even a read reorders an access-ordered LinkedHashMap, so gets need the same lock as puts.
     */
    @Synchronized
    fun cacheGet(word: String): WordLookupResult? = cache[word]

    @Synchronized
    fun cacheSet(word: String, result: WordLookupResult) { cache[word] = result }

    /** 查本地词典 book_unit_word_detail/GetList；命中返回结果，未命中返回 null */
    suspend fun fetchLocalWord(word: String): WordLookupResult? {
        val type = object : TypeToken<List<LocalWordItem>>() {}.type
        val resp = ApiClient.post<List<LocalWordItem>>(
            "/book_unit_word_detail/GetList",
            mapOf("keyword" to word),
            type,
        )
        // Null or empty data counts as a miss.
        val item = resp.data?.firstOrNull() ?: return null
        val guid = item.guid
        // An item with a missing or empty guid is also treated as a miss and returns null.
        if (guid.isNullOrEmpty()) return null

        val entries = if (!item.translation.isNullOrEmpty()) listOf(item.translation) else emptyList()
        // For each accent the file path wins over the URL, and the main voice falls back from US
        // to English.
        val voice = item.voice_us_url_filepath ?: item.voice_us_url
        val voiceEn = item.voice_en_url_filepath ?: item.voice_en_url
        val detailJson = extractDetailDict(item.book_unit_word_detail_Json)
        return WordLookupResult(
            guid,
            item.id,
            checkHasLearningData(detailJson, voiceEn),
            item.symbol_us ?: item.symbol_en,
            voice ?: voiceEn,
            voice,
            voiceEn,
            entries,
            "local",
        )
    }

    /** 把详情字段（Map 或 JSON 字符串）解析为 Map；无法解析时返回空 Map */
    private fun extractDetailDict(raw: Any?): Map<String, Any?> {
        if (raw == null) return emptyMap()
        if (raw is Map<*, *>) return (raw as? Map<String, Any?>) ?: emptyMap()
        if (raw is String && raw.isNotEmpty()) {
            // Malformed JSON yields an empty map instead of throwing, which leaves
            // checkHasLearningData to rely on the English voice URL alone.
            return runCatching { gson.fromJson(raw, Map::class.java) as Map<String, Any?> }
                .getOrElse { emptyMap() }
        }
        return emptyMap()
    }

    @Suppress("UNCHECKED_CAST")
    private fun checkHasLearningData(json: Map<String, Any?>, voiceEnUrl: String?): Boolean {
        val hasWordVoice = !voiceEnUrl.isNullOrEmpty()
        // Every field is tried under its snake_case key first, then its PascalCase key.
        val options = (json["options_list"] as? List<*>)
            ?: (json["OptionsList"] as? List<*>) ?: emptyList<Any>()
        val hasTwoOptions = options.size >= 2
        val syllable = (json["en_syllable_split_data"] as? Map<*, *>)
            ?: (json["EnSyllableSplitData"] as? Map<*, *>) ?: emptyMap<String, Any?>()
        val syllableList = (syllable["letterSplitDataList"] as? List<*>)
            ?: (syllable["LetterSplitDataList"] as? List<*>) ?: emptyList<Any>()
        val hasSyllable = syllableList.isNotEmpty()
        val sound = (json["en_syllable_split_phonics_data"] as? Map<*, *>)
            ?: (json["EnSyllableSplitPhonicsData"] as? Map<*, *>) ?: emptyMap<String, Any?>()
        val soundGroups = (sound["letterSplitDataList"] as? List<*>)
            ?: (sound["LetterSplitDataList"] as? List<*>) ?: emptyList<Any>()
        // Counts phonics segments across all groups: two groups of one segment give 2 and pass the
        // check below, while a single segment in total does not.
        var segmentCount = 0
        for (group in soundGroups) {
            val pm = group as? Map<*, *> ?: continue
            val phonics = (pm["phonicsSplitDataList"] as? List<*>)
                ?: (pm["PhonicsSplitDataList"] as? List<*>) ?: emptyList<Any>()
            segmentCount += phonics.size
        }
        val hasSegmentVoice = segmentCount > 1
        // True when any one of the four signals holds.
        return !(!hasWordVoice && !hasTwoOptions && !hasSyllable && !hasSegmentVoice)
    }

    /** 调有道联网词典 suggest 接口获取释义（不缓存；失败时返回空列表） */
    suspend fun fetchYoudaoEntries(word: String): List<String> = withContext(Dispatchers.IO) {
        // Timeouts (8 seconds each), HTTP errors and parse failures all end as an empty list.
        runCatching {
            val url = "https://dict.youdao.com/suggest?num=1&doctype=json&q=" +
                URLEncoder.encode(word, "UTF-8")
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { resp ->
                val body = resp.body?.string() ?: return@use emptyList<String>()
                val parsed = gson.fromJson(body, YoudaoSuggestResp::class.java)
                // Entries without an explain value are dropped.
                parsed?.data?.entries?.mapNotNull { it.explain } ?: emptyList()
            }
        }.getOrElse { emptyList() }
    }
}
