package cn.fenvavia.tiantiantingdu.data.net

import cn.fenvavia.tiantiantingdu.core.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The app's client of its server. Every call sends the provider's token as a bearer token and reads
 * the envelope (`code`, `msg`, `isok`, `data`): code 0 is success, any other code is raised as
 * [ApiException] with the server's code, message and raw body. An unauthorized answer (HTTP 401 or
 * code 401) is reported to [setOnUnauthorized] with the token that request carried, then raised as
 * [UnauthorizedException]; a failed HTTP call or an unreadable body is a [NetworkError].
 */
object ApiClient {
    private const val UNAUTHORIZED = 401
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var tokenProvider: () -> String? = { null }

    @Volatile
    private var onUnauthorized: (String?) -> Unit = {}

    /** The upload's payload, never null: an answer without data is an [ApiException]. */
    class Uploaded<T>(val data: T)

    fun setTokenProvider(provider: () -> String?) {
        tokenProvider = provider
    }

    fun setOnUnauthorized(callback: (requestToken: String?) -> Unit) {
        onUnauthorized = callback
    }

    /** [timeoutMs], when given, bounds the whole call instead of the client's own timeouts. */
    suspend fun <T> post(path: String, body: Any?, type: Type, timeoutMs: Long? = null): ApiResponseTyped<T> =
        typed(execute(path, jsonBody(if (body == null) "{}" else gson.toJson(body)), timeoutMs), type)

    suspend fun <T> post(path: String, body: Any?, type: Class<T>): ApiResponseTyped<T> =
        post(path, body, type as Type)

    suspend inline fun <reified T> post(path: String, body: Any?): ApiResponseTyped<T> =
        post(path, body, object : TypeToken<T>() {}.type)

    suspend fun <T> postArray(path: String, body: List<Any?>, type: Type): ApiResponseTyped<T> =
        typed(execute(path, jsonBody(gson.toJson(body))), type)

    suspend fun <T> get(path: String, type: Type): ApiResponseTyped<T> = typed(execute(path, null), type)

    suspend inline fun <reified T> get(path: String): ApiResponseTyped<T> =
        get(path, object : TypeToken<T>() {}.type)

    /** Posts [json] as it is and returns the answer's text, whatever its code; null when it has none. */
    suspend fun postRawJson(path: String, json: String): String? =
        send(path, jsonBody(json)).second.ifEmpty { null }

    /** Sends [bytes] as the multipart field `file`, with the upload's [fileName] and [mimeType]. */
    suspend fun <T> upload(
        path: String,
        bytes: ByteArray?,
        fileName: String?,
        mimeType: String?,
        type: Type,
    ): Uploaded<T> {
        val mediaType = (mimeType ?: "application/octet-stream").toMediaType()
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName ?: "file", (bytes ?: ByteArray(0)).toRequestBody(mediaType))
            .build()
        val response = typed<T>(execute(path, multipart), type)
        return Uploaded(response.data ?: throw ApiException(response.msg ?: "上传失败", response.code))
    }

    private fun jsonBody(json: String): RequestBody = json.toRequestBody(JSON)

    private fun url(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else AppConfig.baseURL.trimEnd('/') + (if (path.startsWith("/")) path else "/$path")

    /** Sends one request; returns the token it carried and the answer's text. */
    private suspend fun send(path: String, body: RequestBody?, timeoutMs: Long? = null): Pair<String?, String> =
        withContext(Dispatchers.IO) {
            val token = tokenProvider()?.takeIf { it.isNotEmpty() }
            val request = Request.Builder().url(url(path)).header("Accept", "application/json")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply { if (body == null) get() else post(body) }
                .build()
            val text = try {
                val caller = if (timeoutMs == null) client else client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                caller.newCall(request).execute().use { response ->
                    if (response.code == UNAUTHORIZED) unauthorized(token)
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful && text.isEmpty()) {
                        throw NetworkError(NetworkError.Type.HttpError, "网络请求失败（${response.code}）")
                    }
                    text
                }
            } catch (e: java.io.IOException) {
                throw NetworkError(NetworkError.Type.HttpError, e.message ?: "网络连接失败")
            }
            token to text
        }

    /** Sends the request and checks its envelope; returns the raw body of a successful answer. */
    private suspend fun execute(path: String, body: RequestBody?, timeoutMs: Long? = null): String {
        val (token, text) = send(path, body, timeoutMs)
        val envelope = try {
            gson.fromJson(text, ApiResponseTyped::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: throw NetworkError(NetworkError.Type.InvalidResponse, "服务器返回数据异常")
        if (envelope.code == UNAUTHORIZED) unauthorized(token)
        if (envelope.code != 0) {
            throw ApiException(envelope.msg ?: "请求失败（${envelope.code}）", envelope.code, text)
        }
        return text
    }

    private fun unauthorized(token: String?): Nothing {
        onUnauthorized(token)
        throw UnauthorizedException()
    }

    /** [type] is either the payload's type or the whole envelope's (`ApiResponseTyped<X>`). */
    private fun <T> typed(text: String, type: Type): ApiResponseTyped<T> {
        val envelopeType = if (type is ParameterizedType && type.rawType == ApiResponseTyped::class.java) type
        else TypeToken.getParameterized(ApiResponseTyped::class.java, type).type
        return try {
            gson.fromJson(text, envelopeType)
        } catch (e: JsonParseException) {
            throw NetworkError(NetworkError.Type.InvalidResponse, "服务器返回数据异常")
        }
    }
}
