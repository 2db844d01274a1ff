/*
 * Reads the picked image's bytes on the IO dispatcher, saves them unchanged and then shows a
 * success toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.Context
import android.net.Uri

import cn.fenvavia.tiantiantingdu.core.ProfileBackgroundStore
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 选图后直接保存原始字节（不裁切不压缩）；读取失败时不做任何处理 */
internal suspend fun pickProfileBackground(context: Context, uri: Uri) {
    val bytes = withContext(Dispatchers.IO) {
        // Exceptions and a null stream both end up as null, which returns before anything is saved
        // or toasted.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    } ?: return
    ProfileBackgroundStore.save(bytes)
    ToastManager.success("背景已更换")
}
