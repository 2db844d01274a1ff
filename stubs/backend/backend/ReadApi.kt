// The backend stand-in's Read tab endpoints: the daily sentence and word video (dated relative to today in
// Asia/Shanghai by their seed's days_ago), the daily sentence's follow recordings (publish, lists, likes),
// book types and book pages, content review (restrictions and appeals) and sentence scoring.
// Speech scoring is a service that can't be had: its stand-in scores the uploaded WAV from its own samples
// (voiced time against the reference text's length, pauses, speed and loudness). Media files (table `media`)
// are tones made here as WAV; the word "video" is such a WAV too (media3 plays it as an audio-only clip).
package backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object ReadApi : Api {
    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/daily_recommend/GetToday") { _ ->
            val sentence = store.table("daily_sentences").filter { daysAgo(it) >= 0 }.minByOrNull { daysAgo(it) }
            val video = store.table("daily_word_videos").filter { daysAgo(it) >= 0 }.minByOrNull { daysAgo(it) }
            mapOf(
                "RecommendDate" to date(0),
                "Sentence" to sentence?.let { sentenceDto(it) },
                "WordVideo" to video?.let {
                    mapOf(
                        "Guid" to it["guid"], "Word" to it["word"], "VideoUrl" to it["video_url"],
                        "VideoPosterUrl" to it["poster_url"], "SymbolEn" to it["symbol_en"], "SymbolUs" to it["symbol_us"],
                        "Translation" to it["translation"], "VoiceEnUrl" to it["voice_en_url"], "VoiceUsUrl" to it["voice_us_url"],
                    )
                },
            )
        }
        route("/daily_recommend/GetRecentSentences") { call ->
            val days = call.param("days")?.toIntOrNull() ?: 7
            store.table("daily_sentences").filter { daysAgo(it) in 0 until days }.sortedBy { daysAgo(it) }
                .map { mapOf("RecommendDate" to date(daysAgo(it)), "Sentence" to sentenceDto(it)) }
        }
        route("/daily_recommend/IncrementFollowCount") { call ->
            val sentence = sentence(store, call.require("SentenceGuid"), call.require("RecommendDate"))
            sentence["follow_count"] = ((sentence["follow_count"] as? Number)?.toLong() ?: 0L) + 1
            null
        }
        route("/DailySentenceFollow/List") { call ->
            val user = call.userOrNull()
            val rows = follows(store, call).filter { (it["e_audit_status"] as Number).toInt() == 1 }
            page(call, rows) { followItem(store, it, user) }
        }
        route("/DailySentenceFollow/MyList") { call ->
            val user = call.user()
            val rows = follows(store, call).filter { it["user_guid"] == user["guid"] }
            page(call, rows) { followItem(store, it, user) }
        }
        route("/DailySentenceFollow/Publish") { call ->
            val user = call.user()
            activeRestriction(store, user, "mute")?.let { throw Fail("你已被禁言：${it["reason"]}，暂不能发布跟读") }
            val sentence = sentence(store, call.require("SentenceGuid"), call.require("RecommendDate"))
            val audioGuid = call.require("AudioGuid")
            val upload = store.find("uploads") { it["guid"] == audioGuid } ?: throw Fail("录音不存在，请重新录音")
            val wav = Wav.read(upload["bytes"] as ByteArray) ?: throw Fail("录音格式无效")
            val guid = store.newGuid()
            store.table("daily_follows").add(mutableMapOf(
                "guid" to guid, "sentence_guid" to sentence["guid"], "user_guid" to user["guid"],
                "ref_text" to (call.param("RefText") ?: sentence["en_text"]),
                "audio_url" to "https://api.example/uploads/$audioGuid/${upload["name"]}",
                "audio_duration" to wav.seconds.roundToInt().coerceAtLeast(1),
                "total_score" to (call.param("TotalScore")?.toDoubleOrNull() ?: 0.0),
                // Content review is done by people later: a new recording waits for it.
                "e_audit_status" to 0, "audit_reason" to null, "likes" to mutableListOf<Any?>(), "time_create" to store.now(),
            ))
            mapOf("guid" to guid)
        }
        route("/DailySentenceFollow/ToggleLike") { call ->
            val user = call.user()
            val follow = store.find("daily_follows") { it["guid"] == call.require("FollowGuid") } ?: throw Fail("跟读不存在")
            if ((follow["e_audit_status"] as Number).toInt() != 1) throw Fail("该跟读尚未发布")
            @Suppress("UNCHECKED_CAST")
            val likes = follow.getOrPut("likes") { mutableListOf<Any?>() } as MutableList<Any?>
            if (!likes.remove(user["guid"])) likes.add(user["guid"])
            mapOf("is_liked" to (user["guid"] in likes), "like_count" to likes.size)
        }
        route("/book/GetBookTypes") { _ ->
            store.table("book_types").map { type ->
                mapOf(
                    "id" to type["id"], "guid" to type["guid"], "name" to type["name"],
                    "children" to store.table("book_categories").filter { it["type_guid"] == type["guid"] }
                        .map { mapOf("id" to it["id"], "guid" to it["guid"], "name" to it["name"]) },
                )
            }
        }
        route("/book/GetPages") { call ->
            val books = store.table("books").filter { it["class_guid"] == call.require("class_guid") }
            mapOf("Data" to books.map { it - "class_guid" }, "TotalNum" to books.size)
        }
        route("/ugc_review/MyRestrictions") { call ->
            val user = call.user()
            val mute = activeRestriction(store, user, "mute")
            val ban = activeRestriction(store, user, "ban")
            mapOf(
                "muted" to (mute != null), "mute_reason" to mute?.get("reason"), "mute_expires_at" to mute?.get("expires_at"),
                "banned" to (ban != null), "ban_reason" to ban?.get("reason"), "ban_expires_at" to ban?.get("expires_at"),
            )
        }
        route("/ugc_review/SubmitAppeal") { call ->
            val user = call.user()
            val type = call.require("target_type")
            val target = call.require("target_guid")
            val reason = call.param("reason")?.trim().orEmpty()
            if (reason.isEmpty()) throw Fail("请填写申诉理由")
            if (type == "daily_follow") {
                val follow = store.find("daily_follows") { it["guid"] == target && it["user_guid"] == user["guid"] }
                    ?: throw Fail("申诉对象不存在")
                if ((follow["e_audit_status"] as Number).toInt() !in listOf(2, 3)) throw Fail("该内容无需申诉")
            }
            if (type == "follow_work") {
                val work = store.find("follow_works") { it["guid"] == target && it["user_guid"] == user["guid"] } ?: throw Fail("申诉对象不存在")
                if ((work["e_audit_status"] as? Number)?.toInt() !in listOf(2, 3)) throw Fail("该内容无需申诉")
            }
            val appeals = store.table("ugc_appeals")
            if (appeals.any { it["target_guid"] == target && it["user_guid"] == user["guid"] && (it["status"] as Number).toInt() == 0 }) {
                throw Fail("该内容已有申诉在处理中")
            }
            appeals.add(mutableMapOf(
                "guid" to store.newGuid(), "user_guid" to user["guid"], "target_type" to type, "target_guid" to target,
                "reason" to reason, "status" to 0, "resolution_reason" to null, "time_create" to store.now(), "time_update" to store.now(),
            ))
            null
        }
        route("/ugc_review/MyAppeals") { call ->
            val user = call.user()
            val rows = store.table("ugc_appeals").filter { it["user_guid"] == user["guid"] }.sortedByDescending { it["time_create"] as String }
            page(call, rows) { it - "user_guid" }
        }
        // Real speech evaluation judges what was said. This scorer never compares the audio with
        // the words of RefText: it uses only their count, so any speech of about the right length
        // and loudness scores well.
        route("/VoiceEvaluation/EvaluateSentence") { call ->
            call.user()
            val upload = store.find("uploads") { it["guid"] == call.require("AudioGuid") } ?: throw Fail("录音不存在，请重新录音")
            val wav = Wav.read(upload["bytes"] as ByteArray) ?: throw Fail("录音格式无效")
            Scorer.score(wav, call.require("RefText"))
        }
        prefix("/media/") { call ->
            val media = store.find("media") { it["path"] == call.path } ?: throw Fail("文件不存在", 404)
            media["served"] = ((media["served"] as? Number)?.toLong() ?: 0L) + 1
            // Every media path answers with a sine tone made from the row's hz and ms. No stored
            // recording or file content is ever returned.
            Raw(Wav.tone((media["hz"] as Number).toDouble(), (media["ms"] as Number).toInt()), "audio/wav")
        }
    }

    private fun daysAgo(row: Row): Int = (row["days_ago"] as Number).toInt()

    /** The Shanghai business date [daysAgo] days before today. */
    private fun date(daysAgo: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        .format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    private fun sentenceDto(row: Row) = mapOf(
        "Guid" to row["guid"], "EnText" to row["en_text"], "CnText" to row["cn_text"], "Tag" to row["tag"],
        "FollowCount" to row["follow_count"], "BgUrl" to row["bg_url"], "AudioUrl" to row["audio_url"],
    )

    private fun sentence(store: Store, guid: String, recommendDate: String): Row =
        store.find("daily_sentences") { it["guid"] == guid && date(daysAgo(it)) == recommendDate } ?: throw Fail("每日一句不存在")

    private fun follows(store: Store, call: Call): List<Row> {
        val sentence = sentence(store, call.require("sentenceGuid"), call.require("recommendDate"))
        return store.table("daily_follows").filter { it["sentence_guid"] == sentence["guid"] }
            .sortedByDescending { it["time_create"] as String }
    }

    private fun followItem(store: Store, row: Row, user: Row?): Map<String, Any?> {
        val author = store.find("users") { it["guid"] == row["user_guid"] }
        val sentence = store.find("daily_sentences") { it["guid"] == row["sentence_guid"] }!!
        val likes = row["likes"] as? List<*> ?: emptyList<Any?>()
        return mapOf(
            "guid" to row["guid"], "sentence_guid" to row["sentence_guid"], "recommend_date" to date(daysAgo(sentence)),
            "ref_text" to row["ref_text"], "author_name" to author?.get("nickname"), "author_avatar" to author?.get("image_url"),
            "audio_url" to row["audio_url"], "audio_duration" to row["audio_duration"], "total_score" to row["total_score"],
            "e_audit_status" to row["e_audit_status"], "audit_reason" to row["audit_reason"],
            "is_liked" to (user != null && user["guid"] in likes), "like_count" to likes.size,
            "is_mine" to (user != null && row["user_guid"] == user["guid"]),
        )
    }

    /** One page (pageIndex from 1) of [rows] with the total count. */
    private fun page(call: Call, rows: List<Row>, map: (Row) -> Any?): Map<String, Any?> {
        val index = (call.param("pageIndex")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.param("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        return mapOf("list" to rows.drop((index - 1) * size).take(size).map(map), "total" to rows.size)
    }

    /** The user's [kind] restriction ("mute" or "ban") that has not expired. */
    private fun activeRestriction(store: Store, user: Row, kind: String): Row? = store.find("ugc_restrictions") {
        it["user_guid"] == user["guid"] && it["type"] == kind && (it["expires_at"] as? String ?: "9999") > store.now()
    }
}

/** 16-bit PCM WAV: reading a recording's samples, making tones. */
class Wav(val sampleRate: Int, val samples: ShortArray) {
    val seconds: Double get() = samples.size.toDouble() / sampleRate

    companion object {
        fun read(bytes: ByteArray): Wav? {
            if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            var rate = 0
            var channels = 1
            var bits = 0
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4)
                // A recording stopped early may declare 0 bytes of data: the data then runs to the end.
                val size = buf.getInt(pos + 4).let { if (id == "data" && (it <= 0 || pos + 8 + it > bytes.size)) bytes.size - pos - 8 else it }
                if (id == "fmt ") {
                    channels = buf.getShort(pos + 10).toInt()
                    rate = buf.getInt(pos + 12)
                    bits = buf.getShort(pos + 22).toInt()
                }
                if (id == "data") {
                    if (bits != 16 || rate <= 0 || channels < 1) return null
                    val frames = size / (2 * channels)
                    return Wav(rate, ShortArray(frames) { buf.getShort(pos + 8 + it * 2 * channels) })
                }
                pos += 8 + size + (size and 1)
            }
            return null
        }

        /** A sine tone of [hz] for [ms] milliseconds, 16 kHz mono, fading in and out. */
        fun tone(hz: Double, ms: Int): ByteArray {
            val rate = 16000
            val n = rate * ms / 1000
            val data = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until n) {
                val fade = minOf(1.0, i / 800.0, (n - i) / 800.0)
                data.putShort((sin(2 * Math.PI * hz * i / rate) * 8000 * fade).toInt().toShort())
            }
            return encode(rate, data.array())
        }

        fun encode(rate: Int, pcm: ByteArray): ByteArray {
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            head.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            head.put("data".toByteArray()).putInt(pcm.size)
            return ByteArrayOutputStream().apply { write(head.array()); write(pcm) }.toByteArray()
        }
    }
}

/** The speech scoring stand-in: scores a recording from its 20 ms frames against the reference text. */
object Scorer {
    private const val FRAME_S = 0.02
    private const val VOICED_RMS = 0.02
    private const val SECONDS_A_WORD = 0.45

    fun score(wav: Wav, refText: String): Map<String, Any?> {
        val words = refText.split(Regex("[^A-Za-z']+")).filter { it.isNotEmpty() }
        val frameLen = (wav.sampleRate * FRAME_S).toInt().coerceAtLeast(1)
        val rms = (0 until wav.samples.size / frameLen).map { f ->
            var sum = 0.0
            for (i in f * frameLen until (f + 1) * frameLen) { val s = wav.samples[i] / 32768.0; sum += s * s }
            sqrt(sum / frameLen)
        }
        val voiced = rms.map { it >= VOICED_RMS }
        val voicedSeconds = voiced.count { it } * FRAME_S
        val expected = (words.size * SECONDS_A_WORD).coerceAtLeast(SECONDS_A_WORD)
        val integrity = 100 * (voicedSeconds / expected).coerceAtMost(1.0)
        // Pauses: silences of 0.4 s or more between voiced stretches.
        val first = voiced.indexOf(true)
        val last = voiced.lastIndexOf(true)
        var pauses = 0
        var run = 0
        if (first >= 0) for (i in first..last) {
            if (!voiced[i]) run++ else { if (run * FRAME_S >= 0.4) pauses++; run = 0 }
        }
        val fluency = (100.0 - 15 * pauses) * (integrity / 100)
        val spoken = if (first >= 0) (last - first + 1) * FRAME_S else 0.0
        val wordsPerMinute = if (spoken > 0) words.size / spoken * 60 else 0.0
        val speed = if (spoken > 0) (100 - abs(wordsPerMinute - 130) * 0.5).coerceIn(0.0, 100.0) else 0.0
        val loudDb = rms.filterIndexed { i, _ -> voiced[i] }.takeIf { it.isNotEmpty() }?.average()?.let { 20 * log10(it) }
        // Clear speech sits between -26 and -6 dBFS.
        val loudness = loudDb?.let { (100 - 4 * maxOf(0.0, -26 - it, it + 6)).coerceIn(0.0, 100.0) } ?: 0.0
        val pronunciation = loudness * (integrity / 100)
        val rhythm = if (spoken > 0) (100 - abs(voicedSeconds / spoken - 0.75) * 200).coerceIn(0.0, 100.0) * (integrity / 100) else 0.0
        val overall = 0.4 * pronunciation + 0.25 * fluency + 0.25 * integrity + 0.1 * rhythm
        // Each word is scored on its share of the recording: how much of it is voiced.
        val wordScores = words.mapIndexed { i, word ->
            val from = voiced.size * i / words.size
            // Each word's score comes from an equal slice of the frames, taken in order. It does
            // not come from where that word was actually spoken, so a late start lowers the first
            // words and raises none.
            val to = (voiced.size * (i + 1) / words.size).coerceAtLeast(from + 1).coerceAtMost(voiced.size)
            val share = if (to > from) voiced.subList(from, to).count { it }.toDouble() / (to - from) else 0.0
            mapOf("Word" to word, "Score" to round1(100 * share * loudness / 100))
        }
        return mapOf(
            "Overall" to round1(overall), "Pronunciation" to round1(pronunciation), "Fluency" to round1(fluency),
            "Integrity" to round1(integrity), "Rhythm" to round1(rhythm), "Speed" to round1(speed),
            "Source" to "stand-in", "Words" to wordScores,
        )
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0
}
