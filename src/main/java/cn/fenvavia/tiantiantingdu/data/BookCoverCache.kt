/*
 * Caches cover URLs per book GUID in a Compose snapshot map and fills it lazily. resolve launches
 * one detail fetch on the main dispatcher for each GUID not yet known. cover reads the result, so
 * composables observing covers recompose once the entry lands.
 */
package cn.fenvavia.tiantiantingdu.data

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.BookDetailRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 有声书封面缓存：按 book_guid 经书籍详情接口取封面（cover_url_filepath）。
 *
 * 本对象维护一份进程级 book_guid -> 封面 URL 的 Compose 状态表；
 * 空串代表已解析但无封面（失败即降级）。
 *
 * resolve() 幂等、非挂起：
 * - 已解析项不再启动请求
 * - 同一本书请求进行期间只会发起一次详情请求
 */
object BookCoverCache {
    /** 封面表：bookGuid -> url（空串 = 已解析无封面） */
    val covers: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** 正在请求中的 bookGuid，防止重复请求 */
    private val inFlight = mutableSetOf<String>()

    /** 进程级作用域：封面解析独立于调用方生命周期 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 取封面 URL；未解析或无封面返回 null */
    fun cover(bookGuid: String?): String? {
        if (bookGuid.isNullOrEmpty()) return null
        val url = covers[bookGuid]
        // An empty string marks a resolved book without a cover, so it maps to null just like an
        // unresolved one.
        return url?.takeIf { it.isNotEmpty() }
    }

    /** 确保某 bookGuid 的封面正在解析/已解析 */
    fun resolve(bookGuid: String?) {
        if (bookGuid.isNullOrEmpty() || bookGuid in covers) return
        if (bookGuid in inFlight) return
        inFlight.add(bookGuid)
        scope.launch {
            val url = runCatching { BookDetailRepository.getBookDetail(bookGuid)?.cover_url_filepath }
                .getOrNull()
            // Any exception or missing field stores an empty string, so resolve no longer
            // refetches that book.
            covers[bookGuid] = url.orEmpty()
            inFlight.remove(bookGuid)
        }
    }
}
