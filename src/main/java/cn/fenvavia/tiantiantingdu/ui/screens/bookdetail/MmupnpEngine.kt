/*
 * Discovers DLNA media renderers through an mmupnp ControlPoint and drives playback on one of
 * them. A ControlPoint must exist before discovery or casting can work: startDiscovery calls start
 * itself when needed, and release tears it down so a later start builds a new one. Found renderers
 * reach the app as CastingManager.DlnaDevice values through onDeviceFound. cast then looks the
 * device up again by IP, and on success stores it in castedDevice, which control, seek,
 * getProgress and getTransportState act on; until then they return false or null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.mm2d.upnp.ControlPoint
import net.mm2d.upnp.ControlPointFactory
import net.mm2d.upnp.Device

/**
 * mmupnp 库实现的 DLNA 引擎：
 * - 用设备自身的 SetAVTransportURI + Play 投屏。
 */
class MmupnpEngine : CastingEngine {
    override val name = "mmupnp"
    private val TAG = "TTTD-Casting-mmupnp"
    private val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

    /**
     * Only cast writes this: it is cleared at the start of each call and filled with a readable
     * reason on every failure path, while control and seek only log their errors.
     */
    @Volatile private var _lastError: String? = null
    override val lastError: String? get() = _lastError

    /**
     * Written only after SetAVTransportURI and Play both succeed, and cleared by release; Volatile
     * so a device stored on the IO dispatcher is seen by callers on other threads.
     */
    @Volatile private var castedDevice: Device? = null
    private var controlPoint: ControlPoint? = null
    override var onDeviceFound: ((CastingManager.DlnaDevice) -> Unit)? = null

    /**
     * Forwards only devices that expose SetAVTransportURI; a lost device is just logged and
     * nothing is withdrawn through onDeviceFound.
     */
    private val discoveryListener = object : ControlPoint.DiscoveryListener {
        override fun onDiscover(device: Device) {
            // 只关心可投屏的 MediaRenderer（有 AVTransport.SetAVTransportURI）
            if (device.findAction("SetAVTransportURI") == null) {
                Log.d(TAG, "忽略非渲染器设备 ${device.friendlyName}")
                return
            }
            val dlna = device.toDlna()
            Log.i(TAG, "发现设备 name=${dlna.name} ip=${dlna.address} udn=${device.udn}")
            onDeviceFound?.invoke(dlna)
        }
        override fun onLost(device: Device) {
            Log.d(TAG, "设备离线 ${device.friendlyName}")
        }
    }

    override fun start() {
        if (controlPoint != null) return
        try {
            val cp = ControlPointFactory.create()
            cp.initialize()
            cp.addDiscoveryListener(discoveryListener)
            cp.start()
            // Assigned only after initialize, listener registration and start all succeed, so a
            // failure leaves the field null and the next start or startDiscovery retries from
            // scratch.
            controlPoint = cp
            Log.i(TAG, "ControlPoint 已启动")
        } catch (t: Throwable) {
            Log.e(TAG, "ControlPoint 启动失败", t)
        }
    }

    override fun startDiscovery() {
        // If no ControlPoint exists, start is tried once; if that also fails the method returns
        // without searching.
        val cp = controlPoint ?: run { start(); controlPoint ?: return }
        // 依次用多个 ST 搜索
        try { cp.search("urn:schemas-upnp-org:device:MediaRenderer:1") } catch (t: Throwable) { Log.e(TAG, "search MediaRenderer 失败", t) }
        // Each search has its own try, so a failing search target is logged and the remaining ones
        // still run.
        try { cp.search("upnp:rootdevice") } catch (t: Throwable) { Log.e(TAG, "search rootdevice 失败", t) }
        try { cp.search(null) } catch (t: Throwable) { Log.e(TAG, "search all 失败", t) }
    }

    override fun stopDiscovery() {
        // 无需操作
    }

    /**
     * Both fields are cleared even if stop or terminate throws, leaving the engine ready for a
     * fresh start.
     */
    override fun release() {
        try {
            controlPoint?.removeDiscoveryListener(discoveryListener)
            controlPoint?.stop()
            controlPoint?.terminate()
        } catch (t: Throwable) { Log.e(TAG, "释放失败", t) }
        controlPoint = null
        castedDevice = null
    }

    /**
     * Reads the ControlPoint's current device list on demand with the same SetAVTransportURI
     * filter as the listener; empty when not started.
     */
    override fun discoveredDevices(): List<CastingManager.DlnaDevice> {
        val cp = controlPoint ?: return emptyList()
        return cp.deviceList?.filter { it.findAction("SetAVTransportURI") != null }?.map { it.toDlna() } ?: emptyList()
    }

    /**
     * Runs on the IO dispatcher and sets the URI with DIDL-Lite metadata, then sends Play; an
     * error reply or exception stops the sequence, records the reason in lastError and returns
     * false.
     */
    override suspend fun cast(ipAddress: String, deviceName: String, url: String, title: String): Boolean = withContext(Dispatchers.IO) {
        _lastError = null
        val cp = controlPoint ?: run { _lastError = "mmupnp 未启动"; return@withContext false }
        // The first device at that IP with SetAVTransportURI is used; deviceName plays no part in
        // matching.
        val device = cp.deviceList.firstOrNull { it.ipAddress == ipAddress && it.findAction("SetAVTransportURI") != null }
        if (device == null) {
            _lastError = "mmupnp 注册表里没有 IP=$ipAddress 的可投屏设备"
            Log.w(TAG, _lastError!!)
            return@withContext false
        }
        val setAction = device.findAction("SetAVTransportURI")
        val playAction = device.findAction("Play")
        if (setAction == null || playAction == null) {
            _lastError = "mmupnp 设备缺少 SetAVTransportURI/Play 动作"
            return@withContext false
        }

        try {
            // 1) SetAVTransportURI（携带 DLNA metadata）
            val metadata = buildVideoMetadata(url, title)
            val setUriReply = setAction.invokeAsync(mapOf(
                "InstanceID" to "0",
                "CurrentURI" to url,
                "CurrentURIMetaData" to metadata
            ), true)
            // An error reply is recognised by a UPnPError/errorCode entry in the returned map; its
            // description, or an empty string, goes into lastError.
            val setUriError = setUriReply["UPnPError/errorCode"]
            if (setUriError != null) {
                val desc = setUriReply["UPnPError/errorDescription"] ?: ""
                _lastError = "电视拒绝 SetAVTransportURI（错误码 $setUriError：$desc）"
                Log.w(TAG, _lastError!!)
                return@withContext false
            }
            // 2) Play
            val playReply = playAction.invokeAsync(mapOf("InstanceID" to "0", "Speed" to "1"), true)
            val playError = playReply["UPnPError/errorCode"]
            if (playError != null) {
                val desc = playReply["UPnPError/errorDescription"] ?: ""
                _lastError = "电视拒绝 Play（错误码 $playError：$desc）"
                Log.w(TAG, _lastError!!)
                return@withContext false
            }
            // Reached only when both actions were accepted, so later control calls target the
            // device now playing this URL.
            castedDevice = device
            Log.i(TAG, "mmupnp 投屏成功 → ${device.friendlyName} ($ipAddress)")
            true
        } catch (t: Throwable) {
            _lastError = "mmupnp 投屏异常：${t.message ?: t.javaClass.simpleName}"
            Log.e(TAG, _lastError!!, t)
            false
        }
    }

    /**
     * PLAY sends Speed 1 as cast does, while PAUSE and STOP send only InstanceID 0; false when
     * nothing was cast, the action is missing, an error code comes back or the call throws.
     */
    override suspend fun control(action: CastControl): Boolean = withContext(Dispatchers.IO) {
        val device = castedDevice ?: return@withContext false
        val name = when (action) {
            CastControl.PLAY -> "Play"
            CastControl.PAUSE -> "Pause"
            CastControl.STOP -> "Stop"
        }
        val act = device.findAction(name)
        if (act == null) {
            Log.w(TAG, "control $name：该电视未提供此动作（协议不支持），device=${device.friendlyName}")
            return@withContext false
        }
        try {
            val params = when (action) {
                CastControl.PLAY -> mapOf("InstanceID" to "0", "Speed" to "1")
                CastControl.PAUSE -> mapOf("InstanceID" to "0")
                CastControl.STOP -> mapOf("InstanceID" to "0")
            }
            val reply = act.invokeAsync(params, true)
            val errorCode = reply["errorCode"] ?: reply["UPnPError/errorCode"]
            if (!errorCode.isNullOrBlank()) {
                val desc = reply["errorDescription"] ?: ""
                Log.w(TAG, "control $name 被电视拒绝: errorCode=$errorCode, errorDescription=$desc, device=${device.friendlyName}")
                return@withContext false
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "control $name 失败", t); false
        }
    }

    override suspend fun seek(positionSec: Int): Boolean = withContext(Dispatchers.IO) {
        val device = castedDevice ?: return@withContext false
        val act = device.findAction("Seek")
        if (act == null) {
            Log.w(TAG, "seek：该电视未提供 Seek 动作（协议不支持），device=${device.friendlyName}")
            return@withContext false
        }
        try {
            // secToHms gives H:MM:SS relative time, e.g. 3725 s becomes 1:02:05; negative
            // positions are clamped to 0:00:00.
            val reply = act.invokeAsync(mapOf(
                "InstanceID" to "0",
                "Unit" to "REL_TIME",
                "Target" to secToHms(positionSec)
            ), true)
            val errorCode = reply["errorCode"] ?: reply["UPnPError/errorCode"]
            if (!errorCode.isNullOrBlank()) {
                val desc = reply["errorDescription"] ?: ""
                Log.w(TAG, "seek 被电视拒绝: errorCode=$errorCode, errorDescription=$desc, device=${device.friendlyName}")
                false
            } else {
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "seek 失败", t); false
        }
    }

    override suspend fun getProgress(): Pair<Int, Int>? = withContext(Dispatchers.IO) {
        val device = castedDevice ?: return@withContext null
        val act = device.findAction("GetPositionInfo") ?: return@withContext null
        try {
            val r = act.invokeAsync(mapOf("InstanceID" to "0"), false)
            val pos = hmsToSec(r["RelTime"])
            val duration = hmsToSec(r["TrackDuration"])
            // Null only when both values are zero or less; a position of 12 with unknown duration
            // still yields 12 to 0.
            if (duration <= 0 && pos <= 0) null else pos to duration
        } catch (t: Throwable) {
            Log.e(TAG, "getProgress 失败", t); null
        }
    }

    /**
     * Returns the raw CurrentTransportState string, or null when nothing was cast, the action is
     * missing or the call throws.
     */
    override suspend fun getTransportState(): String? = withContext(Dispatchers.IO) {
        val device = castedDevice ?: return@withContext null
        val act = device.findAction("GetTransportInfo") ?: return@withContext null
        try {
            act.invokeAsync(mapOf("InstanceID" to "0"), false)["CurrentTransportState"]
        } catch (t: Throwable) {
            Log.e(TAG, "getTransportState 失败", t); null
        }
    }

    private fun Device.toDlna(): CastingManager.DlnaDevice = CastingManager.DlnaDevice(
        udn,
        friendlyName.ifBlank { "未命名设备" },
        ipAddress,
        true
    )

    /** 构造最小的 DIDL-Lite 视频元数据 */
    private fun buildVideoMetadata(url: String, title: String): String {
        // Title and URL are escaped because both sit inside the DIDL-Lite text, where an & in a
        // URL query would otherwise break the XML.
        val safeTitle = xmlEscape(title.ifBlank { "天天听读" })
        val safeUrl = xmlEscape(url)
        val mime = guessMime(url)
        return """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="0" parentID="-1" restricted="1"><dc:title>$safeTitle</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo="http-get:*:$mime:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000">$safeUrl</res></item></DIDL-Lite>"""
    }

    private fun guessMime(url: String): String {
        // Takes a 2–5 character extension followed by ?, # or the end of the URL, lowercased; e.g.
        // .../a.MKV?t=1 gives video/x-matroska. No match or an unlisted extension such as m3u8
        // falls back to video/mp4.
        val ext = Regex("\\.([a-zA-Z0-9]{2,5})(?:[?#]|\$)").find(url)?.groupValues?.getOrNull(1)?.lowercase() ?: return "video/mp4"
        return when (ext) {
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "ts" -> "video/mp2t"
            "flv" -> "video/x-flv"
            "webm" -> "video/webm"
            else -> "video/mp4"
        }
    }

    /**
     * & is replaced first so the ampersands of entities added afterwards are not escaped again.
     */
    private fun xmlEscape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    private fun secToHms(sec: Int): String {
        val s = sec.coerceAtLeast(0)
        val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return "%d:%02d:%02d".format(h, m, ss)
    }

    /**
     * Accepts H:MM:SS or MM:SS with fractional seconds truncated, e.g. 0:01:30.500 gives 90 and
     * 05:30 gives 330; null, blank, other shapes or non-numeric parts give 0.
     */
    private fun hmsToSec(hms: String?): Int {
        if (hms.isNullOrBlank()) return 0
        val parts = hms.trim().split(":")
        return try {
            when (parts.size) {
                3 -> parts[0].toInt() * 3600 + parts[1].toInt() * 60 + parts[2].toDouble().toInt()
                2 -> parts[0].toInt() * 60 + parts[1].toDouble().toInt()
                else -> 0
            }
        } catch (_: Throwable) { 0 }
    }
}
