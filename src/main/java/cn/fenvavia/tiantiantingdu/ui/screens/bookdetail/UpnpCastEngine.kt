/*
 * Adapts the DLNACast singleton to the CastingEngine interface. Discovery, casting, transport
 * control, seeking and progress reads all run on Dispatchers.IO, and SDK exceptions become logged
 * false or null results. Devices returned by discoverBlocking are cached in a map keyed by
 * address. cast later looks up that map by the given IP to rebuild an SDK Device, and release
 * clears it. start, stopDiscovery and startDiscovery have empty bodies, so devices are only found
 * through discoverBlocking.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.util.Log
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager.DlnaDevice
import com.yinnho.upnpcast.DLNACast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * UPnPCast SDK 引擎实现。
 *
 * 用 [DLNACast] 单例调用 search / castToDevice / control / seek / getProgress，
 * 全部在 IO 线程上以挂起方式执行，失败时记录日志并返回失败结果。
 */
class UpnpCastEngine : CastingEngine {
    override val name = "UPnPCast"
    private val TAG = "TTTD-Casting-upnpcast"

    @Volatile private var _lastError: String? = null
    override val lastError: String? get() = _lastError

    private val found = mutableMapOf<String, DlnaDevice>()

    override var onDeviceFound: ((DlnaDevice) -> Unit)? = null

    /**
     * 在 IO 线程上搜索设备，找到的设备按地址缓存并回调 [onDeviceFound]。
     * 失败时记录日志，并把失败结果原样返回。
     */
    suspend fun discoverBlocking(timeoutMs: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            DLNACast.search(timeoutMs).forEach { d ->
                val mapped = DlnaDevice(
                    id = d.id,
                    name = d.name,
                    address = d.address,
                    isTV = d.isTV,
                )
                // A device reported again with the same address replaces the earlier entry.
                found[d.address] = mapped
                onDeviceFound?.invoke(mapped)
            }
        }.onFailure { Log.e(TAG, "search 失败", it) }
    }

    override fun start() {
    }

    override fun stopDiscovery() {
    }

    override fun release() {
        // 只清空本地缓存
        found.clear()
    }

    override fun discoveredDevices(): List<DlnaDevice> = found.values.toList()

    override suspend fun cast(
        ipAddress: String,
        deviceName: String,
        url: String,
        title: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Cleared first so that an error from an earlier cast does not survive a later successful
        // one.
        _lastError = null
        // 选 SDK 内部 Device 实例：优先用缓存里的，没有就构造一个最小 Device
        val sdkDevice = found[ipAddress]?.let {
            DLNACast.Device(
                id = it.id,
                name = it.name,
                address = it.address,
                isTV = it.isTV,
            )
        } ?: DLNACast.Device(
            id = ipAddress,
            name = deviceName,
            address = ipAddress,
            isTV = true,
        )
        runCatching {
            val ok = DLNACast.castToDevice(sdkDevice, url, title)
            if (!ok) {
                // A plain false from the SDK sets this message but is not logged, unlike the
                // exception path below.
                _lastError = "UPnPCast 投屏被电视拒绝"
            }
            ok
        }.getOrElse { e ->
            val msg = "UPnPCast 投屏异常：${e.message ?: e.javaClass.simpleName}"
            _lastError = msg
            Log.e(TAG, msg, e)
            false
        }
    }

    override suspend fun control(action: CastControl): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val sdkAction = when (action) {
                CastControl.PLAY -> DLNACast.MediaAction.PLAY
                CastControl.PAUSE -> DLNACast.MediaAction.PAUSE
                CastControl.STOP -> DLNACast.MediaAction.STOP
            }
            DLNACast.control(sdkAction)
            // Success here means only that DLNACast.control did not throw.
            true
        }.getOrElse { e ->
            Log.e(TAG, "control 失败", e)
            false
        }
    }

    override suspend fun seek(positionSec: Int): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // The value is widened to Long before scaling, so 3,000,000 s becomes 3,000,000,000 ms
            // without Int overflow.
            DLNACast.seek(positionSec.toLong() * 1000L)
            true
        }.getOrElse { e ->
            Log.e(TAG, "seek 失败", e)
            false
        }
    }

    override suspend fun getProgress(): Pair<Int, Int>? = withContext(Dispatchers.IO) {
        runCatching {
            DLNACast.getProgress()?.let { (pos, dur) ->
                val posSec = (pos / 1000L).toInt()
                // Integer division truncates, so 90,999 ms gives 90 s.
                val durSec = (dur / 1000L).toInt()
                // Only when both values are zero or less is null returned; a position of 5 with
                // duration 0 still yields the pair (5, 0).
                if (durSec <= 0 && posSec <= 0) null else posSec to durSec
            }
        }.getOrNull()
    }

    override fun startDiscovery() {
    }
}
