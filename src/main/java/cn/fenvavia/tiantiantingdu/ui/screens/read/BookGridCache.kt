/*
 * Process-wide cache of book lists keyed by category guid, with a revision counter that stops
 * stale writes. A loader reads revision, fetches, then calls storeIfCurrent with that value; clear
 * bumps the revision so results started before it are dropped. Every method is synchronized on the
 * object.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 按分类缓存读本列表，每个成功分类 5 分钟 TTL；加载失败的分类用 [markFailed] 标记。 */
internal object BookGridCache {
    private const val TTL_MS = 5 * 60 * 1000L

    private class Entry(val items: List<BookItemModel>, val expireAt: Long)

    private val books = mutableMapOf<String, Entry>()
    private val failedGuids = mutableSetOf<String>()
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    @Synchronized
    fun get(categoryGuid: String): List<BookItemModel>? = books[categoryGuid]?.items

    @Synchronized
    fun isFresh(categoryGuid: String, now: Long = System.currentTimeMillis()): Boolean =
        books[categoryGuid]?.let { now < it.expireAt } == true

    @Synchronized
    fun hasFailed(categoryGuid: String): Boolean = categoryGuid in failedGuids

    @Synchronized
    fun markFailed(categoryGuid: String) {
        // An empty guid is ignored.
        if (categoryGuid.isNotEmpty()) {
            failedGuids += categoryGuid
        }
    }

    /**
     * 清空缓存并递增 revision，使按旧 revision 发起的 [storeIfCurrent] 不再写入。
     */
    @Synchronized
    fun clear() {
        books.clear()
        failedGuids.clear()
        _revision.value += 1
    }

    @Synchronized
    fun storeIfCurrent(
        categoryGuid: String,
        items: List<BookItemModel>,
        expectedRevision: Long,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        if (_revision.value != expectedRevision) return false
        books[categoryGuid] = Entry(items, now + TTL_MS)
        // A successful store clears any earlier failure mark for the category.
        failedGuids.remove(categoryGuid)
        return true
    }
}
