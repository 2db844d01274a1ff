/*
 * Wraps the course and study-record endpoints of ApiClient as suspend calls. Each one builds a
 * Gson type and a parameter map, posts them, and returns the response's data field. Three of them
 * read a course detail, the last record, or a single lesson's record. The fourth upserts lesson
 * progress and then bumps a shared counter flow, so collectors can re-fetch progress after a save
 * reaches the server.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.CourseDetailFlat
import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.LastRecordResp
import cn.fenvavia.tiantiantingdu.data.model.LessonRecordResp
import cn.fenvavia.tiantiantingdu.data.net.ApiClient

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.lang.reflect.Type
import kotlin.coroutines.cancellation.CancellationException

object CourseRepository {
    /** Counts the records saved, so a course page fetches its progress again once a report has reached the server. */
    private val _recordsSaved = MutableStateFlow(0)
    /**
     * Read-only view of the counter; it starts at 0 and only upsertRecord changes it.
     */
    val recordsSaved: StateFlow<Int> = _recordsSaved.asStateFlow()

    suspend fun getDetail(courseGuid: String): CourseDetailFlat? {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson can deserialize
        // the data field into it.
        val listType: Type = object : TypeToken<CourseDetailFlat?>() {}.type
        val params: MutableMap<String, Any> = HashMap()
        params["guid"] = courseGuid
        return ApiClient.post<CourseDetailFlat?>(
            "/video_course/GetDetail",
            params,
            listType
        ).data
    }

    suspend fun getLastRecord(courseGuid: String): LastRecordResp? {
        val listType: Type = object : TypeToken<LastRecordResp?>() {}.type
        val params: MutableMap<String, Any> = HashMap()
        params["fk_course__guid"] = courseGuid
        return ApiClient.post<LastRecordResp?>(
            "/user_course_record/GetLast",
            params,
            listType
        ).data
    }

    suspend fun getByLesson(courseGuid: String, lessonGuid: String): LessonRecordResp? {
        // An empty course or lesson guid returns null without any network call.
        if (courseGuid.isEmpty() || lessonGuid.isEmpty()) return null
        val listType: Type = object : TypeToken<LessonRecordResp?>() {}.type
        val params: Map<String, Any> = mapOf(
            "fk_course__guid" to courseGuid,
            "fk_lesson__guid" to lessonGuid,
            "content_type" to "course"
        )
        return ApiClient.post<LessonRecordResp?>(
            "/user_course_record/GetByLesson",
            params,
            listType
        ).data
    }

    suspend fun upsertRecord(
        courseGuid: String, lessonGuid: String,
        progressSeconds: Int, durationSeconds: Int
    ) {
        // An empty guid returns without posting, and the counter is left unchanged.
        if (lessonGuid.isEmpty() || courseGuid.isEmpty()) return
        val listType: Type = object : TypeToken<EmptyResponse?>() {}.type
        // Any failure in the post other than cancellation is caught and dropped, so playback is
        // never interrupted by a failed save.
        runCatching {
            // Negative values are clamped, so a progress of -3 is sent as 0.
            val params: Map<String, Any> = mapOf(
                "fk_course__guid" to courseGuid,
                "fk_lesson__guid" to lessonGuid,
                "progress_seconds" to maxOf(0, progressSeconds),
                "duration_seconds" to maxOf(0, durationSeconds)
            )
            ApiClient.post<EmptyResponse?>("/user_course_record/Upsert", params, listType)
            // This runs only when the post returns without throwing, so a failed save never bumps
            // the counter.
            _recordsSaved.value++
        }.onFailure { if (it is CancellationException) throw it }
        // 写进度失败时忽略异常
    }
}
