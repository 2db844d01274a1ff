/*
 * Fetches share info for a work and passes it to the system share sheet as plain text. It shows
 * error toasts when the info is missing or the call fails, and clears isSharing afterwards in
 * every case.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

internal suspend fun shareWork(
    workGuid: String,
    context: Context,
    isSharing: MutableState<Boolean>
) {
    try {
        val shareInfo = FollowReadApi.getWorkShareInfo(workGuid)
        if (shareInfo != null) {
            // Title and link go on separate lines, and a missing title or URL becomes empty text
            // rather than "null".
            val shareText = "${shareInfo.title ?: ""} \n${shareInfo.share_url ?: ""}"
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            context.startActivity(Intent.createChooser(shareIntent, "分享作品"))
        } else {
            ToastManager.error("分享信息获取失败")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Exceptions thrown by startActivity also end up here.
        ToastManager.error(e.message ?: "分享失败，请重试")
    } finally {
        isSharing.value = false
    }
}
