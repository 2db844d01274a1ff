// Stand-in for mmupnp (net.mm2d.upnp), which no registry serves: an SSDP control point. start() opens a UDP
// socket and a thread that reads search responses; search() sends M-SEARCH to Wire.ssdpTarget(); each new
// LOCATION is read into a Device and reported to the discovery listeners, and a device whose max-age runs
// out without a fresh response is dropped and reported lost.
package net.mm2d.upnp

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ControlPoint internal constructor() {
    interface DiscoveryListener {
        fun onDiscover(device: Device)
        fun onLost(device: Device)
    }

    private val listeners = CopyOnWriteArrayList<DiscoveryListener>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val loading = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var executor: ExecutorService? = null
    @Volatile private var socket: DatagramSocket? = null

    val deviceList: List<Device> get() = devices.values.toList()

    fun initialize() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "mmupnp").apply { isDaemon = true } }
        }
    }

    fun terminate() {
        stop()
        executor?.shutdownNow()
        executor = null
    }

    fun start() {
        checkNotNull(executor) { "ControlPoint not initialized" }
        if (socket != null) return
        val s = DatagramSocket()
        socket = s
        Thread({ receive(s) }, "mmupnp-ssdp").apply { isDaemon = true }.start()
    }

    fun stop() {
        socket?.close()
        socket = null
        devices.clear()
        loading.clear()
    }

    /** Sends one M-SEARCH for [st] (all devices when null); responses arrive on the receiving thread. */
    fun search(st: String? = null) {
        val s = checkNotNull(socket) { "ControlPoint not started" }
        val target = Wire.ssdpTarget()
        val data = Wire.mSearch(st ?: "ssdp:all", target)
        expire()
        executor?.execute { runCatching { s.send(DatagramPacket(data, data.size, target)) } }
    }

    fun addDiscoveryListener(listener: DiscoveryListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeDiscoveryListener(listener: DiscoveryListener) {
        listeners.remove(listener)
    }

    /**
     * Only M-SEARCH responses to this socket are read. NOTIFY alive and byebye messages on the
     * multicast group are never heard, so a device is dropped only through expire(). mmupnp itself
     * also listens for these notifications.
     */
    private fun receive(s: DatagramSocket) {
        val buf = ByteArray(4096)
        while (!s.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (_: Exception) {
                break
            }
            val headers = Wire.parseResponse(String(packet.data, 0, packet.length)) ?: continue
            val location = headers["LOCATION"] ?: continue
            val udn = headers["USN"].orEmpty().substringBefore("::")
            val maxAge = Regex("max-age\\s*=\\s*(\\d+)").find(headers["CACHE-CONTROL"].orEmpty())
                ?.groupValues?.get(1)?.toLong() ?: 1800L
            val expiresAt = System.currentTimeMillis() + maxAge * 1000
            val known = devices[udn]
            if (known != null && known.location == location) {
                known.expiresAt = expiresAt
            } else if (loading.add(location)) {
                executor?.execute { load(location, expiresAt) }
            }
        }
    }

    private fun load(location: String, expiresAt: Long) {
        try {
            val device = Device.load(location)
            device.expiresAt = expiresAt
            if (socket == null) return
            devices[device.udn] = device
            listeners.forEach { it.onDiscover(device) }
        } catch (t: Throwable) {
            Log.w("mmupnp", "cannot read $location", t)
        } finally {
            loading.remove(location)
        }
    }

    private fun expire() {
        val now = System.currentTimeMillis()
        devices.values.filter { it.expiresAt < now }.forEach { device ->
            if (devices.remove(device.udn, device)) listeners.forEach { it.onLost(device) }
        }
    }
}
