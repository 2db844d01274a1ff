/*
 * Reads the image at the given URI, uploads it, sets the returned address as the cover of the
 * given textbook item, and then reloads the list. The work runs as a coroutine in the caller's
 * scope, and only the file read is moved to the IO dispatcher. Any failure is shown as an error
 * toast instead of being thrown. In every outcome the caller's uploading flag and selected item
 * are reset.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun uploadCover(
    context: Context,
    uri: Uri,
    item: ScanTextbookItem,
    isUploadingCover: MutableState<Boolean>,
    coverEditingItem: MutableState<ScanTextbookItem?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    loadError: MutableState<String?>,
    list: MutableState<List<ScanTextbookItem>>,
) {
    scope.launch {
        try {
            val imageBytes = withContext(Dispatchers.IO) {
                // A null stream or null result falls through to the exception below, so a missing
                // image reaches the error toast like any other failure.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: throw IllegalStateException("无法读取所选图片")
            val uploadResponse = ScanRepository.uploadImage(imageBytes)
            // Falls back to url_path, then image_url, when the response has no url
            val uploadedUrl = (uploadResponse?.url ?: "")
                .ifEmpty { uploadResponse?.url_path ?: uploadResponse?.image_url ?: "" }
            if (uploadedUrl.isEmpty()) throw IllegalStateException("图片上传失败")
            ScanRepository.editCover(item.guid ?: "", uploadedUrl)
            ToastManager.success("修改成功")
            // The list reloads only after the cover edit has succeeded, so it is not refreshed for
            // a failed upload.
            loadList(
                isLoading = isLoading,
                reloadRequested = reloadRequested,
                loadError = loadError,
                list = list,
            )
        } catch (c: CancellationException) {
            // This rethrows cancellation so that the general catch below does not report it as an
            // error toast.
            throw c
        } catch (e: Exception) {
            ToastManager.error(e.message ?: "修改失败，请重试")
        } finally {
            // Because this is in finally, both states are cleared on success, failure and
            // cancellation alike.
            isUploadingCover.value = false
            coverEditingItem.value = null
        }
    }
}
