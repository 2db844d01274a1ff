/*
 * Runs one cast request against the shared state in CastingManager. It starts the engines and, if
 * a cast is already active, stops it first. It then tries each engine in priority order until one
 * accepts the device. On success it records the new cast and starts monitoring it; on failure it
 * builds a diagnostic message, publishes it and reports it. All of this runs inside
 * castOperations.runIfCurrent, and isCurrent is checked again after each suspending step, so a
 * newer request token makes this one return early without calling onResult.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackNetworkMonitor
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.DlnaDevice
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager._castError
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager._currentDeviceName
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager._isCasting
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager._isConnecting
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.activeEngine
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.awaitStopped
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.castOperations
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.currentCastUrl
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.currentDevice
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.engines
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.ensureEnginesStarted
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.resetCastingState
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.resetPlaybackFlags
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.startMonitor
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.stopMonitor
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.tryCastWithEngine
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.watchEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "TTTD-Casting"

/**
 * 公共投屏入口：智能切换 + 多级降级。
 *
 * 流程：
 * 1. 若当前正在投屏 → 先停止监控并停止旧投屏（最多等待 3 秒），再等待 300ms
 * 2. 按优先级依次尝试各引擎
 * 3. 任一成功 → 进入监控；全部失败 → 统一汇总真实错误原因
 *
 * onResult(isSuccess, errorMsg, isSmartSwitch)
 * - isSuccess=true：投屏成功
 * - isSuccess=false：所有引擎均失败
 * - isSmartSwitch：成功时恒为 true；失败时表示旧投屏是否已停止（原本未投屏时也为 true）
 *
 * mediaUrl : 视频媒体 URL
 * title    : 投屏标题
 */
internal class StartCastingCoroutine(
        private val requestToken: Long,
        private val device: DlnaDevice,
        private val mediaUrl: String,
        private val title: String,
        private val onResult: (isSuccess: Boolean, errorMsg: String?, isSmartSwitch: Boolean) -> Unit
    ) {
    suspend operator fun invoke(scope: CoroutineScope) {
    castOperations.runIfCurrent(requestToken) {
    ensureEnginesStarted()
    // Engine startup may suspend, so the token is checked again before any shared state is
    // touched.
    if (!castOperations.isCurrent(requestToken)) return@runIfCurrent

    // Either signal counts as an existing cast, because the flag and the engine reference can
    // disagree.
    val isSwitching = _isCasting.value || activeEngine != null
    var stopped = true
    if (isSwitching) {
        stopMonitor()
        // This is true only when awaitStopped returns true within 3000 ms. A timeout gives null
        // and then false, and a thrown exception also gives false.
        stopped = runCatching { withTimeoutOrNull(3000) { awaitStopped() } ?: false }.getOrDefault(false)
        delay(300)
        if (!castOperations.isCurrent(requestToken)) return@runIfCurrent
    }

    // Gets one line per failed engine. The same text goes into the user message and into the
    // feedback attempt log.
    val log = StringBuilder()
    // Engines that already discovered this device come first. The stable sort keeps the configured
    // order within each group.
    val sortedByPriority = engines.sortedWith(DeviceMatchComparator(device))

    var ok = false
    var successEngine: CastingEngine? = null

    for (engine in sortedByPriority) {
        Log.i(TAG, "尝试引擎【${engine.name}】投屏 → ${device.name}(${device.address})")
        if (tryCastWithEngine(engine, device, mediaUrl, title)) {
            // The cast succeeded, but a newer request has taken over. Pending work on this engine
            // is cancelled, with at most 3000 ms allowed for it, and no shared state is changed.
            if (!castOperations.isCurrent(requestToken)) {
                runCatching { withTimeoutOrNull(3000) { engine.cancelPending() } }
                return@runIfCurrent
            }
            ok = true
            successEngine = engine
            Log.i(TAG, "引擎【${engine.name}】投屏成功")
            break
        } else {
            if (!castOperations.isCurrent(requestToken)) return@runIfCurrent
            val err = engine.lastError ?: "未知失败"
            log.append("· ${engine.name}：$err\n")
            Log.w(TAG, "引擎【${engine.name}】失败：$err，尝试下一级")
        }
    }

    if (!castOperations.isCurrent(requestToken)) return@runIfCurrent
    // Cleared on both the success path and the failure path.
    _isConnecting.value = false

    if (ok && successEngine != null) {
        // The cast state is written before the monitor and the watcher start, so both of them see
        // the new engine and device.
        activeEngine = successEngine
        currentDevice = device
        currentCastUrl = mediaUrl
        _currentDeviceName.value = device.name
        _isCasting.value = true
        resetPlaybackFlags()
        startMonitor(requestToken)
        // 在后台监听已连接的引擎
        CastingManager.scope.launch {
            watchEngine(requestToken, successEngine)
        }
        onResult(true, null, true)
        return@runIfCurrent
    }

    // 全部失败 → 汇总错误原因（含视频格式）
    if (stopped) {
        resetCastingState(true)
    } else {
        _isConnecting.value = false
        _isCasting.value = activeEngine != null
    }

    // 提取视频格式，判断视频源是否在局域网
    val fmt = Regex("""\.([a-zA-Z0-9]{2,5})(?:[?#]|${'$'})""")
        .find(mediaUrl)?.groupValues?.getOrNull(1)?.lowercase() ?: "未知"
    val isLanUrl = mediaUrl.contains(Regex("""://(192\.168\.|10\.|172\.(1[6-9]|2[0-9]|3[01])\.)"""))
    val sourceTag = if (isLanUrl) "局域网" else "公网CDN（电视需能上网）"
    val nowStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    // An empty device address is shown with the unknown label.
    val devIp = device.address.ifEmpty { "未知" }

    val msg = buildString {
        append("投屏被电视拒绝\n")
        append("设备：${device.name}\n")
        append("IP：$devIp\n")
        append("视频格式：$fmt\n")
        append("视频源：$sourceTag\n")
        append("地址：$mediaUrl\n")
        append("时间：$nowStr\n")
        append("失败原因：\n")
        append(log)
        append("排查建议：①手机与电视是否同一 WiFi ②电视能否正常上网 ③该格式（$fmt）电视是否支持")
    }

    Log.e(TAG, "投屏失败：$msg")
    // The message is published to observers before the feedback report and the callback run.
    _castError.value = msg
    // 反馈：投屏失败时上报设备/格式/网络/错误数据
    FeedbackLogger.logCastError(
        "cast",
        "投屏被电视拒绝/全部引擎失败",
        mapOf(
            "deviceName" to device.name,
            "deviceIp" to devIp,
            "videoFormat" to fmt,
            "videoSource" to (if (isLanUrl) "lan" else "public_cdn"),
            "url" to mediaUrl,
            "attemptLog" to log.toString(),
            "networkType" to FeedbackNetworkMonitor.currentType(
                TianTianTingDuApp.instance
            ),
        )
    )
    // The third argument is stopped, so it is true when no previous cast existed or the old one
    // stopped in time.
    onResult(false, msg, stopped)
    }
    }
}
