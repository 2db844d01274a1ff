package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 投屏播放引擎抽象。
 */
interface CastingEngine {
    /** 引擎名称。 */
    val name: String
    /**
     * This is a var so the owner can replace the handler at any time.
     */
    var onDeviceFound: ((CastingManager.DlnaDevice) -> Unit)?
    /** 最近一次失败原因。 */
    val lastError: String?

    fun startDiscovery()
    fun stopDiscovery()
    /** 当前已发现设备的快照。 */
    fun discoveredDevices(): List<CastingManager.DlnaDevice>

    fun start()

    /**
     * 投放媒体到设备。
     * @param ipAddress 设备 IP
     * @param deviceName 设备名称
     * @param url 音频 URL
     * @param title 媒体标题
     */
    suspend fun cast(ipAddress: String, deviceName: String, url: String, title: String): Boolean

    suspend fun control(action: CastControl): Boolean
    suspend fun seek(positionSec: Int): Boolean
    suspend fun getProgress(): Pair<Int, Int>?
    /** 远端播放状态；默认返回 null。 */
    suspend fun getTransportState(): String? = null
    fun release()

    /** 取消引擎仍在进行的投屏工作；两个引擎的 cast 返回时已无后续工作，默认不做事。 */
    suspend fun cancelPending() {}
}
