// Stand-in for mmupnp (net.mm2d.upnp), which no registry serves: the wire work behind ControlPoint, Device and
// Action — SSDP M-SEARCH over UDP, device and service descriptions over HTTP, SOAP action calls.
// M-SEARCH goes to the system property upnp.ssdp.address (host:port), by default the SSDP multicast group.
package net.mm2d.upnp

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

internal object Wire {
    private const val TIMEOUT_MS = 5000

    fun ssdpTarget(): InetSocketAddress {
        val spec = System.getProperty("upnp.ssdp.address") ?: "239.255.255.250:1900"
        return InetSocketAddress(spec.substringBeforeLast(':'), spec.substringAfterLast(':').toInt())
    }

    fun mSearch(st: String, target: InetSocketAddress): ByteArray =
        ("M-SEARCH * HTTP/1.1\r\nHOST: ${target.hostString}:${target.port}\r\n" +
            "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n").toByteArray()

    /** Header fields of an SSDP message, keys upper-cased; null if it is not a search response. */
    fun parseResponse(text: String): Map<String, String>? {
        val lines = text.split("\r\n")
        if (!lines.first().startsWith("HTTP/1.1 200")) return null
        return lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
    }

    fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = TIMEOUT_MS
        c.readTimeout = TIMEOUT_MS
        try {
            if (c.responseCode != 200) throw IOException("GET $url: HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /** Posts one SOAP action; returns the HTTP status and the reply body. */
    fun soap(controlUrl: String, serviceType: String, action: String, args: Map<String, String?>): Pair<Int, String> {
        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
            append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
            append("<u:$action xmlns:u=\"$serviceType\">")
            args.forEach { (k, v) -> append("<$k>").append(escape(v ?: "")).append("</$k>") }
            append("</u:$action></s:Body></s:Envelope>")
        }.toByteArray()
        val c = URL(controlUrl).openConnection() as HttpURLConnection
        c.connectTimeout = TIMEOUT_MS
        c.readTimeout = TIMEOUT_MS
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        c.setRequestProperty("SOAPACTION", "\"$serviceType#$action\"")
        try {
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            return code to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            c.disconnect()
        }
    }

    fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    fun parse(xml: String): Element {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = true
        runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        return f.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray())).documentElement
    }

    fun Element.elements(): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }
        .filter { it.nodeType == Node.ELEMENT_NODE }.map { it as Element }

    val Element.name: String get() = localName ?: nodeName

    fun Element.children(name: String): List<Element> = elements().filter { it.name == name }

    fun Element.child(name: String): Element? = children(name).firstOrNull()

    fun Element.text(name: String): String = child(name)?.textContent?.trim().orEmpty()

    /** First element named [name] anywhere below this one. */
    fun Element.find(name: String): Element? {
        val all = getElementsByTagNameNS("*", name)
        return if (all.length > 0) all.item(0) as Element else null
    }
}
