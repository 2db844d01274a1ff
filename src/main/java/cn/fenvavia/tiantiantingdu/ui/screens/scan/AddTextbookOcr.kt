/*
 * Reads an image from a content Uri on the IO dispatcher, sends its bytes to
 * ScanRepository.ocrRecognize, and puts any non-empty text into the caller's state, reporting each
 * outcome with a toast. recognizeTextbookOcr sets the loading flag before reading and clears it
 * once the read fails or recognition ends. recognizeFromImage wraps it with a throwaway state, so
 * the caller gets only non-empty text, through a callback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recognizeTextbookOcr(
    context: Context,
    uri: Uri,
    sentenceValue: MutableState<String>,
    isOcrLoading: MutableState<Boolean>,
) {
    // Set before the file read so the UI shows loading during both the IO and OCR steps.
    isOcrLoading.value = true

    // 读取图片字节
    val bytes = withContext(Dispatchers.IO) {
        try {
            // A null stream and any thrown error both end up as null bytes, handled by the check
            // below.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Throwable) {
            null
        }
    }

    if (bytes == null) {
        ToastManager.error("图片处理失败")
        isOcrLoading.value = false
        return
    }

    try {
        val text = ScanRepository.ocrRecognize(bytes)
        // A null or empty result counts as nothing recognized and leaves sentenceValue as it was.
        if (!text.isNullOrEmpty()) {
            sentenceValue.value = text
            ToastManager.success("识别成功")
        } else {
            ToastManager.warning("未识别到文字内容")
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation reaches the caller instead of being reported as an
        // OCR failure.
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "OCR 识别失败")
    }

    isOcrLoading.value = false
}

/**
 * 选图后识别文字：识别中置 [isRecognizing]，识别出文字时交给 [onResult]（替换句子内容）。
 */
internal suspend fun recognizeFromImage(
    isRecognizing: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    onResult: (String) -> Unit,
) {
    // The local state collects the text, so onResult is skipped when nothing was recognized or
    // recognition failed.
    val text = mutableStateOf("")
    recognizeTextbookOcr(context, uri, text, isRecognizing)
    if (text.value.isNotEmpty()) onResult(text.value)
}
