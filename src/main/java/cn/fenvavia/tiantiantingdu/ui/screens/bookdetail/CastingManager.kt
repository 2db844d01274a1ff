/*
 * Runs DLNA casting as a singleton on a main-thread scope: search merges devices from two engines
 * into a StateFlow, and startCasting, recastCurrent and stopCasting each take a fresh token from
 * castOperations before launching work, so results from superseded requests can be ignored.
 * Playback control and engine startup are forwarded to same-named package-level functions. While
 * casting, a monitor job feeds the remote position and duration into applyRemainingThresholds,
 * which fires onPreload once and onVideoEnded once per cast. Ending the session goes through
 * resetCastingState, which stops the monitor and clears engine, URL and progress; handleDisconnect
 * and stopCasting also report back through onCastingStopped so the page can resume locally.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * DLNA 投屏管理：发现设备、按引擎顺序投屏（mmupnp 优先，失败换 UPnPCast）、远端播放控制与进度监视。
 *
 * 状态以 StateFlow 给播放页；协程跑在主线程作用域里（引擎自己切到 IO），回调都在主线程调用。
 * 每个投屏/停止请求从 [castOperations] 取令牌，被更新请求取代的旧请求不再改动状态。
 */
object CastingManager {
    private const val TAG = "TTTD-Casting"
    private const val SEARCH_TIMEOUT_MS = 8_000L
    /** 远端剩余不足该秒数时预加载下一章（每次投屏一回）。 */
    private const val PRELOAD_REMAINING_SEC = 15
    /** 远端剩余不足该秒数即判定播完。 */
    private const val END_REMAINING_SEC = 1

    data class DlnaDevice(
        val id: String,
        val name: String,
        val address: String,
        val isTV: Boolean,
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * launches started on the main thread without a dispatch hop.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Short connect and read timeouts keep probes such as probeVideoExists from stalling for long.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    internal val mmupnp = MmupnpEngine()
    internal val upnpCast = UpnpCastEngine()
    /** 投屏时依次尝试的引擎（已发现该设备的排前）。 */
    internal val engines: List<CastingEngine> = listOf(mmupnp, upnpCast)
    /**
     * Guards engine startup together with enginesStarted.
     */
    internal val engineLock = Mutex()
    @Volatile internal var enginesStarted = false

    /**
     * begin() issues a new token and invalidate() voids the current one; every state-changing path
     * checks isCurrent(token) first.
     */
    internal val castOperations = CastingOperationCoordinator()
    @Volatile internal var activeEngine: CastingEngine? = null
    @Volatile internal var currentDevice: DlnaDevice? = null
    /**
     * Last URL sent to the TV; recastCurrent compares against it to skip re-casting the same
     * media.
     */
    @Volatile internal var currentCastUrl: String? = null

    internal val _devices = MutableStateFlow<List<DlnaDevice>>(emptyList())
    val devices: StateFlow<List<DlnaDevice>> = _devices.asStateFlow()
    internal val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
    internal val _searchInfo = MutableStateFlow("")
    val searchInfo: StateFlow<String> = _searchInfo.asStateFlow()
    internal val _isCasting = MutableStateFlow(false)
    val isCasting: StateFlow<Boolean> = _isCasting.asStateFlow()
    internal val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()
    internal val _castError = MutableStateFlow<String?>(null)
    val castError: StateFlow<String?> = _castError.asStateFlow()
    internal val _currentDeviceName = MutableStateFlow<String?>(null)
    val currentDeviceName: StateFlow<String?> = _currentDeviceName.asStateFlow()
    internal val _remoteTimeSec = MutableStateFlow(0)
    val remoteTimeSec: StateFlow<Int> = _remoteTimeSec.asStateFlow()
    internal val _remoteDurationSec = MutableStateFlow(0)
    val remoteDurationSec: StateFlow<Int> = _remoteDurationSec.asStateFlow()

    /** 远端播完时调用（连播下一章）。 */
    var onVideoEnded: (() -> Unit)? = null
    /** 远端临近结尾时调用一次（预加载下一章）。 */
    var onPreload: (() -> Unit)? = null
    /** 投屏停止或电视断开后调用（提示语，远端位置秒），页面据此回到手机播放。 */
    var onCastingStopped: ((message: String, positionSec: Int) -> Unit)? = null

    /**
     * Reset per cast by resetPlaybackFlags so each cast can emit end and preload again.
     */
    @Volatile internal var hasEmittedEnd = false
    @Volatile private var hasEmittedPreload = false
    private var monitorJob: Job? = null
    private var searchJob: Job? = null

    /** 搜索设备 [timeoutMs]：mmupnp 反复发现，UPnPCast 同时搜一轮；结果并入 [devices]。 */
    fun search(timeoutMs: Long = SEARCH_TIMEOUT_MS) {
        // A search already in progress is left running rather than restarted.
        if (_isSearching.value) return
        _isSearching.value = true
        // UPnPCast discovery runs as a child coroutine beside searchLoop, so cancelling searchJob
        // stops both.
        searchJob = scope.launch {
            launch { upnpCast.discoverBlocking(timeoutMs) }
            searchLoop(timeoutMs)
        }
    }

    /** 投屏到 [device]；结果经 [onResult] 回调（见 [StartCastingCoroutine]）。 */
    fun startCasting(
        device: DlnaDevice,
        mediaUrl: String,
        title: String,
        onResult: (isSuccess: Boolean, errorMsg: String?, isSmartSwitch: Boolean) -> Unit = { _, _, _ -> },
    ) {
        // Taking the token first makes any earlier start or stop request stale before the new one
        // launches.
        val token = castOperations.begin()
        _castError.value = null
        _isConnecting.value = true
        scope.launch { StartCastingCoroutine(token, device, mediaUrl, title, onResult)(this) }
    }

    /**
     * 投屏中换了媒体（切章、切课）：把新地址投到当前设备。
     * 未在投屏时返回 false；已在投这个地址时不重投，直接回调成功。
     */
    fun recastCurrent(
        url: String,
        title: String,
        onResult: ((isSuccess: Boolean, errorMsg: String?, isSmartSwitch: Boolean) -> Unit)? = null,
    ): Boolean {
        val device = currentDevice
        // Returns false when not casting, when no device is held, or for an empty URL, without
        // starting anything.
        if (!_isCasting.value || device == null || url.isEmpty()) return false
        if (url == currentCastUrl) {
            // Same URL: reports success with isSmartSwitch true and sends nothing to the TV.
            onResult?.invoke(true, null, true)
            return true
        }
        startCasting(device, url, title, onResult ?: { _, _, _ -> })
        return true
    }

    /** 停止投屏；[resumeLocalPlayback] 时停止成功后经 [onCastingStopped] 回手机从 [resumePositionSec] 续播。 */
    fun stopCasting(resumeLocalPlayback: Boolean, resumePositionSec: Int = _remoteTimeSec.value) {
        val token = castOperations.begin()
        stopMonitor()
        val engine = activeEngine
        if (engine == null) {
            // Nothing remote to stop: only a pending connection is dropped.
            resetCastingState(true)
            return
        }
        val deviceName = _currentDeviceName.value.orEmpty()
        scope.launch { stopCastingRequest(token, resumeLocalPlayback, resumePositionSec, engine, deviceName) }
    }

    fun play() {
        // Fully qualified so the call reaches the package-level function; an unqualified play()
        // inside the object would call this member again. The same holds for pause, seekTo and the
        // calls below.
        scope.launch { cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.play() }
    }

    fun pause() {
        scope.launch { cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.pause() }
    }

    fun seekTo(positionSec: Int) {
        scope.launch { cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.seekTo(positionSec) }
    }

    /** 整个连播在电视上播完：结束投屏会话，电视已停，不再下发指令。 */
    fun completeRemotePlayback() {
        // Voiding the token stops in-flight requests and the monitor from changing state; no stop
        // command is sent because the TV has already finished.
        castOperations.invalidate()
        resetCastingState(true)
    }

    /** 放弃投屏连播、回手机播放：结束会话并让电视停下。 */
    fun abandonContinuationForLocalPlayback() {
        castOperations.invalidate()
        // The engine is captured before the reset clears activeEngine, so the stop can still be
        // sent to it.
        val engine = activeEngine
        resetCastingState(true)
        if (engine != null) scope.launch { runCatching { stopEngine(engine) } }
    }

    /** 视频地址是否可达（HEAD），在 IO 线程探测。 */
    suspend fun probeVideoExists(url: String): Boolean =
        withContext(Dispatchers.IO) { cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.probeVideoExists(url) }

    /** 上报一次远端控制指令失败。 */
    fun reportControlFailure(stage: String, engineName: String, extra: Map<String, String> = emptyMap()) {
        FeedbackLogger.logCastError(
            stage,
            "电视未响应控制指令",
            extra + mapOf("engine" to engineName, "deviceName" to _currentDeviceName.value.orEmpty()),
        )
    }

    /** 选设备面板关闭时释放引擎；投屏中（或连接中）引擎还要用来控制，保留。 */
    fun releaseMulticastLock() {
        searchJob?.cancel()
        searchJob = null
        _isSearching.value = false
        // Engines are kept while casting or connecting, since control commands still go through
        // them.
        if (_isCasting.value || _isConnecting.value) return
        scope.launch { cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.releaseMulticastLock() }
    }

    internal suspend fun ensureEnginesStarted() = cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ensureEnginesStarted()

    /** 按地址去重并入设备列表。 */
    internal fun mergeDevice(device: DlnaDevice) {
        // Deduplicates by address, so a device found by both engines appears once and the first
        // entry wins.
        _devices.update { list -> if (list.any { it.address == device.address }) list else list + device }
    }

    internal suspend fun tryCastWithEngine(engine: CastingEngine, device: DlnaDevice, url: String, title: String): Boolean =
        try {
            engine.cast(device.address, device.name, url, title)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so cancelling the request still stops the coroutine.
            throw e
        } catch (t: Throwable) {
            // Any other error is logged and turned into false, so the caller can fall through to
            // the next engine.
            Log.e(TAG, "${engine.name} 投屏异常", t)
            false
        }

    /** 投屏成功后看住引擎：稍后给电视一次唤醒。 */
    internal suspend fun watchEngine(requestToken: Long, engine: CastingEngine) {
        wakeEngineIfCurrent(requestToken, engine)
    }

    /** 停掉当前引擎上的投屏；没有引擎时视为已停。 */
    internal suspend fun awaitStopped(): Boolean = stopActiveEngine()

    /**
     * clearDevice false keeps the current device and its name while the remote session state is
     * cleared.
     */
    internal fun resetCastingState(clearDevice: Boolean) {
        stopMonitor()
        activeEngine = null
        currentCastUrl = null
        _isCasting.value = false
        _isConnecting.value = false
        _remoteTimeSec.value = 0
        _remoteDurationSec.value = 0
        if (clearDevice) {
            currentDevice = null
            _currentDeviceName.value = null
        }
    }

    internal fun resetPlaybackFlags() {
        hasEmittedEnd = false
        hasEmittedPreload = false
        _remoteTimeSec.value = 0
        _remoteDurationSec.value = 0
    }

    internal fun startMonitor(requestToken: Long) {
        monitorJob?.cancel()
        monitorJob = scope.launch { monitorLoop(requestToken) }
    }

    internal fun stopMonitor() {
        monitorJob?.cancel()
        monitorJob = null
    }

    /** 按远端剩余时长：临近结尾预加载一次，到结尾判定播完。 */
    internal fun applyRemainingThresholds(pos: Int, dur: Int, requestToken: Long) {
        // A zero or unknown duration, or a stale token, skips both checks.
        if (dur <= 0 || !castOperations.isCurrent(requestToken)) return
        // Example: duration 600 and position 586 leave 14 seconds, which fires preload once;
        // position 599 leaves 1, which emits the end.
        val remaining = dur - pos
        if (!hasEmittedPreload && remaining <= PRELOAD_REMAINING_SEC) {
            hasEmittedPreload = true
            onPreload?.invoke()
        }
        if (remaining <= END_REMAINING_SEC) emitPlaybackEnd(requestToken)
    }

    /** 远端播完：每次投屏只通知一次。 */
    internal fun emitPlaybackEnd(requestToken: Long) {
        // Guards against repeated monitor ticks near the end, which would otherwise chain several
        // next-chapter calls.
        if (hasEmittedEnd || !castOperations.isCurrent(requestToken)) return
        hasEmittedEnd = true
        onVideoEnded?.invoke()
    }

    /** 电视无响应（心跳超时）：结束会话，报告断开，回手机从远端最后位置续播。 */
    internal fun handleDisconnect(requestToken: Long) {
        if (!castOperations.isCurrent(requestToken)) return
        castOperations.invalidate()
        // Position and device name are read before resetCastingState zeroes progress and clears
        // the device.
        val positionSec = _remoteTimeSec.value
        val deviceName = _currentDeviceName.value.orEmpty()
        resetCastingState(true)
        _castError.value = "电视已断开连接\n设备：$deviceName"
        onCastingStopped?.invoke("电视已断开，已切回手机播放", positionSec)
    }
}
