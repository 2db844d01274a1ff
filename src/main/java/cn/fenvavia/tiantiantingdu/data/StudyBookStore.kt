package cn.fenvavia.tiantiantingdu.data

import android.content.SharedPreferences

/**
 * Null or blank values delete the key instead of storing an empty string.
 */
private fun SharedPreferences.Editor.putOrRemove(key: String, value: String?): SharedPreferences.Editor {
    return if (value.isNullOrBlank()) remove(key) else putString(key, value)
}

/**
 * A missing id becomes 0.
 */
fun WordTabBookInfo.toSelectionIdentity(): StudyBookSelectionIdentity {
    return StudyBookSelectionIdentity(
        id = id ?: 0,
        guid = guid,
        title = title,
        coverUrl = cover_url_filepath
    )
}

fun mergeStudyBookIdentity(
    responseBook: WordTabBookInfo?,
    preferred: StudyBookSelectionIdentity?
): WordTabBookInfo? {
    if (preferred == null) return responseBook
    // With a preferred guid, the response book survives only if both id and guid match. Otherwise
    // the preferred identity wins, and total_words is kept only when the ids match.
    if (!preferred.guid.isNullOrBlank()) {
        if (responseBook != null && responseBook.id == preferred.id && responseBook.guid == preferred.guid) {
            return responseBook.copy(
                title = firstNonBlankStudyBookValue(responseBook.title, preferred.title),
                cover_url_filepath = firstNonBlankStudyBookValue(responseBook.cover_url_filepath, preferred.coverUrl)
            )
        }
        return WordTabBookInfo(
            id = preferred.id,
            guid = preferred.guid,
            title = firstNonBlankStudyBookValue(preferred.title),
            total_words = if (responseBook?.id == preferred.id) responseBook?.total_words else null,
            cover_url_filepath = firstNonBlankStudyBookValue(preferred.coverUrl),
            null
        )
    }
    // Without a preferred guid, response values win and the preferred title and cover only fill
    // blanks.
    return responseBook?.copy(
        title = firstNonBlankStudyBookValue(responseBook.title, preferred.title),
        cover_url_filepath = firstNonBlankStudyBookValue(responseBook.cover_url_filepath, preferred.coverUrl)
    ) ?: WordTabBookInfo(
        id = preferred.id,
        title = firstNonBlankStudyBookValue(preferred.title),
        cover_url_filepath = firstNonBlankStudyBookValue(preferred.coverUrl)
    )
}

/**
 * Returns null when every value is null or blank.
 */
fun firstNonBlankStudyBookValue(vararg values: String?): String? {
    return values.firstOrNull { !it.isNullOrBlank() }
}

internal fun shouldApplyStudyBookDetailResponse(
    requestGeneration: Long,
    currentGeneration: Long,
    requestedBookId: Int,
    savedBookId: Int?
): Boolean {
    // Rejects responses from superseded requests, or for a book no longer saved.
    return requestGeneration == currentGeneration && savedBookId == requestedBookId
}

internal fun isSameStudyBook(
    currentId: Int?,
    currentGuid: String?,
    candidateId: Int?,
    candidateGuid: String?
): Boolean {
    // A non-blank current guid must match exactly. Without one, both ids must be equal and
    // non-null.
    return if (!currentGuid.isNullOrBlank()) {
        currentGuid == candidateGuid
    } else {
        currentId != null && currentId == candidateId
    }
}

internal fun studyBookIdentityRequest(bookId: Int, bookGuid: String?): Map<String, Any> {
    return buildMap {
        put("fk_book__id", bookId)
        // A blank guid is left out rather than sent empty.
        bookGuid?.takeIf { it.isNotBlank() }?.let { put("fk_book__guid", it) }
    }
}

internal fun isLatestStudyBookSelectionResponse(requestGeneration: Long, currentGeneration: Long): Boolean {
    return requestGeneration == currentGeneration
}
