/*
 * Holds course details and chapter lists per course GUID in a concurrent map, stamping each entry
 * with its write time and expiring it lazily on get.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.CourseChapterModel
import cn.fenvavia.tiantiantingdu.data.model.CourseModel
import java.util.concurrent.ConcurrentHashMap

/**
 * 视频课详情内存缓存（5 分钟 TTL）。
 *
 * 进程级缓存，按 courseGuid 保存课程与章节列表，过期项在读取时移除。
 */
object CourseDetailCache {

    /** 课程详情缓存 5 分钟 */
    private const val TTL_MS = 5 * 60 * 1000L

    data class Entry(
        val course: CourseModel,
        val chapters: List<CourseChapterModel>,
        val time: Long
    )

    private val store = ConcurrentHashMap<String, Entry>()

    fun get(courseGuid: String): Entry? {
        val entry = store[courseGuid] ?: return null
        /**
         * An entry written at t=0 is still returned at exactly 300000 ms and is removed from
         * 300001 ms on, because the comparison is strictly greater.
         */
        if (System.currentTimeMillis() - entry.time > TTL_MS) {
            store.remove(courseGuid)
            return null
        }
        return entry
    }

    fun set(courseGuid: String, course: CourseModel, chapters: List<CourseChapterModel>) {
        store[courseGuid] = Entry(course, chapters, System.currentTimeMillis())
    }
}
