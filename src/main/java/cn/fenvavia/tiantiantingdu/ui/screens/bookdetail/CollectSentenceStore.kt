/*
 * Keeps the user's collected sentences in memory as a StateFlow list, read once from stored JSON
 * under KEY and rewritten in full to preferences after every add or remove. A sentence is
 * identified by its article guid plus English text, so adding the same pair again changes nothing.
 * Readers can observe items or query one article's entries.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 收藏句子本地存储。单例 + StateFlow + SharedPreferences 持久化。
 *
 * 纯本地存储，不调用后端。
 */
object CollectSentenceStore {

    private const val KEY = "ArticleReading.CollectedSentences.v1"

    /**
     * load() runs when the object is first initialized, so stored data is read only once; every
     * later read uses this in-memory value.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<CollectedSentence>> = _items.asStateFlow()

    /**
     * Newest first: an item created at 2000 ms comes before one created at 1000 ms.
     */
    fun itemsForArticle(articleGuid: String): List<CollectedSentence> {
        return _items.value.filter { it.articleGuid == articleGuid }
            .sortedByDescending { it.createdAt }
    }

    fun isCollected(articleGuid: String, textEn: String): Boolean {
        return _items.value.any { it.articleGuid == articleGuid && it.textEn == textEn }
    }

    fun add(item: CollectedSentence) {
        if (isCollected(item.articleGuid, item.textEn)) return
        // Assigns a new list instead of mutating the old one, so collectors of items receive a
        // fresh value.
        _items.value = _items.value + item
        save()
    }

    /**
     * Gives the new entry a random UUID id and the current time as createdAt.
     */
    fun add(bookGuid: String, articleGuid: String, textEn: String, textZh: String, articleTitle: String) {
        add(
            CollectedSentence(
                id = UUID.randomUUID().toString(),
                bookGuid = bookGuid,
                articleGuid = articleGuid,
                textEn = textEn,
                textZh = textZh,
                articleTitle = articleTitle,
                createdAt = System.currentTimeMillis(),
            )
        )
    }

    fun remove(id: String) {
        _items.value = _items.value.filter { it.id != id }
        save()
    }

    fun remove(articleGuid: String, textEn: String) {
        // Removes every entry matching the pair, not just the first one.
        _items.value = _items.value.filterNot { it.articleGuid == articleGuid && it.textEn == textEn }
        save()
    }

    private fun load(): List<CollectedSentence> {
        val json = prefs.getString(KEY, null) ?: return emptyList()
        // JSON that fails to parse, or parses to null, yields an empty list.
        return try {
            val type = object : TypeToken<List<CollectedSentence>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun save() {
        // apply() writes asynchronously, so the method returns before the data is on disk.
        prefs.edit()
            .putString(KEY, gson.toJson(_items.value))
            .apply()
    }
}
