/*
 * Connects follow-read recordings to the backend through ApiClient: it uploads audio as WAV bytes,
 * scores them against a reference text and publishes daily results. uploadAndEvaluate chains the
 * private upload, then evaluate with the returned guid, and then builds a playable URL from the
 * upload reply. Each call builds a Gson TypeToken so ApiClient can parse the reply, and returns
 * only its data field. The object keeps no state between calls.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.model.UploadData
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import cn.fenvavia.tiantiantingdu.data.net.ApiClient

import com.google.gson.reflect.TypeToken

import java.io.File

object FollowReadRepository {

    /**
     * Reads the whole file into memory before posting it as recording.wav, and returns null when
     * the reply has no data.
     */
    private suspend fun uploadAudioData(file: File): UploadData? {
        val bytes = file.readBytes()
        val type = object : TypeToken<UploadData>() {}.type
        val resp = ApiClient.upload<UploadData>("/Upload/UploadFile", bytes, "recording.wav", "audio/wav", type)
        return resp.data
    }

    suspend fun uploadAudio(file: File): String? {
        return uploadAudioData(file)?.guid
    }

    /**
     * Prefers a non-empty url_path. Otherwise it returns an absolute url unchanged, or joins a
     * relative one onto a fixed base with exactly one slash, so "a/b.wav" and "/a/b.wav" both
     * become base + "/a/b.wav". It returns "" when both fields are null or empty.
     */
    private fun resolveUploadUrl(up: UploadData): String {
        val direct = up.url_path?.takeIf { it.isNotEmpty() }
        if (direct != null) return direct
        val raw = up.url?.takeIf { it.isNotEmpty() } ?: return ""
        val isAbsolute = raw.startsWith("http://") || raw.startsWith("https://")
        if (isAbsolute) return raw
        val base = "https://en.api.example".trimEnd('/')
        return base + (if (raw.startsWith("/")) raw else "/$raw")
    }

    suspend fun evaluate(audioGuid: String, refText: String): VoiceEvaluation? {
        val type = object : TypeToken<VoiceEvaluation>() {}.type
        val body = mapOf("AudioGuid" to audioGuid, "RefText" to refText)
        return ApiClient.post<VoiceEvaluation>("/VoiceEvaluation/EvaluateSentence", body, type).data
    }

    // 上传录音后评测，返回评测结果、音频 guid 和音频地址
    data class UploadEvalResult(
        val eval: VoiceEvaluation,
        val audioGuid: String,
        val audioUrl: String
    )
    /**
     * Returns null at the first missing piece: no upload data, no guid, or no evaluation. The URL
     * can still be "" when the upload reply has no path.
     */
    suspend fun uploadAndEvaluate(file: File, refText: String): UploadEvalResult? {
        val up = uploadAudioData(file) ?: return null
        val audioGuid = up.guid ?: return null
        val eval = evaluate(audioGuid, refText) ?: return null
        return UploadEvalResult(
            eval = eval,
            audioGuid = audioGuid,
            audioUrl = resolveUploadUrl(up)
        )
    }

    // 每日跟读：发布跟读结果
    suspend fun publishDailyFollow(
        sentenceGuid: String,
        recommendDate: String,
        refText: String,
        audioGuid: String,
        eval: VoiceEvaluation,
        totalScore: Int
    ) {
        // AudioUrl and AudioDuration are always sent as empty and zero. The five sub-scores come
        // from eval, while totalScore is passed in separately.
        val type = object : TypeToken<EmptyResponse>() {}.type
        val req = mapOf(
            "SentenceGuid" to sentenceGuid,
            "RecommendDate" to recommendDate,
            "RefText" to refText,
            "AudioGuid" to audioGuid,
            "AudioUrl" to "",
            "AudioDuration" to 0,
            "TotalScore" to totalScore,
            "Pronunciation" to eval.pronunciationV,
            "Fluency" to eval.fluencyV,
            "Integrity" to eval.integrityV,
            "Rhythm" to eval.rhythmV,
            "Speed" to eval.speedV
        )
        // The parsed reply is dropped, and the function returns nothing.
        ApiClient.post<EmptyResponse>("/DailySentenceFollow/Publish", req, type)
    }

}
