/*
 * Holds every article note in memory as a StateFlow, loaded once from a stored JSON string when
 * the object is first used. Each change builds a new list, publishes it to the flow, and then
 * writes the whole list back as JSON under one key.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ArticleNoteStore {
    private const val KEY = "ArticleReading.Notes.v1"

    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<ArticleNote>> = _items.asStateFlow()

    /**
     * Returns only that article's notes, most recently edited first; an unknown guid gives an
     * empty list.
     */
    fun itemsForArticle(articleGuid: String): List<ArticleNote> =
        _items.value.filter { it.articleGuid == articleGuid }.sortedByDescending { it.updatedAt }

    fun noteForSentence(articleGuid: String, textEn: String): ArticleNote? =
        _items.value.firstOrNull { it.articleGuid == articleGuid && it.textEn == textEn }

    // Replaces a note with the same id; otherwise merges into an existing note for the same sentence.
    fun upsert(item: ArticleNote) {
        val list = _items.value.toMutableList()
        val existingById = list.indexOfFirst { it.id == item.id }
        val existingBySentence = list.indexOfFirst { it.articleGuid == item.articleGuid && it.textEn == item.textEn }
        // An id match is checked before a sentence match, so the incoming note fully replaces the
        // entry with its id.
        if (existingById >= 0) {
            list[existingById] = item
        } else if (existingBySentence >= 0) {
            // The stored note keeps its own id and createdAt, so a new note for an already noted
            // sentence only changes the text and timestamp.
            list[existingBySentence] = list[existingBySentence].copy(
                noteContent = item.noteContent,
                updatedAt = System.currentTimeMillis()
            )
        } else {
            list.add(item)
        }
        // Assigning a new list lets collectors of items see the change.
        _items.value = list
        save()
    }

    fun remove(id: String) {
        _items.value = _items.value.filter { it.id != id }
        save()
    }

    private fun load(): List<ArticleNote> {
        // When nothing is stored yet, or the JSON fails to parse, the store starts empty rather
        // than failing.
        val json = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<ArticleNote>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun save() {
        prefs.edit().putString(KEY, gson.toJson(_items.value)).apply()
    }
}
