// Stand-in for the app's server, which can't be had here: it answers the app's API (api.example and the other
// hosts the app names, which the hosts file points at this machine) with its own logic on its own store,
// seeded from stubs/backend/seed/*.json. HTTPS on this machine (port 443, or the system property backend.port) at
// the loopback address that the build's hosts file (target/stubs/hosts) gives the hosts,
// with the certificate that the build makes (target/stubs/tls.p12). Each area of the API is one module
// (an `object XxxApi : Api` in this package) that registers its routes; [Backend.modules] finds them.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** An area of the API: registers its routes on the backend. */
interface Api {
    fun register(backend: Backend)
}

/** A failed answer: the envelope carries [code], [message] and [data]. */
class Fail(message: String, val code: Int = 1, val data: Any? = null) : Exception(message)

/** The request's token is unknown or ended. */
class Unauthorized : Exception("登录已过期，请重新登录")

/** An answer that is not an envelope: a file, a page, a stream. */
class Raw(val bytes: ByteArray, val contentType: String, val status: Int = 200)

class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

class Call(
    val backend: Backend,
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val json: JsonElement?,
    val form: Map<String, String>,
    val files: Map<String, Upload>,
) {
    val token: String? = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    /** The JSON body as an object (an empty one when the body is not an object). */
    val body: JsonObject get() = json?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /** A value of the body, the form or the query, in that order, as text. */
    fun param(name: String): String? {
        val element = body.get(name)
        if (element != null && !element.isJsonNull) return if (element.isJsonPrimitive) element.asString else element.toString()
        return form[name] ?: query[name]
    }

    fun require(name: String): String = param(name)?.takeIf { it.isNotBlank() } ?: throw Fail("缺少参数 $name")

    /** The signed-in user of this request's token; an unknown or ended token is [Unauthorized]. */
    fun user(): Row = backend.store.userOfToken(token) ?: throw Unauthorized()

    fun userOrNull(): Row? = backend.store.userOfToken(token)
}

class Backend private constructor(seedDir: File, port: Int) {
    val store = Store(seedDir)
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = HashMap<String, (Call) -> Any?>()
    private val prefixes = ArrayList<Pair<String, (Call) -> Any?>>()
    private val server: HttpsServer
    val port: Int

    /** Lines the backend writes about what it would send elsewhere (SMS codes and the like). */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init {
        modules.forEach { it.register(this) }
        server = HttpsServer.create(InetSocketAddress(address(), port), 64)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        this.port = server.address.port
    }

    /** Answers [path] (exact, without the query) with [handler]'s data in the envelope; one module a path. */
    fun route(path: String, handler: (Call) -> Any?) {
        check(routes.put(path.lowercase(), handler) == null) { "two modules answer $path" }
    }

    /** Answers every path under [prefix] (longest prefix first). */
    fun prefix(prefix: String, handler: (Call) -> Any?) {
        prefixes += prefix.lowercase() to handler
        prefixes.sortByDescending { it.first.length }
    }

    fun log(line: String) {
        log += line
        println("[backend] $line")
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val call = readCall(exchange)
            val key = call.path.lowercase()
            val handler = routes[key] ?: prefixes.firstOrNull { key.startsWith(it.first) }?.second
            if (handler == null) {
                respond(exchange, 404, envelope(404, "no such endpoint: ${call.path}", null))
                return
            }
            val result = try {
                synchronized(store) { handler(call) }
            } catch (e: Unauthorized) {
                respond(exchange, 401, envelope(401, e.message, null))
                return
            } catch (e: Fail) {
                respond(exchange, 200, envelope(e.code, e.message, e.data))
                return
            }
            if (result is Raw) {
                exchange.responseHeaders.add("Content-Type", result.contentType)
                exchange.responseHeaders.add("Accept-Ranges", "bytes")
                sendBytes(exchange, result.status, result.bytes)
            } else {
                respond(exchange, 200, envelope(0, "ok", result))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            runCatching { respond(exchange, 500, envelope(500, e.toString(), null)) }
        } finally {
            exchange.close()
        }
    }

    private fun envelope(code: Int, msg: String?, data: Any?): String =
        gson.toJson(mapOf("code" to code, "msg" to msg, "isok" to (code == 0), "data" to data))

    private fun respond(exchange: HttpExchange, status: Int, json: String) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendBytes(exchange, status, json.toByteArray())
    }

    /** Sends [bytes], honouring a `Range: bytes=a-b` request as media players send it. */
    private fun sendBytes(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (range != null && status == 200 && bytes.isNotEmpty()) {
            val start = range.groupValues[1].toIntOrNull() ?: 0
            val end = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
            if (start <= end) {
                exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
                exchange.sendResponseHeaders(206, (end - start + 1).toLong())
                exchange.responseBody.write(bytes, start, end - start + 1)
                return
            }
        }
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun readCall(exchange: HttpExchange): Call {
        val uri = exchange.requestURI
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val raw = exchange.requestBody.readBytes()
        val contentType = headers["content-type"].orEmpty()
        var json: JsonElement? = null
        val form = HashMap<String, String>()
        val files = HashMap<String, Upload>()
        when {
            contentType.startsWith("multipart/form-data") -> readMultipart(raw, contentType, form, files)
            contentType.startsWith("application/x-www-form-urlencoded") -> form += parseQuery(String(raw))
            raw.isNotEmpty() -> json = runCatching { JsonParser.parseString(String(raw)) }.getOrNull()
        }
        return Call(
            this, exchange.requestMethod, headers["host"].orEmpty().substringBefore(':'), uri.path,
            parseQuery(uri.rawQuery.orEmpty()), headers, json, form, files,
        )
    }

    private fun parseQuery(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun readMultipart(raw: ByteArray, contentType: String, form: MutableMap<String, String>, files: MutableMap<String, Upload>) {
        val boundary = ("--" + contentType.substringAfter("boundary=").trim('"')).toByteArray()
        var index = indexOf(raw, boundary, 0)
        while (index >= 0) {
            val partStart = index + boundary.size + 2
            val next = indexOf(raw, boundary, partStart)
            if (next < 0) break
            val headerEnd = indexOf(raw, "\r\n\r\n".toByteArray(), partStart)
            val head = String(raw, partStart, headerEnd - partStart)
            val content = raw.copyOfRange(headerEnd + 4, next - 2)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) {
                val type = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
                files[name] = Upload(fileName, type ?: "application/octet-stream", content)
            } else {
                form[name] = String(content)
            }
            index = next
        }
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(tlsKeyStore()).use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        // Inside the Robolectric JVM the JDK's TLS server does not run once Conscrypt is installed.
        val context = runCatching {
            SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider())
        }.getOrElse { SSLContext.getInstance("TLS") }
        context.init(keys.keyManagers, null, null)
        return context
    }

    companion object {
        private const val PASSWORD = "changeit"

        /** Every area of the API: the objects named `*Api` beside this class, one an area. */
        val modules: List<Api> by lazy {
            val dir = File(Backend::class.java.getResource("Backend.class")!!.toURI()).parentFile
            dir.list()!!.filter { it.endsWith("Api.class") && it != "Api.class" }.sorted().map { name ->
                Class.forName("backend." + name.removeSuffix(".class"), true, Backend::class.java.classLoader)
                    .getField("INSTANCE").get(null) as Api
            }
        }

        @Volatile
        private var running: Backend? = null

        /** The project's root: the folder that holds stubs/. */
        fun root(): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null && !File(dir, "stubs/backend/seed").isDirectory) dir = dir.parentFile
            return dir ?: error("stubs/backend/seed not found above ${System.getProperty("user.dir")}")
        }

        fun tlsKeyStore(): File = File(root(), "target/stubs/tls.p12")

        /** The address that the JVM's hosts file (jdk.net.hosts.file) gives the app's hosts. */
        fun address(): String = System.getProperty("jdk.net.hosts.file")?.let { File(it).readText().trim().substringBefore(' ') }
            ?: "127.0.0.1"

        /** Starts the backend once per JVM (later calls return the running one, its store reset to the seed). */
        @Synchronized
        fun start(): Backend {
            running?.let { it.reset(); return it }
            val port = System.getProperty("backend.port")?.toInt() ?: 443
            return Backend(File(root(), "stubs/backend/seed"), port).also { running = it }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start()
            println("backend listening on ${address()}:${backend.port}")
            Thread.currentThread().join()
        }
    }

    fun reset() {
        synchronized(store) { store.reset() }
        log.clear()
    }
}
