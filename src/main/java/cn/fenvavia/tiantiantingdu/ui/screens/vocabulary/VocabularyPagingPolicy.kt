/*
 * Stateless rules for paging the vocabulary list: page sizes are normalised to a fixed set, item
 * indices map to 1-based pages, a restore page is chosen and clamped, and hasMore decides whether
 * more pages exist. isCurrentRequest lets callers check that a RequestIdentity still matches the
 * current generation, token, account scope and page size.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object VocabularyPagingPolicy {
    val allowedPageSizes = listOf(10, 20, 50, 100)
    const val defaultPageSize = 10

    fun normalizedPageSize(value: Int?): Int {
        val size = value ?: defaultPageSize
        // Null or any size outside the list, e.g. 30, falls back to 10.
        return if (size in allowedPageSizes) size else defaultPageSize
    }

    data class RequestIdentity(
        val generation: Long,
        val token: String,
        val accountScope: String?,
        val pageSize: Int
    )

    fun <T : Any> requireResponsePayload(value: T?): T =
        value ?: error("生词本响应数据为空")

    fun pageForIndex(index: Int, pageSize: Int): Int {
        val size = normalizedPageSize(pageSize)
        val safeIndex = index.coerceAtLeast(0)
        /**
         * Index 25 with size 10 gives 25 / 10 + 1 = 3; negative indices map to page 1.
         */
        return safeIndex / size + 1
    }

    fun restoreTargetPage(
        savedIndex: Int?,
        savedPage: Int?,
        storedPageSize: Int?,
        activePageSize: Int
    ): Int {
        if (savedIndex != null && savedIndex >= 0) {
            return pageForIndex(savedIndex, activePageSize)
        }
        // A saved page number is reused only when both sizes normalise equal, since page
        // boundaries move when the size changes.
        return if (
            normalizedPageSize(storedPageSize) == normalizedPageSize(activePageSize) &&
            savedPage != null
        ) {
            savedPage.coerceAtLeast(1)
        } else {
            1
        }
    }

    fun clampedTargetPage(targetPage: Int, totalPage: Int?): Int =
        if (totalPage != null && totalPage > 0) {
            targetPage.coerceIn(1, totalPage)
        } else {
            targetPage.coerceAtLeast(1)
        }

    /**
     * Without a total page count, a full page is taken to mean more may follow.
     */
    fun hasMore(
        requestPage: Int,
        totalPage: Int?,
        returnedCount: Int,
        requestPageSize: Int
    ): Boolean =
        totalPage?.let { requestPage < it } ?: (
            returnedCount >= normalizedPageSize(requestPageSize)
        )

    /**
     * Null for a missing or negative index or an empty list; otherwise clamped to the last item.
     */
    fun fallbackIndex(savedIndex: Int?, itemCount: Int): Int? =
        savedIndex
            ?.takeIf { it >= 0 && itemCount > 0 }
            ?.coerceAtMost(itemCount - 1)

    fun scopedKey(prefix: String, accountScope: String): String =
        "$prefix.account.$accountScope"

    fun isCurrentRequest(
        request: RequestIdentity,
        generation: Long,
        token: String,
        accountScope: String?,
        pageSize: Int
    ): Boolean = request.generation == generation &&
        request.token == token &&
        request.accountScope == accountScope &&
        request.pageSize == pageSize
}
