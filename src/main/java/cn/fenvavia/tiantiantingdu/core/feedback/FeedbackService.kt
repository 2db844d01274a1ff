/*
 * Collects feedback reports built by FeedbackLogger and posts them as JSON to a remote report
 * service. A periodic heartbeat also asks the server for snapshot tasks to answer. The lifecycle
 * calls start, onEnterForeground and onEnterBackground start or stop the heartbeat loop and
 * trigger a pass over pending reports. Each upload picks its endpoint from the report source and
 * the login state, flattens the report into a payload map, and succeeds only when the response
 * carries code 0. Two volatile flags, checked and set under the object's monitor, keep pending
 * uploads and task polls from running twice at once.
 */
package cn.fenvavia.tiantiantingdu.core.feedback

import android.content.Context
import android.content.SharedPreferences
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.data.SessionManager
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object FeedbackService {
    private const val PREFS = "ttd_feedback"
    private const val KEY_DEVICE_ID = "feedback_device_id"
    /**
     * The loop polls first and then waits this long, so a fresh start polls at once.
     */
    private const val HEARTBEAT_INTERVAL_MS = 60_000L

    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, such as the heartbeat
     * loop, and the IO dispatcher suits the blocking OkHttp calls made inside.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs: SharedPreferences by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    @Volatile private var heartbeatJob: Job? = null
    @Volatile private var uploading = false
    @Volatile private var polling = false

    // Stable per-install identifier, generated on first use.
    val deviceId: String
        get() {
            // An empty stored value counts as missing and is replaced by a fresh UUID.
            prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotEmpty() }?.let { return it }
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            return generated
        }

    fun start() {
        scope.launch { uploadPending() }
        // startHeartbeat cancels any running loop first, so repeated calls leave a single loop.
        startHeartbeat()
    }

    fun onEnterForeground() {
        startHeartbeat()
        scope.launch {
            uploadPending()
            // This runs after uploadPending in the same coroutine, so queued reports go out before
            // task snapshots are requested. If the new heartbeat loop is already polling, the
            // polling flag makes this call return at once.
            pollTasks()
        }
    }

    fun onEnterBackground() {
        // The loop stops so no polls run in the background, but pending reports are still flushed.
        stopHeartbeat()
        scope.launch { uploadPending() }
    }

    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatJob = scope.launch {
            while (isActive) {
                pollTasks()
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun stopHeartbeat() {
        // Cancellation is cooperative, so a network call already in flight finishes before the
        // loop sees it.
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    suspend fun submitUserFeedback(feedbackType: String, content: String): Boolean {
        FeedbackLogger.addBreadcrumb("action", "submit_feedback:$feedbackType")
        val report = FeedbackLogger.buildUserFeedbackReport(feedbackType, content)
        // upload runs its network call synchronously on the caller's dispatcher.
        val uploaded = upload(report)
        if (uploaded) FeedbackLogger.removePending(report.id)
        // Other queued reports are flushed in the background without delaying the returned result.
        scope.launch { uploadPending() }
        return uploaded
    }

    suspend fun uploadPending() {
        // The check and the set happen under one lock, so only one of two concurrent callers
        // proceeds and the other returns instead of waiting.
        synchronized(this) {
            if (uploading) return
            uploading = true
        }
        try {
            val reports = FeedbackLogger.pendingReports()
            for (report in reports) {
                // A failed report stays pending for a later pass, and the loop goes on with the
                // rest.
                if (upload(report)) {
                    FeedbackLogger.removePending(report.id)
                }
            }
        } finally {
            // The flag is cleared even if reading or uploading throws; otherwise every later pass
            // would return at once.
            uploading = false
        }
    }

    // Asks the server for pending snapshot tasks and uploads one report per task.
    suspend fun pollTasks() {
        // Both the heartbeat and task uploads use the authenticated endpoints, so nothing is
        // polled while logged out.
        if (!SessionManager.isLoggedIn.value) return
        // A poll already in progress makes later calls return at once.
        synchronized(this) {
            if (polling) return
            polling = true
        }
        try {
            val guids = heartbeat() ?: return
            for (guid in guids) {
                upload(FeedbackLogger.buildTaskSnapshotReport(guid))
            }
        } finally {
            polling = false
        }
    }

    // Returns the task guids from the heartbeat response, or null on any failure.
    private fun heartbeat(): List<String>? {
        val raw = postJson("/app_report/heartbeat", "{}", authed = true) ?: return null
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(raw, Map::class.java) as Map<String, Any?>
            // Gson turns JSON numbers into Double for an untyped Map, so code 0 arrives as 0.0. A
            // missing or non-numeric code counts as failure.
            val code = (map["code"] as? Double)?.toInt() ?: return null
            if (code != 0) return null
            @Suppress("UNCHECKED_CAST")
            val data = map["data"] as? Map<String, Any?>
            @Suppress("UNCHECKED_CAST")
            val tasks = data?.get("tasks") as? List<Map<String, Any?>> ?: emptyList()
            tasks.mapNotNull { it["guid"] as? String }
        }.getOrNull()
    }

    private fun upload(report: FeedbackReport): Boolean {
        val loggedIn = SessionManager.isLoggedIn.value
        // pull_task reports need a login and go to uploadByTask; other reports use submit when
        // logged in and submitAnonymous otherwise. The token is only attached when logged in.
        val path = when {
            report.source == "pull_task" -> {
                if (!loggedIn) return false
                "/app_report/uploadByTask"
            }
            loggedIn -> "/app_report/submit"
            else -> "/app_report/submitAnonymous"
        }
        val payload = buildPayload(report)
        val raw = postJson(path, gson.toJson(payload), authed = loggedIn) ?: return false
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(raw, Map::class.java) as Map<String, Any?>
            val code = (map["code"] as? Double)?.toInt() ?: return false
            code == 0
        }.getOrDefault(false)
    }

    private fun buildPayload(report: FeedbackReport): Map<String, Any> {
        val device = report.device
        // brand and sdkInt are put first, so same-named keys in report.extra overwrite them.
        val extraRaw = HashMap<String, Any>()
        extraRaw["brand"] = device.brand
        extraRaw["sdkInt"] = device.sdkInt
        report.extra?.let { extraRaw.putAll(it) }

        val payload = HashMap<String, Any>()
        payload["client_id"] = report.id
        payload["source"] = report.source
        payload["sub_type"] = report.subType
        payload["platform"] = "android"
        payload["fk_app__guid"] = "YOUR_APP_GUID"
        payload["device_id"] = deviceId
        payload["device_model"] = device.modelCode
        payload["device_manufacturer"] = device.manufacturer
        payload["system_name"] = device.systemName
        payload["system_version"] = device.systemVersion
        payload["app_version"] = device.appVersion
        payload["build_version"] = device.buildVersion
        payload["is_pad"] = device.isPad
        payload["orientation"] = device.orientation
        payload["network_type"] = device.networkType
        payload["locale"] = device.locale
        // These three fields are encoded as JSON strings, so the payload carries them as strings
        // rather than nested objects.
        payload["breadcrumbs"] = gson.toJson(report.breadcrumbs)
        payload["api_errors"] = gson.toJson(report.apiErrors)
        payload["extra"] = gson.toJson(extraRaw)
        // Optional fields are added only when non-null, so the server sees absent keys rather than
        // nulls.
        report.crashType?.let { payload["crash_type"] = it }
        report.crashStack?.let { payload["crash_stack"] = it }
        report.feedbackType?.let { payload["feedback_type"] = it }
        report.userContent?.let { payload["user_content"] = it }
        report.taskId?.let { payload["task_guid"] = it }
        return payload
    }

    // Posts JSON and returns the body of a 2xx response, or null on error.
    private fun postJson(path: String, json: String, authed: Boolean): String? = runCatching {
        val builder = Request.Builder()
            .url("https://feedback.example/api$path")
            .header("Accept", "application/json")
            .header("X-App-Guid", "YOUR_APP_GUID")
            .header("X-Client-Platform", "android")
            .post(json.toRequestBody(jsonMedia))
        if (authed) {
            val token = SessionManager.currentToken()
            // An authed call with an empty token is sent without an Authorization header.
            if (token.isNotEmpty()) {
                builder.header("Authorization", "Bearer $token")
            }
        }
        // use closes the response. A non-2xx status and a thrown exception both give null, so
        // callers cannot tell network failures from HTTP errors.
        client.newCall(builder.build()).execute().use { response ->
            if (response.code !in 200..299) null else response.body?.string()
        }
    }.getOrNull()
}
