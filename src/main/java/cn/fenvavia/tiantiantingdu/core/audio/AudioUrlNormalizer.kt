package cn.fenvavia.tiantiantingdu.core.audio

import cn.fenvavia.tiantiantingdu.core.AppConfig
import java.io.File

/**
 * 播放前把音频地址归一化：带协议的地址（http/https/file/content）和本机已存在的文件路径原样使用，
 * 服务端返回的相对路径拼到 [AppConfig.baseURL] 之后；空白地址返回 null（没有可播放的地址）。
 */
object AudioUrlNormalizer {
    fun normalize(url: String): String? {
        val u = url.trim()
        if (u.isEmpty()) return null
        // Spaces are the one character server paths carry unencoded.
        if (u.contains("://") || u.startsWith("file:") || u.startsWith("content:")) return u.replace(" ", "%20")
        if (u.startsWith("/") && File(u).exists()) return u
        return AppConfig.baseURL + (if (u.startsWith("/")) u else "/$u").replace(" ", "%20")
    }
}
