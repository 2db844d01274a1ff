// The backend stand-in's session endpoints: the chosen study book, the last played lesson of a course, the
// saleable membership roles, and the feedback service (https://feedback.example/api/app_report/...), which keeps
// the reports it receives in table `feedback_reports` and hands out snapshot tasks from `feedback_tasks`.
// Roles are granted nowhere here: a user's roles are the rows of `user_roles`, which only a paid order fills.
package backend

import com.google.gson.JsonObject

object SessionApi : Api {
    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/study_record/GetSelBook") { call ->
            val user = call.user()
            val record = store.find("study_records") { it["user_guid"] == user["guid"] } ?: return@route null
            studyBook(store, record)
        }
        route("/study_record/UpdateSelBook") { call ->
            val user = call.user()
            val id = call.require("fk_book__id").toDouble().toLong()
            val guid = call.param("fk_book__guid")
            val book = store.find("books") { (it["id"] as? Number)?.toLong() == id && (guid == null || it["guid"] == guid) }
                ?: throw Fail("教材不存在")
            val records = store.table("study_records")
            val record = records.firstOrNull { it["user_guid"] == user["guid"] }
                ?: mutableMapOf<String, Any?>("guid" to store.newGuid(), "user_guid" to user["guid"], "understood_words" to 0, "time_create" to store.now())
                    .also { records.add(it) }
            record["book_id"] = book["id"]
            studyBook(store, record)
        }
        route("/user_course_record/GetByLesson") { call ->
            val user = call.user()
            val course = call.require("fk_course__guid")
            val lesson = call.require("fk_lesson__guid")
            store.find("user_course_records") { it["user_guid"] == user["guid"] && it["fk_course__guid"] == course && it["fk_lesson__guid"] == lesson }
                ?.let { it - "user_guid" }
        }
        route("/sys_role/GetSaleableRoles") { _ ->
            store.table("roles").filter { it["saleable"] == true }
                .map { mapOf("id" to it["id"], "guid" to it["guid"], "name" to it["name"], "code" to it["code"]) }
        }
        // The feedback service: anonymous reports, a signed-in user's reports, and snapshots for its tasks.
        route("/api/app_report/submitAnonymous") { call -> keepReport(store, call, null, null) }
        route("/api/app_report/submit") { call -> keepReport(store, call, call.user(), null) }
        route("/api/app_report/uploadByTask") { call ->
            val user = call.user()
            val task = store.find("feedback_tasks") { it["guid"] == call.param("task_guid") && it["user_guid"] == user["guid"] }
                ?: throw Fail("任务不存在")
            if (task["done"] == true) throw Fail("任务已完成")
            task["done"] = true
            keepReport(store, call, user, task["guid"] as String)
        }
        route("/api/app_report/heartbeat") { call ->
            val user = call.user()
            mapOf("tasks" to store.table("feedback_tasks").filter { it["user_guid"] == user["guid"] && it["done"] != true }
                .map { mapOf("guid" to it["guid"]) })
        }
    }

    private fun studyBook(store: Store, record: Row): Map<String, Any?> {
        val book = store.find("books") { it["id"] == record["book_id"] }
        return mapOf(
            "guid" to record["guid"], "fk_book__id" to book?.get("id"), "fk_book__guid" to book?.get("guid"),
            "study_days" to store.find("users") { it["guid"] == record["user_guid"] }?.get("study_days"),
            // The words of the book the user has studied (each has its study log).
            "study_words" to store.table("study_record_logs").count { it["user_guid"] == record["user_guid"] && it["fk_book__id"] == (book?.get("id") as? Number)?.toLong() },
            "understood_words" to record["understood_words"],
            "book" to book?.let { mapOf(
                "id" to it["id"], "guid" to it["guid"], "title" to it["title"], "total_words" to it["total_words"],
                "cover_url_filepath" to it["cover_url_filepath"], "series_name" to it["series_name"],
            ) },
            "study_plan" to null,
        )
    }

    private fun keepReport(store: Store, call: Call, user: Row?, taskGuid: String?): Map<String, Any?> {
        val body: JsonObject = call.body
        val clientId = body.get("client_id")?.takeIf { it.isJsonPrimitive }?.asString ?: throw Fail("缺少参数 client_id")
        val reports = store.table("feedback_reports")
        // A report sent again (a retried upload) is kept once.
        val kept = reports.firstOrNull { it["client_id"] == clientId }
            ?: mutableMapOf<String, Any?>(
                "guid" to store.newGuid(), "client_id" to clientId, "user_guid" to user?.get("guid"), "task_guid" to taskGuid,
                "app_guid" to call.headers["x-app-guid"], "time_create" to store.now(),
                "payload" to body.entrySet().associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() },
            ).also { reports.add(it) }
        return mapOf("guid" to kept["guid"])
    }
}
