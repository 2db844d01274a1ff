/*
 * Sends a blocking HTTP HEAD through CastingManager.client and returns whether the status is 2xx;
 * any thrown error yields false.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlin.io.use

import okhttp3.Request

/**
 * 立即探测视频 URL 是否可达（HTTP HEAD），任何异常都视为不可达。
 */
internal suspend fun probeVideoExists(url: String): Boolean =
    runCatching {
        val request = Request.Builder().url(url).head().build()
        CastingManager.client.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    }.getOrDefault(false)
