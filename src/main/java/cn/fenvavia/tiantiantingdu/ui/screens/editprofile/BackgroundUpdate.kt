/*
 * Copies an image chosen by content URI into a fixed local file on the IO dispatcher, then points
 * the background path state at that file and shows a success toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.editprofile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateBackground(
    bgFile: File,
    context: Context,
    uri: Uri,
    localBackgroundPath: MutableState<String?>,
) {
    // 将所选图片复制到本地背景文件
    val copied = withContext(Dispatchers.IO) {
        runCatching {
            bgFile.parentFile?.mkdirs()
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(bgFile).use { output -> input.copyTo(output) }
            } ?: error("no input stream")
        }.isSuccess
    }
    // Any failure, including a null input stream, ends here silently and leaves the path state
    // unchanged.
    if (!copied) return
    localBackgroundPath.value = bgFile.absolutePath
    ToastManager.success("背景已更换")
}
