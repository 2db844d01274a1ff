// Stand-in for UPnPCast (com.yinnho.upnpcast), which no registry serves: only the members the app calls.
// search() sends an SSDP M-SEARCH for MediaRenderers to the system property upnp.ssdp.address (host:port;
// by default the SSDP multicast group) and reads each responder's description for its AVTransport control
// URL; castToDevice, control, seek and getProgress are AVTransport SOAP calls to the device last cast to.
package com.yinnho.upnpcast

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object DLNACast {
    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"

    @Volatile
    private var appContext: Context? = null

    data class Device(val id: String, val name: String, val address: String, val isTV: Boolean)

    enum class MediaAction { PLAY, PAUSE, STOP }

    /** AVTransport control URLs of the renderers found so far, by address. */
    private val controlUrls = ConcurrentHashMap<String, String>()

    @Volatile
    private var currentControlUrl: String? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Searches for [timeoutMs] and returns the MediaRenderers that answered, one for each description. */
    fun search(timeoutMs: Long): List<Device> {
        val spec = System.getProperty("upnp.ssdp.address") ?: "239.255.255.250:1900"
        val target = InetSocketAddress(spec.substringBeforeLast(':'), spec.substringAfterLast(':').toInt())
        val locations = LinkedHashSet<String>()
        DatagramSocket().use { socket ->
            val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: ${target.hostString}:${target.port}\r\n" +
                "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $MEDIA_RENDERER\r\n\r\n").toByteArray()
            socket.send(DatagramPacket(msg, msg.size, target))
            val end = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(4096)
            while (true) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                socket.soTimeout = left.toInt()
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
                val lines = String(packet.data, 0, packet.length).split("\r\n")
                if (!lines.first().startsWith("HTTP/1.1 200")) continue
                lines.firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()?.let { locations.add(it) }
            }
        }
        return locations.mapNotNull { location -> runCatching { describe(location) }.getOrNull() }
    }

    /** Sets [url] with its title on the device's AVTransport and plays it; false if the device refuses. */
    fun castToDevice(device: Device, url: String, title: String): Boolean {
        val control = controlUrls[device.address]
            ?: run { search(2000); controlUrls[device.address] }
            ?: throw IOException("no renderer at ${device.address}")
        val set = soap(control, "SetAVTransportURI", mapOf(
            "InstanceID" to "0", "CurrentURI" to url, "CurrentURIMetaData" to metadata(url, title)))
        if (set == null) return false
        if (soap(control, "Play", mapOf("InstanceID" to "0", "Speed" to "1")) == null) return false
        currentControlUrl = control
        return true
    }

    fun control(action: MediaAction): Boolean {
        val control = currentControlUrl ?: return false
        val reply = when (action) {
            MediaAction.PLAY -> soap(control, "Play", mapOf("InstanceID" to "0", "Speed" to "1"))
            MediaAction.PAUSE -> soap(control, "Pause", mapOf("InstanceID" to "0"))
            MediaAction.STOP -> soap(control, "Stop", mapOf("InstanceID" to "0"))
        }
        return reply != null
    }

    fun seek(positionMs: Long): Boolean {
        val control = currentControlUrl ?: return false
        val s = (positionMs / 1000).coerceAtLeast(0)
        val target = "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
        return soap(control, "Seek", mapOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to target)) != null
    }

    /** Position and duration in ms of what the device plays, or null when nothing was cast or it refuses. */
    fun getProgress(): Pair<Long, Long>? {
        val control = currentControlUrl ?: return null
        val reply = soap(control, "GetPositionInfo", mapOf("InstanceID" to "0")) ?: return null
        return millis(reply.text("RelTime")) to millis(reply.text("TrackDuration"))
    }

    private fun describe(location: String): Device? {
        val root = parse(get(location))
        val base = URL(root.text("URLBase").ifEmpty { location })
        val device = root.child("device") ?: return null
        val service = device.child("serviceList")?.children("service")
            ?.firstOrNull { it.text("serviceType") == AV_TRANSPORT } ?: return null
        val address = URL(location).host
        controlUrls[address] = URL(base, service.text("controlURL")).toString()
        val type = device.text("deviceType")
        return Device(device.text("UDN"), device.text("friendlyName"), address, type == MEDIA_RENDERER)
    }

    private fun metadata(url: String, title: String): String {
        val ext = Regex("\\.([a-zA-Z0-9]{2,5})(?:[?#]|$)").find(url)?.groupValues?.get(1)?.lowercase()
        val mime = when (ext) {
            "mp3" -> "audio/mpeg"
            "m4a", "aac" -> "audio/mp4"
            "wav" -> "audio/wav"
            "m3u8" -> "application/vnd.apple.mpegurl"
            else -> "video/mp4"
        }
        val upnpClass = if (mime.startsWith("audio/")) "object.item.audioItem.musicTrack" else "object.item.videoItem"
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>${escape(title)}</dc:title>" +
            "<upnp:class>$upnpClass</upnp:class><res protocolInfo=\"http-get:*:$mime:*\">${escape(url)}</res>" +
            "</item></DIDL-Lite>"
    }

    /** One AVTransport action; the reply element, or null for a UPnP error reply. I/O failures throw. */
    private fun soap(controlUrl: String, action: String, args: Map<String, String>): Element? {
        val body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope " +
            "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$AV_TRANSPORT\">" +
            args.entries.joinToString("") { (k, v) -> "<$k>${escape(v)}</$k>" } +
            "</u:$action></s:Body></s:Envelope>").toByteArray()
        val c = open(controlUrl)
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            c.setRequestProperty("SOAPACTION", "\"$AV_TRANSPORT#$action\"")
            c.outputStream.use { it.write(body) }
            if (c.responseCode != 200) return null
            val root = parse(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            val all = root.getElementsByTagNameNS("*", "${action}Response")
            return if (all.length > 0) all.item(0) as Element else null
        } finally {
            c.disconnect()
        }
    }

    private fun get(url: String): String {
        val c = open(url)
        try {
            if (c.responseCode != 200) throw IOException("GET $url: HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5000
        readTimeout = 5000
    }

    private fun parse(xml: String): Element {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = true
        runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        return f.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray())).documentElement
    }

    private fun Element.children(name: String): List<Element> = (0 until childNodes.length)
        .map { childNodes.item(it) }.filterIsInstance<Element>().filter { (it.localName ?: it.nodeName) == name }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    private fun Element.text(name: String): String = child(name)?.textContent?.trim().orEmpty()

    private fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    private fun millis(hms: String): Long {
        val parts = hms.split(":")
        if (parts.size != 3) return 0
        return runCatching {
            ((parts[0].toLong() * 3600 + parts[1].toLong() * 60) * 1000 + (parts[2].toDouble() * 1000).toLong())
        }.getOrDefault(0)
    }
}
