/*
 * Turns raw audio addresses from the server, recordings and downloads into something a player can
 * open. URL forms are checked before file paths.
 */
package cn.fenvavia.tiantiantingdu.core.audio

import cn.fenvavia.tiantiantingdu.core.AppConfig
import java.io.File

/**
 * 把接口返回的音频地址整理成播放器可用的地址：完整 URL 原样（空格转义），`//host/...` 补 https，
 * 本机已存在的文件路径原样，其余相对路径拼到服务地址之后。空白地址返回 null。
 */
object AudioUrlNormalizer {
    private val SCHEMES = listOf("http://", "https://", "file://", "content://")

    fun normalize(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A path starting with "/" whose file does not exist falls through to the last branch and
        // is joined to the server address.
        return when {
            SCHEMES.any { value.startsWith(it, ignoreCase = true) } -> value.replace(" ", "%20")
            value.startsWith("//") -> "https:" + value.replace(" ", "%20")
            // Recordings and downloads are played from their absolute path.
            value.startsWith("/") && File(value).exists() -> value
            else -> AppConfig.baseURL.trimEnd('/') + "/" + value.trimStart('/').replace(" ", "%20")
        }
    }
}
