// The backend stand-in's video courses, watch-time statistics, study record and content search: course lists and
// details with the user's lesson progress (from /user_course_record/Upsert), watch time per book and per day (from
// /WatchRecord/ReportWatchDuration), the word study log by group (from /study_record_log/AddUpdateToLog), and a
// search over books and courses whose hot list counts the searches made.
package backend

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Answers every route from the shared Store, reading rows that other routes write: lesson progress
 * from user_course_records, watch time from watch_records, study logs from study_record_logs and
 * collected words from word_book_words. Each /content/Search call first adds a search_logs row, so
 * GetHotSearch's top ten changes with use. Days are compared as the first ten characters of the
 * stored time strings. The week sums take this week's and last week's Monday to Sunday in the
 * JVM's default time zone.
 */
object CourseApi : Api {
    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/video_course/GetList") { call ->
            val courses = store.table("video_courses").filter { it["class_guid"] == call.require("class_guid") }
            mapOf("Data" to courses.map { summary(store, it) }, "TotalNum" to courses.size)
        }
        route("/video_course/GetDetail") { call ->
            val course = store.find("video_courses") { it["guid"] == call.require("guid") } ?: throw Fail("课程不存在")
            val user = call.userOrNull()
            val chapters = lessonsOf(store, course).groupBy { it["chapter"] as String }.map { (title, lessons) ->
                mapOf("guid" to "${course["guid"]}-$title", "title" to title, "lessons" to lessons.map { lesson ->
                    val record = user?.let { u ->
                        store.find("user_course_records") {
                            it["user_guid"] == u["guid"] && it["fk_course__guid"] == course["guid"] && it["fk_lesson__guid"] == lesson["guid"]
                        }
                    }
                    mapOf(
                        "guid" to lesson["guid"], "title" to lesson["title"], "video_url" to lesson["video_url"],
                        "duration_seconds" to lesson["duration_seconds"], "is_free" to lesson["is_free"],
                        "progress_seconds" to (record?.get("progress_seconds") ?: 0), "last_position_pct" to (record?.get("last_position_pct") ?: 0.0),
                        "is_finished" to (record?.get("is_finished") == true),
                    )
                })
            }
            summary(store, course) + mapOf("description" to course["description"], "chapters" to chapters)
        }
        route("/WatchRecord/GetWatchByBook") { call ->
            val user = call.user()
            val books = watches(store, user).groupBy { it["book_guid"] }.map { (guid, rows) ->
                val book = store.find("books") { it["guid"] == guid } ?: store.find("video_courses") { it["guid"] == guid }
                mapOf(
                    "bookGuid" to guid, "bookName" to (rows.last()["book_name"] ?: book?.get("title")),
                    "coverPic" to (book?.get("cover_url") ?: book?.get("cover_url_filepath")),
                    "totalDuration" to rows.sumOf { it["seconds"] as Int }, "lastWatchTime" to rows.maxOf { it["time_create"] as String },
                )
            }.sortedByDescending { it["lastWatchTime"] as String }
            val size = call.query["pageSize"]?.toIntOrNull() ?: 50
            val index = (call.query["pageIndex"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            mapOf("list" to books.drop((index - 1) * size).take(size), "total" to books.size)
        }
        route("/WatchRecord/GetWatchCalendar") { call ->
            val user = call.user()
            val start = call.require("StartDate")
            val end = call.require("EndDate")
            watches(store, user).groupBy { (it["time_create"] as String).take(10) }.filterKeys { it in start..end }
                .mapValues { (_, rows) -> rows.sumOf { it["seconds"] as Int } }
        }
        route("/WatchRecord/GetWatchSummary") { call ->
            val rows = watches(store, call.user())
            fun week(offset: Int): Int {
                val (monday, sunday) = weekRange(offset)
                return rows.filter { (it["time_create"] as String).take(10) in monday..sunday }.sumOf { it["seconds"] as Int }
            }
            mapOf("totalDuration" to rows.sumOf { it["seconds"] as Int }, "weekDuration" to week(0), "lastWeekDuration" to week(-1))
        }
        route("/study_record_log/getLogPages") { call ->
            val user = call.user()
            val bookId = call.body.getAsJsonObject("item")?.get("fk_book__id")?.asLong ?: throw Fail("缺少参数 fk_book__id")
            val details = store.table("book_unit_words").filter { num(it["fk_book__id"]) == bookId }
                .mapNotNull { w -> store.find("book_unit_word_details") { num(it["id"]) == num(w["fk_book_unit_word_detail__id"]) } }
                .distinctBy { it["id"] }.sortedBy { (it["name"] as String).lowercase() }
            val logs = details.associateWith { d ->
                store.find("study_record_logs") { it["user_guid"] == user["guid"] && num(it["fk_book__id"]) == bookId && num(it["fk_book_unit_word_detail__id"]) == num(d["id"]) }
            }
            val collected = store.table("word_book_words").filter { it["user_guid"] == user["guid"] }.map { num(it["fk_book_unit_word_detail__id"]) }
            fun understood(d: Row) = num(logs[d]?.get("is_u_word")) == 1L
            fun item(d: Row) = mapOf(
                "guid" to "${user["guid"]}-${d["id"]}", "word_name" to d["name"], "isunderstood" to if (understood(d)) 1 else 0,
                "fk_book__id" to bookId, "fk_book_unit_word_detail__id" to d["id"],
                "book_unit_word_detail" to mapOf(
                    "guid" to d["guid"], "id" to d["id"], "name" to d["name"], "translation" to d["translation"],
                    "symbol_us" to d["symbol_us"], "symbol_en" to d["symbol_en"],
                ),
            )
            mapOf(
                "listHas" to details.filter { logs[it] != null }.map(::item),
                "listOff" to details.filter { logs[it] == null }.map(::item),
                "listIsunderstood" to details.filter { understood(it) }.map(::item),
                "listIsunderstoodOff" to details.filter { logs[it] != null && !understood(it) }.map(::item),
                "listCollect" to details.filter { num(it["id"]) in collected }.map(::item),
                "listAll" to details.map(::item),
            )
        }
        route("/content/Search") { call ->
            val keyword = call.require("keyword").trim()
            store.table("search_logs").add(mutableMapOf("keyword" to keyword, "time_create" to store.now()))
            fun matches(row: Row) = listOf(row["title"], row["SeriesName"], row["description"]).any { (it as? String)?.contains(keyword, true) == true }
            fun books(type: String) = store.table("books").filter { b ->
                matches(b) && store.find("book_categories") { it["guid"] == b["class_guid"] }?.get("type_guid") == type
            }.map { b ->
                mapOf("id" to b["guid"], "title" to b["title"], "cover" to b["cover_url"], "category" to b["SeriesName"],
                    "difficulty" to b["LexileLabel"], "episodeCount" to b["TotalChapters"])
            }
            val courses = store.table("video_courses").filter(::matches).map { c ->
                mapOf("id" to c["guid"], "title" to c["title"], "cover" to c["cover_url"], "episodeCount" to lessonsOf(store, c).size,
                    "instructor" to c["instructor"])
            }
            listOf("animation" to books("bt-anim"), "listenRead" to books("bt-listen"), "course" to courses)
                .associate { (name, list) -> name to mapOf("total" to list.size, "list" to list) }
        }
        route("/content/GetHotSearch") { _ ->
            val counts = store.table("search_logs").groupingBy { it["keyword"] as String }.eachCount()
                .entries.sortedByDescending { it.value }.take(10)
            mapOf("list" to counts.mapIndexed { i, e -> mapOf("keyword" to e.key, "rank" to i + 1, "isHot" to (i < 3)) })
        }
    }

    private fun num(value: Any?): Long = (value as? Number)?.toLong() ?: -1

    private fun lessonsOf(store: Store, course: Row) =
        store.table("video_lessons").filter { it["course_guid"] == course["guid"] }.sortedBy { num(it["sort_index"]) }

    private fun summary(store: Store, course: Row): Map<String, Any?> {
        val count = lessonsOf(store, course).size
        return mapOf("guid" to course["guid"], "title" to course["title"], "cover_url" to course["cover_url"], "total_lessons" to count, "TotalChapters" to count)
    }

    private fun watches(store: Store, user: Row) = store.table("watch_records").filter { it["user_guid"] == user["guid"] }

    /** This week's (offset 0) or an earlier week's Monday and Sunday, as yyyy-MM-dd. */
    private fun weekRange(offset: Int): Pair<String, String> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        cal.add(Calendar.DAY_OF_MONTH, if (dow == Calendar.SUNDAY) -6 else Calendar.MONDAY - dow)
        cal.add(Calendar.WEEK_OF_YEAR, offset)
        val monday = fmt.format(cal.time)
        cal.add(Calendar.DAY_OF_MONTH, 6)
        return monday to fmt.format(cal.time)
    }
}
