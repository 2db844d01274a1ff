/*
 * Keeps the current study book in memory and in SharedPreferences, merging server answers with the
 * locally saved identity. A selection caller takes a generation from beginSelectionRequest, sends
 * its request, then passes the answer and that generation to setFromUpdateResponse, which saves
 * the identity and publishes book and word count. fetchDetail reloads the book and drops its
 * answer if a newer request, selection or sign-out happened meanwhile or the saved id changed.
 */
package cn.fenvavia.tiantiantingdu.data

import android.content.Context
import android.content.SharedPreferences
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A blank or null value removes the key rather than storing an empty string, so a later read gets
 * null.
 */
private fun SharedPreferences.Editor.putOrRemove(key: String, value: String?): SharedPreferences.Editor {
    return if (value.isNullOrBlank()) remove(key) else putString(key, value)
}

fun WordTabBookInfo.toSelectionIdentity(): StudyBookSelectionIdentity {
    return StudyBookSelectionIdentity(
        id = id ?: 0,
        guid = guid,
        title = title,
        coverUrl = cover_url_filepath
    )
}

/**
 * preferred is the locally chosen identity; its non-blank guid wins over a server book not
 * matching both id and guid.
 */
fun mergeStudyBookIdentity(
    responseBook: WordTabBookInfo?,
    preferred: StudyBookSelectionIdentity?
): WordTabBookInfo? {
    if (preferred == null) return responseBook
    if (!preferred.guid.isNullOrBlank()) {
        // Same book: keep the server's data, filling title and cover from preferred only where the
        // server's are blank.
        if (responseBook != null && responseBook.id == preferred.id && responseBook.guid == preferred.guid) {
            return responseBook.copy(
                title = firstNonBlankStudyBookValue(responseBook.title, preferred.title),
                cover_url_filepath = firstNonBlankStudyBookValue(responseBook.cover_url_filepath, preferred.coverUrl)
            )
        }
        // Server named another book or none: rebuild from preferred, e.g. preferred id 5 guid g
        // against response id 5 guid h gives id 5, guid g, response total_words.
        return WordTabBookInfo(
            id = preferred.id,
            guid = preferred.guid,
            title = firstNonBlankStudyBookValue(preferred.title),
            total_words = if (responseBook?.id == preferred.id) responseBook?.total_words else null,
            cover_url_filepath = firstNonBlankStudyBookValue(preferred.coverUrl),
            null
        )
    }
    // Without a guid the response book is kept whatever its id; with no response, preferred's id,
    // title and cover form a new info.
    return responseBook?.copy(
        title = firstNonBlankStudyBookValue(responseBook.title, preferred.title),
        cover_url_filepath = firstNonBlankStudyBookValue(responseBook.cover_url_filepath, preferred.coverUrl)
    ) ?: WordTabBookInfo(
        id = preferred.id,
        title = firstNonBlankStudyBookValue(preferred.title),
        cover_url_filepath = firstNonBlankStudyBookValue(preferred.coverUrl)
    )
}

fun firstNonBlankStudyBookValue(vararg values: String?): String? {
    return values.firstOrNull { !it.isNullOrBlank() }
}

/**
 * Detail answers apply only if no later detail request, selection or sign-out bumped the counter
 * and the saved id is unchanged.
 */
internal fun shouldApplyStudyBookDetailResponse(
    requestGeneration: Long,
    currentGeneration: Long,
    requestedBookId: Int,
    savedBookId: Int?
): Boolean {
    return requestGeneration == currentGeneration && savedBookId == requestedBookId
}

internal fun isSameStudyBook(
    selectedId: Int?,
    selectedGuid: String?,
    rawId: Int?,
    rawGuid: String?
): Boolean {
    // A non-blank selected guid must match exactly. Without one, both ids must be equal and
    // non-null.
    return if (!selectedGuid.isNullOrBlank()) {
        selectedGuid == rawGuid
    } else {
        selectedId != null && selectedId == rawId
    }
}

/**
 * The guid is added only when non-blank, e.g. (7, " ") yields just fk_book__id = 7.
 */
internal fun studyBookIdentityRequest(selectedId: Int, selectedGuid: String?): Map<String, Any> {
    return buildMap {
        put("fk_book__id", selectedId)
        selectedGuid?.takeIf { it.isNotBlank() }?.let { put("fk_book__guid", it) }
    }
}

internal fun isLatestStudyBookSelectionResponse(requestGeneration: Long, currentGeneration: Long): Boolean {
    return requestGeneration == currentGeneration
}

/**
 * 「我在学的书」：当前学习本的信息与已学词数，本地只保存书的标识（id、guid、书名、封面）。
 * 选书请求与详情请求各有一个代次，过期的响应不会覆盖新的选择。
 */
object StudyBookStore {
    private const val PREFS = "ttd_study_book"
    private const val KEY_BOOK_ID = "book_id"
    private const val KEY_BOOK_GUID = "book_guid"
    private const val KEY_BOOK_TITLE = "book_title"
    private const val KEY_BOOK_COVER = "book_cover"

    /**
     * Opened on first use, so TianTianTingDuApp.instance must be set by then.
     */
    private val prefs by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private val _bookInfo = MutableStateFlow<WordTabBookInfo?>(null)
    val bookInfo: StateFlow<WordTabBookInfo?> = _bookInfo.asStateFlow()

    private val _studyWords = MutableStateFlow(0)
    /** 当前学习本已学的单词数。 */
    val studyWords: StateFlow<Int> = _studyWords.asStateFlow()

    /**
     * Each request compares its counter value at start against the current one; a mismatch means
     * the answer is stale.
     */
    private val selectionGeneration = AtomicLong(0)
    private val detailGeneration = AtomicLong(0)

    /**
     * Only the in-memory info counts; a saved identity alone does not make this true until a
     * response is applied.
     */
    val hasBook: Boolean get() = _bookInfo.value?.id != null

    /** The saved book id; null when none was saved or it is not positive. */
    fun savedBookId(): Int? = prefs.getInt(KEY_BOOK_ID, 0).takeIf { it > 0 }

    private fun savedIdentity(): StudyBookSelectionIdentity? {
        val id = savedBookId() ?: return null
        return StudyBookSelectionIdentity(
            id = id,
            guid = prefs.getString(KEY_BOOK_GUID, null),
            title = prefs.getString(KEY_BOOK_TITLE, null),
            coverUrl = prefs.getString(KEY_BOOK_COVER, null)
        )
    }

    /**
     * An id of 0, from a book with a null id, is still written, and savedBookId then reads it as
     * none.
     */
    private fun save(identity: StudyBookSelectionIdentity) {
        prefs.edit()
            .putInt(KEY_BOOK_ID, identity.id)
            .putOrRemove(KEY_BOOK_GUID, identity.guid)
            .putOrRemove(KEY_BOOK_TITLE, identity.title)
            .putOrRemove(KEY_BOOK_COVER, identity.coverUrl)
            .apply()
    }

    /** Starts a selection request; responses of earlier ones are then stale. */
    fun beginSelectionRequest(): Long = selectionGeneration.incrementAndGet()

    fun isLatestSelectionRequest(requestGeneration: Long): Boolean =
        isLatestStudyBookSelectionResponse(requestGeneration, selectionGeneration.get())

    /**
     * Applies the server's answer to a book selection; false, with nothing changed, when a later
     * selection was started meanwhile or the answer names no book.
     */
    fun setFromUpdateResponse(
        data: StudyBookFullResponse,
        selected: StudyBookSelectionIdentity,
        requestGeneration: Long
    ): Boolean {
        if (!isLatestSelectionRequest(requestGeneration)) return false
        val book = mergeStudyBookIdentity(data.book, selected) ?: return false
        // A detail request still in flight was asked for the previous book.
        detailGeneration.incrementAndGet()
        save(book.toSelectionIdentity())
        _bookInfo.value = book
        _studyWords.value = data.study_words ?: 0
        return true
    }

    /** 拉取学习本详情（书的信息与已学词数）；请求失败时抛出，过期的响应被丢弃。 */
    suspend fun fetchDetail(bookId: Int) {
        // Taken before the request so any newer fetch, selection or sign-out during the network
        // wait makes this answer stale.
        val requestGeneration = detailGeneration.incrementAndGet()
        // The saved identity is used only for the same id; otherwise no guid is sent and the
        // server's book is applied unmerged.
        val saved = savedIdentity()?.takeIf { it.id == bookId }
        val data = ApiClient.post<StudyBookFullResponse>(
            "/study_record/GetSelBook",
            studyBookIdentityRequest(bookId, saved?.guid),
            StudyBookFullResponseTypeToken().type
        ).data ?: return
        if (!shouldApplyStudyBookDetailResponse(requestGeneration, detailGeneration.get(), bookId, savedBookId())) return
        val book = mergeStudyBookIdentity(data.book, saved) ?: return
        _bookInfo.value = book
        _studyWords.value = data.study_words ?: 0
    }

    /**
     * Bumping both counters makes any in-flight answer be dropped; clear() removes every key in
     * this preferences file.
     */
    fun clearOnSignOut() {
        selectionGeneration.incrementAndGet()
        detailGeneration.incrementAndGet()
        _bookInfo.value = null
        _studyWords.value = 0
        prefs.edit().clear().apply()
    }
}
