/*
 * Builds a vocabulary list for a book, preferring server data and falling back to words pulled
 * from sentence text. The server path resolves the book guid to a numeric id, fetches the book's
 * units, then fetches each unit's words concurrently and merges them. If the guid is empty, the
 * server path throws, or it returns no words, `extractFromSentences` builds the list locally,
 * filtered against `stopWords`. `loadWords` is the only public entry, and nothing is kept between
 * calls.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object VocabRepository {

    /**
     * All entries are lowercase because they are matched against lowercased tokens.
     */
    private val stopWords = setOf(
        "the","a","an","and","or","but","is","are","was","were","be","been",
        "to","of","in","on","at","for","with","by","from","as","it","its",
        "i","you","he","she","we","they","my","your","his","her","our","their",
        "this","that","these","those","do","does","did","not","no","so","if",
        "me","him","us","them","what","when","where","who","how","why","which",
        "can","will","would","could","should","may","might","just","now","have",
        "has","had","get","got","make","made","go","goes","went","all","any",
        "some","one","two","three","up","down","out","off","over","under",
        "also","too","very","yes","ok","oh","hey","mm"
    )

    suspend fun loadWords(
        bookGuid: String,
        sentences: List<Pair<String, String>>,
    ): List<VocabWord> {
        if (bookGuid.isNotEmpty()) {
            // A thrown error becomes null here, so a failure and an empty result both lead to the
            // sentence fallback.
            val api = runCatching { loadFromAPI(bookGuid) }.getOrNull()
            if (!api.isNullOrEmpty()) return api
        }
        // Fall back to words taken from the sentence texts
        return extractFromSentences(sentences)
    }

    private suspend fun loadFromAPI(bookGuid: String): List<VocabWord> = coroutineScope {
        val bookResp = ApiClient.post<BookDetailForVocab>(
            "/book/GetBookDetail",
            mapOf("guid" to bookGuid),
            object : TypeToken<BookDetailForVocab>() {}.type
        )
        // A missing body or id becomes 0 and counts as not found, which sends `loadWords` to the
        // fallback.
        val bookId = bookResp.data?.id ?: 0
        if (bookId <= 0) return@coroutineScope emptyList<VocabWord>()

        val unitsResp = ApiClient.post<List<VocabUnitRaw>>(
            "/book_unit/GetUnitList",
            mapOf("item" to mapOf("fk_book__id" to bookId)),
            object : TypeToken<List<VocabUnitRaw>>() {}.type
        )
        val units = unitsResp.data.orEmpty()
        if (units.isEmpty()) return@coroutineScope emptyList<VocabWord>()

        // One request per unit, run concurrently; a failed unit yields no words
        val perUnit: List<kotlinx.coroutines.Deferred<List<VocabWord>>> = units.mapNotNull { unit ->
            val unitId = unit.id ?: return@mapNotNull null
            // Each request runs as a child of `coroutineScope`, so `loadFromAPI` returns only
            // after every unit has finished.
            async {
                runCatching {
                    ApiClient.post<List<VocabUnitWordRaw>>(
                        "/book_unit_word/GetWordList",
                        mapOf("item" to mapOf("fk_book__id" to bookId, "fk_book_unit__id" to unitId)),
                        object : TypeToken<List<VocabUnitWordRaw>>() {}.type
                    ).data.orEmpty().mapNotNull { raw ->
                        val detail = raw.bookUnitWordDetail ?: return@mapNotNull null
                        val name = detail.name.orEmpty()
                        // Entries without a name are dropped; any other missing field becomes an
                        // empty string.
                        if (name.isEmpty()) null else VocabWord(
                            name,
                            detail.symbolEn.orEmpty(),
                            detail.symbolUs.orEmpty(),
                            detail.translation.orEmpty(),
                            detail.voiceEnUrlFilepath.orEmpty(),
                            detail.voiceUsUrlFilepath.orEmpty()
                        )
                    }
                }.getOrDefault(emptyList())
            }
        }
        // `distinctBy` keeps the first entry per name in unit order and is case-sensitive, so
        // "Apple" and "apple" both survive.
        perUnit.awaitAll().flatten().distinctBy { it.name }
    }

    private fun extractFromSentences(sentences: List<Pair<String, String>>): List<VocabWord> {
        val seen = mutableSetOf<String>()
        return buildList {
            // Only the first element of each pair is scanned; the second is ignored.
            sentences.forEach { (text, _) ->
                text.split(Regex("[^A-Za-z]+"))
                    .filter { it.isNotEmpty() }
                    .forEach { word ->
                        val key = word.lowercase()
                        // Tokens come from splitting on non-letters, so "Don't go!" yields "Don",
                        // "t" and "go". "t" fails the length check and "go" is a stop word,
                        // leaving "Don". Duplicates are checked on the lowercased key, so the
                        // casing of the first occurrence is kept.
                        if (key.length >= 2 && key !in stopWords && key !in seen) {
                            seen += key
                            // Only the word is known here, so the other five fields stay empty.
                            add(VocabWord(word, "", "", "", "", ""))
                        }
                    }
            }
        }
    }
}
