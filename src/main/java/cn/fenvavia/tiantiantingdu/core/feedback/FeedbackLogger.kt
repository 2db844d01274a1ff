/*
 * Keeps a local, on-disk feedback log once the user has accepted the current privacy policy:
 * recent actions (breadcrumbs), API errors, and crash or abnormal-exit reports. Breadcrumbs and
 * API errors are held in two bounded in-memory queues guarded by one lock. Every change to a queue
 * rewrites its whole JSON file, so the next launch can reload it. bootstrap() must run first: it
 * reloads the queues, turns a leftover crash marker or running flag into an auto report, installs
 * the crash handler, and marks the session as running. Reports wait as one JSON file each in the
 * pending directory until removePending deletes them.
 */
package cn.fenvavia.tiantiantingdu.core.feedback

import android.os.Build

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

/**
 * 本地日志采集器：确保“日志永远在你控制范围内”。
 *
 * 采集内容：
 * - 崩溃日志（捕获 UncaughtException 并立即落盘）
 * - API / 网络请求错误（app 内统一手动上报入口）
 * - 播放卡顿 / 投屏错误（app 内统一手动上报入口）
 * - 设备信息
 * - 应用生命周期 / 最近操作轨迹（breadcrumb）
 */
object FeedbackLogger {
    /**
     * Queue caps. When an add pushes a queue past its cap, the oldest entries are dropped first.
     */
    private const val MAX_BREADCRUMBS = 200
    private const val MAX_API_ERRORS = 50

    private val gson = Gson()
    /**
     * The directory is created on first access. TianTianTingDuApp.instance must already be set by
     * then.
     */
    private val dir: File by lazy {
        File(TianTianTingDuApp.instance.filesDir, "feedback_logs").also { it.mkdirs() }
    }
    private val pendingDir: File by lazy {
        File(dir, "pending").also { it.mkdirs() }
    }
    private val breadcrumbFile: File by lazy { File(dir, "breadcrumbs.json") }
    private val apiErrorFile: File by lazy { File(dir, "api_errors.json") }
    private val crashMarkerFile: File by lazy { File(dir, "crash_marker.json") }
    /**
     * Only the file's existence matters. Its content is never read.
     */
    private val runningFlagFile: File by lazy { File(dir, "running.flag") } // 存在即表示“上次未正常退出”

    /**
     * Guards both deques and the order of writes to their JSON files.
     */
    private val lock = Any()
    private val breadcrumbs = ArrayDeque<FeedbackBreadcrumb>()
    private val apiErrors = ArrayDeque<FeedbackApiError>()
    @Volatile private var bootstrapped = false

    /**
     * 隐私合规：用户同意当前版本隐私政策后才采集。
     *
     * 未同意时：
     * - bootstrap() 不安装 UncaughtExceptionHandler（崩溃交由系统默认处理）
     * - 不写入本地 breadcrumb/api_error/running.flag
     * - addBreadcrumb / logApiError / logCastError / logPlaybackStall / buildAutoReport 直接返回
     */
    private fun isCollectionAllowed(): Boolean {
        // If the consent check throws, collection is treated as not allowed.
        return runCatching {
            PrivacyConsentStore.hasAcceptedCurrentVersion(TianTianTingDuApp.instance)
        }.getOrDefault(false)
    }

    fun bootstrap() {
        if (bootstrapped) return
        // 隐私合规：未授权时完全跳过（不加载旧文件、不安装 handler、不标记运行状态）
        if (!isCollectionAllowed()) return
        // The flag is set only after consent passes, so a call made before consent can still
        // bootstrap on a later call. Loading has to come before detection, so the auto report
        // carries the previous session's breadcrumbs and API errors.
        bootstrapped = true

        // 1) 加载上次残留的轨迹 / 错误
        loadPersisted()

        // 2) 检测上次是否未正常退出（通过 crashMarker / runningFlag 存在与否判断）
        detectPreviousCrash()

        // 3) 安装全局未捕获异常 handler，捕获 Java/Kotlin 级崩溃
        installCrashHandler()

        // 4) 标记本次会话为“运行中”。下次启动若 runningFlag 还在，说明上次没有经 onEnterBackground 退出 → 判定为异常退出
        markRunning(true)
        addBreadcrumb("lifecycle", "app_launch")
    }

    /**
     * Deleting the flag here means that if the process is killed while in the background, the next
     * launch does not report an abnormal exit.
     */
    fun onEnterBackground() {
        markRunning(false)
        addBreadcrumb("lifecycle", "enter_background")
    }
    fun onEnterForeground() {
        markRunning(true)
        addBreadcrumb("lifecycle", "enter_foreground")
    }

    /** 记录一条“用户最近做过什么”。用于崩溃时还原前因，建议在关键按钮上调用。 */
    fun addBreadcrumb(category: String, message: String) {
        if (!isCollectionAllowed()) return
        synchronized(lock) {
            breadcrumbs.addLast(FeedbackBreadcrumb(System.currentTimeMillis(), category, message))
            // Example: the 201st breadcrumb pushes the size to 201, so the single oldest entry is
            // removed.
            while (breadcrumbs.size > MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            // The full list is rewritten on every add. Doing this inside the lock keeps concurrent
            // writes to the file in the same order as the queue changes.
            persist(breadcrumbs.toList(), breadcrumbFile)
        }
    }

    fun logApiError(url: String, method: String, httpStatus: Int, bizCode: Int, durationMs: Int, message: String) {
        if (!isCollectionAllowed()) return
        synchronized(lock) {
            apiErrors.addLast(FeedbackApiError(System.currentTimeMillis(), url, method, httpStatus, bizCode, durationMs, message))
            while (apiErrors.size > MAX_API_ERRORS) apiErrors.removeFirst()
            persist(apiErrors.toList(), apiErrorFile)
        }
        // This runs outside the lock, because addBreadcrumb takes the lock itself. Example: "GET
        // /a -> http500/code-1".
        addBreadcrumb("api", "$method $url -> http$httpStatus/code$bizCode")
    }

    /**
     * 投屏 / 缓存专用上报。
     *
     * 用法：
     * ```
     * FeedbackLogger.logCastError("clear_cache", e.message.orEmpty())
     * FeedbackLogger.logCastError("play_cached", "容器无响应", mapOf("containerId" to id))
     * ```
     *
     * 这个方法**立即**构造 FeedbackReport（类型 auto_report/cast_error）并写入 pending，
     * **不**触发 UI 任何反馈。
     */
    fun logCastError(stage: String, message: String, extra: Map<String, String> = emptyMap()) {
        if (!isCollectionAllowed()) return
        addBreadcrumb("cast", "[$stage] $message")
        // The extra map is copied first, so the stage and message values overwrite any keys with
        // the same names in extra, and the caller's map is never modified.
        val ctx = HashMap<String, String>(extra).apply {
            put("stage", stage)
            put("message", message)
        }
        // buildAutoReport takes the same lock again. This is allowed because JVM monitors are
        // reentrant.
        synchronized(lock) {
            buildAutoReport(subType = "cast_error", crashType = "cast_error", crashStack = null, extra = ctx)
        }
    }

    /** 返回当前操作轨迹的只读副本，不会修改队列。 */
    fun snapshotBreadcrumbs(): List<FeedbackBreadcrumb> = synchronized(lock) { breadcrumbs.toList() }
    /**
     * Returns a copy, so later adds do not change a list already handed to a report.
     */
    fun snapshotApiErrors(): List<FeedbackApiError> = synchronized(lock) { apiErrors.toList() }

    /**
     * 记录一次播放卡顿异常
     */
    fun logPlaybackStall(message: String, extra: Map<String, String> = emptyMap()) {
        if (!isCollectionAllowed()) return
        addBreadcrumb("playback", "[stall] $message")
        val ctx = HashMap<String, String>(extra).apply {
            put("message", message)
        }
        synchronized(lock) {
            buildAutoReport(subType = "playback_stall", crashType = "playback_stall", crashStack = null, extra = ctx)
        }
    }

    /** 把当前状态打包成“用户主动反馈”。 */
    fun buildUserFeedbackReport(feedbackType: String, content: String): FeedbackReport {
        val report = FeedbackReport(
            id = UUID.randomUUID().toString(),
            source = "user_feedback",
            subType = "user_feedback",
            createdAt = System.currentTimeMillis(),
            device = FeedbackDeviceInfo.current(),
            breadcrumbs = snapshotBreadcrumbs(),
            apiErrors = snapshotApiErrors(),
            userContent = content,
            feedbackType = feedbackType
        )
        // User feedback is written to pending right away, and the report is also returned to the
        // caller.
        enqueue(report)
        return report
    }

    /** 拉取远程任务快照（用于收集远程设备运行快照）。 */
    fun buildTaskSnapshotReport(taskId: String): FeedbackReport {
        val report = FeedbackReport(
            id = UUID.randomUUID().toString(),
            source = "pull_task",
            subType = "task_snapshot",
            createdAt = System.currentTimeMillis(),
            device = FeedbackDeviceInfo.current(),
            breadcrumbs = snapshotBreadcrumbs(),
            apiErrors = snapshotApiErrors(),
            taskId = taskId
        )
        // Unlike user feedback, this report is not enqueued. The caller decides what to do with
        // it.
        return report
    }

    /** 待上报的日志写入本地 pending 目录，直到 removePending 才移除，避免丢数据。 */
    fun enqueue(report: FeedbackReport) {
        runCatching {
            // The file name is the report id. removePending relies on this same naming.
            val file = File(pendingDir, "${report.id}.json")
            // A failed write is swallowed, and the report is not persisted.
            file.writeText(gson.toJson(report))
        }
    }

    fun pendingReports(): List<FeedbackReport> {
        // listFiles returns null when the directory cannot be listed. Files that fail to parse are
        // skipped but left on disk.
        val files = pendingDir.listFiles() ?: return emptyList()
        return files.mapNotNull { f ->
            runCatching { gson.fromJson(f.readText(), FeedbackReport::class.java) }.getOrNull()
        }
    }

    fun removePending(id: String) {
        runCatching { File(pendingDir, "$id.json").delete() }
    }

    // ---- 私有实现 ----

    private fun installCrashHandler() {
        // The existing handler is saved so the system's normal crash handling still runs after the
        // marker is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val msgText = throwable.message
                val marker = mapOf(
                    "type" to throwable.javaClass.name,
                    "reason" to (msgText ?: ""),
                    "stack" to sw.toString(),
                    "thread" to thread.name,
                    "time" to System.currentTimeMillis(),
                    "breadcrumbs" to synchronized(lock) { breadcrumbs.toList() }
                )
                // The marker is written synchronously, because the process is about to die.
                crashMarkerFile.writeText(gson.toJson(marker))
            }
            // This runs even if writing the marker failed.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun detectPreviousCrash() {
        runCatching {
            // A crash marker takes priority over the running flag. After a crash both usually
            // exist, because the flag is never deleted by a crash. Neither branch deletes the
            // flag; the markRunning(true) call that follows simply rewrites it.
            if (crashMarkerFile.exists()) {
                val map: Map<String, Any> = gson.fromJson<Map<String, Any>>(
                    crashMarkerFile.readText(),
                    object : TypeToken<Map<String, Any>>() {}.type
                ) ?: emptyMap()
                val type = (map["type"] as? String) ?: "crash"
                val reason = (map["reason"] as? String) ?: ""
                val stack = map["stack"] as? String
                // Example: reason "boom" with no stack gives "boom\n".
                val msg = "$reason\n${stack ?: ""}"
                // The report is built before the breadcrumbs are cleared, so it includes the trail
                // that was just loaded.
                buildAutoReport(subType = "crash", crashType = type, crashStack = msg)
                crashMarkerFile.delete()
                clearBreadcrumbsAfterReport()
            } else if (runningFlagFile.exists()) {
                // runningFlag 不是崩溃堆栈本身，但能从 ApplicationExitInfo 里查“上次退出原因”。
                val exitInfo = queryLastExitReason()
                // Example: an ANR exit gives crashType "abnormal_exit:ANR(无响应)", while subType
                // stays "abnormal_exit". If no exit info is available, both are "abnormal_exit".
                val subType = exitInfo?.first ?: "abnormal_exit"
                buildAutoReport(
                    subType = "abnormal_exit",
                    crashType = subType,
                    crashStack = exitInfo?.second
                )
                // 上报一次后立刻清空轨迹，避免同一次异常反复上报。
                clearBreadcrumbsAfterReport()
            }
        }
    }

    /** 上报一次异常后立刻清空面包屑，避免下次启动又反复上报同一批旧异常。 */
    private fun clearBreadcrumbsAfterReport() {
        synchronized(lock) {
            breadcrumbs.clear()
            persist(breadcrumbs.toList(), breadcrumbFile)
        }
    }

    /**
     * 调用 Android R+ 的 ActivityManager.getHistoricalProcessExitReasons，把“进程为什么上次退出了”说清楚。
     * 返回 Pair(reasonSubTag, humanReadable)。
     * Android 10 及以下返回 null（保留原 abnormal_exit 走法）。
     */
    private fun queryLastExitReason(): Pair<String, String>? {
        // ApplicationExitInfo exists only from API 30 (R) onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            val am = TianTianTingDuApp.instance.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // A null package means this app's own package, pid 0 means any process, and at most 5
            // records are returned, most recent first.
            val list = am.getHistoricalProcessExitReasons(null, 0, 5)
            // Because runCatching is inline, this return exits queryLastExitReason itself with
            // null when there is no record.
            val last = list.firstOrNull() ?: return null
            val reason = when (last.reason) {
                android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF(自行退出)"
                android.app.ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED(信号 status=${last.status})"
                android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY(系统内存不足)"
                android.app.ApplicationExitInfo.REASON_CRASH -> "CRASH(JVM崩溃)"
                android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE(原生崩溃)"
                android.app.ApplicationExitInfo.REASON_ANR -> "ANR(无响应)"
                android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED(用户主动退出/划掉)"
                android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED(用户停止)"
                android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED(依赖进程死亡)"
                android.app.ApplicationExitInfo.REASON_OTHER -> "OTHER(其它)"
                else -> "REASON_${last.reason}"
            }
            // 这几类才是真正“异常退出”候选，其余（如 USER_REQUESTED）通常是用户主动或系统回收，降低误报率。
            val isAbnormal = setOf(
                android.app.ApplicationExitInfo.REASON_CRASH,
                android.app.ApplicationExitInfo.REASON_CRASH_NATIVE,
                android.app.ApplicationExitInfo.REASON_ANR,
                android.app.ApplicationExitInfo.REASON_SIGNALED
            )
            // For example, LOW_MEMORY and USER_REQUESTED are recorded as likelyBug=否. A report is
            // still built for them; only the text changes.
            val isLikelyBug = (last.reason in isAbnormal)
            val composed = buildString {
                append("exitReason=").append(reason).append("\n")
                append("likelyBug=").append(if (isLikelyBug) "是(真异常)" else "否(用户主动/系统回收)").append("\n")
                append("description=").append(last.description.orEmpty()).append("\n")
                append("importance=").append(last.importance).append("\n")
                append("timestamp=").append(last.timestamp)
            }
            "abnormal_exit:$reason" to composed
        }.getOrNull()
    }

    private fun buildAutoReport(
        subType: String,
        crashType: String?,
        crashStack: String?,
        extra: Map<String, String>? = null
    ) {
        // This is checked again here because detectPreviousCrash calls buildAutoReport directly,
        // without its own consent check.
        if (!isCollectionAllowed()) return
        val report = FeedbackReport(
            id = UUID.randomUUID().toString(),
            source = "auto_report",
            subType = subType,
            createdAt = System.currentTimeMillis(),
            device = FeedbackDeviceInfo.current(),
            crashType = crashType,
            crashStack = crashStack,
            breadcrumbs = synchronized(lock) { breadcrumbs.toList() },
            apiErrors = synchronized(lock) { apiErrors.toList() },
            extra = extra
        )
        enqueue(report)
    }

    private fun markRunning(running: Boolean) {
        if (!isCollectionAllowed()) return
        runCatching {
            if (running) runningFlagFile.writeText("1") else runningFlagFile.delete()
        }
    }

    private fun <T> persist(value: T, file: File) {
        runCatching { file.writeText(gson.toJson(value)) }
    }

    private fun loadPersisted() {
        runCatching {
            if (breadcrumbFile.exists()) {
                // Gson returns null for an empty file, which is treated as an empty list. The
                // loaded list is not trimmed to the cap until the next add.
                val loaded = gson.fromJson<List<FeedbackBreadcrumb>>(
                    breadcrumbFile.readText(),
                    object : TypeToken<List<FeedbackBreadcrumb>>() {}.type
                ) ?: emptyList()
                breadcrumbs.clear()
                breadcrumbs.addAll(loaded)
            }
            if (apiErrorFile.exists()) {
                val loaded = gson.fromJson<List<FeedbackApiError>>(
                    apiErrorFile.readText(),
                    object : TypeToken<List<FeedbackApiError>>() {}.type
                ) ?: emptyList()
                apiErrors.clear()
                apiErrors.addAll(loaded)
            }
        }
    }
}
