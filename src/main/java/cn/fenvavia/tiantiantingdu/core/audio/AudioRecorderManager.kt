package cn.fenvavia.tiantiantingdu.core.audio

import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

/**
 * 跟读录音：用 [WavRecorder] 录一段 16 kHz 单声道 WAV，可回放「我的发音」，
 * 上传后按参考文本评分（/Upload/UploadFile → /VoiceEvaluation/EvaluateSentence）。
 */
object AudioRecorderManager {

    private var recorder: WavRecorder? = null

    /** 最近一次录好的文件；新录音开始时清空。 */
    private var lastFile: File? = null

    fun isRecording(): Boolean = recorder != null

    /** 已在录音时不重复开始。 */
    fun startRecording() {
        if (recorder != null) return
        lastFile = null
        recorder = WavRecorder().also { it.start() }
    }

    /** 停止录音，返回录音文件路径；没在录音或文件没有内容时返回 null。 */
    fun stopRecording(): String? {
        val r = recorder ?: return null
        recorder = null
        // A file holding only the 44-byte header has no samples to play or score.
        lastFile = r.stop()?.takeIf { it.exists() && it.length() > 44 }
        return lastFile?.absolutePath
    }

    fun playMyRecording() {
        AudioPlayerManager.play(lastFile?.absolutePath)
    }

    /** 上传最近的录音并评分；没有录音、上传或评分失败时返回 null。 */
    suspend fun uploadAndEvaluate(refText: String): VoiceEvaluation? =
        uploadAndEvaluate(refText, object : TypeToken<VoiceEvaluation>() {}.type)

    /** The same, the score read as [type] (a screen's own evaluation class). */
    suspend fun <T> uploadAndEvaluate(refText: String, type: Type): T? {
        val file = lastFile ?: return null
        return runCatching {
            val upload = ApiClient.upload<UploadGuidData>(
                "/Upload/UploadFile", file.readBytes(), file.name, "audio/wav",
                object : TypeToken<UploadGuidData>() {}.type,
            )
            val audioGuid = upload.data.guid ?: return null
            ApiClient.post<T>(
                "/VoiceEvaluation/EvaluateSentence",
                mapOf("AudioGuid" to audioGuid, "RefText" to refText),
                type,
            ).data
        }.getOrNull()
    }
}
