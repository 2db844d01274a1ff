// Stand-in for a DLNA MediaRenderer (a TV) on this machine, for the tests: an SSDP responder on a loopback UDP
// port (point upnp.ssdp.address at ssdpAddress) that answers M-SEARCH, and an HTTP server with the device
// description, the AVTransport SCPD and AVTransport SOAP control. It keeps the transport state, the URI, the
// title from the DIDL-Lite metadata and a position that advances while playing; it does not fetch the media,
// whose duration is given. It refuses media whose MIME type is not among [sinkMimes] (error 714).
package renderer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Renderer(
    val friendlyName: String = "客厅电视",
    private val sinkMimes: Set<String> = setOf("video/mp4", "audio/mpeg"),
    private val durationSec: Int = 600,
) : AutoCloseable {
    private val host = InetAddress.getLoopbackAddress()
    private val udn = "uuid:${UUID.randomUUID()}"
    private val http = HttpServer.create(InetSocketAddress(host, 0), 0)
    private val ssdp = DatagramSocket(InetSocketAddress(host, 0))

    val ssdpAddress: String get() = "${host.hostAddress}:${ssdp.localPort}"

    @Volatile var transportState = "NO_MEDIA_PRESENT"
        private set
    @Volatile var uri: String? = null
        private set
    @Volatile var title: String? = null
        private set
    private var positionMs = 0L
    private var playingSinceMs = 0L

    @Synchronized
    fun positionSec(): Int {
        advance()
        return (positionMs / 1000).toInt()
    }

    fun start(): Renderer {
        http.createContext("/description.xml") { reply(it, 200, description()) }
        http.createContext("/AVTransport/scpd.xml") { reply(it, 200, SCPD) }
        http.createContext("/AVTransport/control") { control(it) }
        http.start()
        Thread({ answerSearches() }, "renderer-ssdp").apply { isDaemon = true }.start()
        return this
    }

    /** The TV goes away: no more answers to searches or control. */
    override fun close() {
        ssdp.close()
        http.stop(0)
    }

    /**
     * SSDP answers go out at once, with no random delay up to MX, and no NOTIFY advertisements are
     * ever sent. A real UPnP device announces itself on the multicast group and spreads its search
     * replies over MX seconds.
     */
    private fun answerSearches() {
        val buf = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                ssdp.receive(packet)
            } catch (_: Exception) {
                return
            }
            val text = String(packet.data, 0, packet.length)
            if (!text.startsWith("M-SEARCH")) continue
            val st = text.split("\r\n").firstOrNull { it.startsWith("ST:", ignoreCase = true) }
                ?.substringAfter(':')?.trim() ?: continue
            if (st !in setOf("ssdp:all", "upnp:rootdevice", DEVICE_TYPE, udn, AV_TRANSPORT)) continue
            val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: http://${host.hostAddress}:${http.address.port}/description.xml\r\n" +
                "SERVER: Stand-in/1.0 UPnP/1.0\r\nST: $st\r\nUSN: $udn::$st\r\n\r\n").toByteArray()
            runCatching { ssdp.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    /**
     * InstanceID and Play's Speed are never checked here. A real AVTransport answers 718 for an
     * unknown instance and 717 for an unsupported speed. GetPositionInfo also returns only four of
     * the eight output arguments the service defines.
     */
    private fun control(exchange: HttpExchange) {
        val body = exchange.requestBody.use { it.readBytes() }
        val call = runCatching {
            val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            val root = f.newDocumentBuilder().parse(ByteArrayInputStream(body)).documentElement
            root.elements().first { it.localName == "Body" }.elements().first()
        }.getOrNull() ?: return reply(exchange, 400, "")
        val args = call.elements().associate { it.localName to it.textContent }
        val result = synchronized(this) { advance(); act(call.localName, args) }
        if (result is Int) {
            reply(exchange, 500, fault(result))
        } else {
            @Suppress("UNCHECKED_CAST")
            val out = (result as Map<String, String>).entries.joinToString("") { (k, v) -> "<$k>${esc(v)}</$k>" }
            reply(exchange, 200, envelope("<u:${call.localName}Response xmlns:u=\"$AV_TRANSPORT\">$out</u:${call.localName}Response>"))
        }
    }

    /** Runs one action on the transport: its output arguments, or a UPnP error code. */
    private fun act(action: String, args: Map<String, String>): Any = when (action) {
        "SetAVTransportURI" -> {
            val meta = args["CurrentURIMetaData"].orEmpty()
            val mime = Regex("protocolInfo=\"[^:]*:[^:]*:([^:\"]*)").find(meta)?.groupValues?.get(1)
            if (mime != null && mime !in sinkMimes) {
                714
            } else {
                uri = args["CurrentURI"]
                title = Regex("<dc:title>(.*?)</dc:title>").find(meta)?.groupValues?.get(1)?.let(::unesc)
                transportState = "STOPPED"
                positionMs = 0
                emptyMap<String, String>()
            }
        }
        "Play" -> if (uri == null) 701 else {
            if (transportState != "PLAYING") playingSinceMs = System.currentTimeMillis()
            transportState = "PLAYING"
            emptyMap<String, String>()
        }
        "Pause" -> if (transportState != "PLAYING") 701 else {
            transportState = "PAUSED_PLAYBACK"
            emptyMap<String, String>()
        }
        "Stop" -> {
            if (uri != null) transportState = "STOPPED"
            positionMs = 0
            emptyMap<String, String>()
        }
        "Seek" -> {
            val target = seconds(args["Target"].orEmpty())
            when {
                uri == null -> 701
                args["Unit"] != "REL_TIME" && args["Unit"] != "ABS_TIME" -> 710
                target == null || target > durationSec -> 711
                else -> {
                    positionMs = target * 1000L
                    playingSinceMs = System.currentTimeMillis()
                    emptyMap<String, String>()
                }
            }
        }
        "GetPositionInfo" -> mapOf(
            "Track" to if (uri == null) "0" else "1",
            "TrackDuration" to hms(if (uri == null) 0 else durationSec),
            "TrackURI" to uri.orEmpty(),
            "RelTime" to hms((positionMs / 1000).toInt()),
        )
        "GetTransportInfo" -> mapOf(
            "CurrentTransportState" to transportState,
            "CurrentTransportStatus" to "OK",
            "CurrentSpeed" to "1",
        )
        else -> 401
    }

    /** Moves the position on by the time played since the last look; at the end the transport stops. */
    private fun advance() {
        val now = System.currentTimeMillis()
        if (transportState == "PLAYING") {
            positionMs += now - playingSinceMs
            if (positionMs >= durationSec * 1000L) {
                transportState = "STOPPED"
                positionMs = 0
            }
        }
        playingSinceMs = now
    }

    /**
     * The description lists only AVTransport, and its eventSubURL has no handler behind it, so a
     * SUBSCRIBE gets 404. A MediaRenderer:1 device also carries RenderingControl and
     * ConnectionManager, and accepts event subscriptions.
     */
    private fun description() = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$DEVICE_TYPE</deviceType><friendlyName>${esc(friendlyName)}</friendlyName>
<manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName><UDN>$udn</UDN>
<serviceList><service><serviceType>$AV_TRANSPORT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL></service>
</serviceList></device></root>"""

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun Element.elements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private companion object {
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        val ACTIONS = listOf("SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetPositionInfo", "GetTransportInfo")
        // The SCPD names the actions only, with no arguments and no serviceStateTable, both of
        // which a real SCPD declares.
        val SCPD = """<?xml version="1.0" encoding="utf-8"?><scpd xmlns="urn:schemas-upnp-org:service-1-0">""" +
            "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>" +
            ACTIONS.joinToString("") { "<action><name>$it</name></action>" } + "</actionList></scpd>"
        val ERRORS = mapOf(401 to "Invalid Action", 701 to "Transition not available", 710 to "Seek mode not supported",
            711 to "Illegal seek target", 714 to "Illegal MIME-type")

        fun envelope(inner: String) = """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>$inner</s:Body></s:Envelope>"""

        fun fault(code: Int) = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
            "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>${ERRORS[code]}</errorDescription></UPnPError></detail></s:Fault>")

        fun hms(sec: Int) = "%d:%02d:%02d".format(sec / 3600, sec % 3600 / 60, sec % 60)

        fun seconds(hms: String): Int? {
            val p = hms.split(":")
            if (p.size != 3) return null
            return runCatching { p[0].toInt() * 3600 + p[1].toInt() * 60 + p[2].toDouble().toInt() }.getOrNull()
        }

        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")
    }
}
