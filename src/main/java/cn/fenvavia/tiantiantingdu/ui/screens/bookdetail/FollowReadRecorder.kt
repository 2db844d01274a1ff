package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cn.fenvavia.tiantiantingdu.core.audio.AudioRecorderManager
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * 章节跟读录音：录音与单词跟读共用 [AudioRecorderManager]（WavRecorder），
 * 上传后按原句评分（/Upload/UploadFile → /VoiceEvaluation/EvaluateSentence）。
 */
object FollowReadRecorder {

    private var lastFile: File? = null

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun startRecording(context: Context) {
        lastFile = null
        AudioRecorderManager.startRecording()
    }

    /** 停止录音；没有录到声音时返回 null。 */
    fun stopRecording(): File? {
        lastFile = AudioRecorderManager.stopRecording()?.let(::File)
        return lastFile
    }

    /** 上传最近的录音并评分；没有录音、上传或评分失败时返回 null。 */
    suspend fun uploadAndEvaluate(refText: String): VoiceEvaluation? {
        val file = lastFile ?: return null
        return runCatching {
            val upload = ApiClient.upload<UploadFileData>(
                "/Upload/UploadFile", file.readBytes(), file.name, "audio/wav",
                object : TypeToken<UploadFileData>() {}.type,
            )
            val audioGuid = upload.data.guid ?: return null
            ApiClient.post<VoiceEvaluation>(
                "/VoiceEvaluation/EvaluateSentence",
                mapOf("AudioGuid" to audioGuid, "RefText" to refText),
                object : TypeToken<VoiceEvaluation>() {}.type,
            ).data
        }.getOrNull()
    }
}
