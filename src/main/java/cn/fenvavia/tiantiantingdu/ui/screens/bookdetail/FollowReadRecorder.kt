/*
 * Wraps AudioRecorderManager for chapter read-along: check the microphone permission, start
 * recording, stop to get the file, then upload and score. `uploadAndEvaluate` works on the most
 * recent recording, so it belongs after `stopRecording`. The Gson TypeToken tells the manager to
 * parse the reply as VoiceEvaluation.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cn.fenvavia.tiantiantingdu.core.audio.AudioRecorderManager
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * 章节跟读录音：录音与单词跟读共用 [AudioRecorderManager]（WavRecorder），
 * 上传后按原句评分（/Upload/UploadFile → /VoiceEvaluation/EvaluateSentence）。
 */
object FollowReadRecorder {

    /**
     * True only when RECORD_AUDIO is currently granted.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun startRecording(context: Context) {
        AudioRecorderManager.startRecording()
    }

    /** 停止录音；没有录到声音时返回 null。 */
    fun stopRecording(): File? = AudioRecorderManager.stopRecording()?.let(::File)

    /** 上传最近的录音并评分；没有录音、上传或评分失败时返回 null。 */
    suspend fun uploadAndEvaluate(refText: String): VoiceEvaluation? =
        AudioRecorderManager.uploadAndEvaluate(refText, object : TypeToken<VoiceEvaluation>() {}.type)
}
