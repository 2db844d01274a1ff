// The backend stand-in's video dubbing endpoints (/FollowRead/*, /Share/GetWorkShareInfo): dub previews, works
// (table `follow_works`), my works and collections, the showcase, likes, collections and share info.
// A preview can't be muxed with the video here: it is a 16 kHz WAV as long as the chapter's video, each uploaded
// sentence recording placed at its sentence's start (cut to the sentence's length), silence elsewhere.
// A work's sentence details (words and their letters, standing in for phonemes) are scored from its recordings:
// each part on how much of its share of the recording is voiced, as the sentence scoring stand-in does.
package backend

import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Previews and works build on each other in a fixed order. SynthesizePreview needs the recordings
 * already stored in uploads and keeps the mixed WAV and its segments in dub_previews. CreateWork
 * must name that preview by URL and matches each subtitle sentence to a segment by its exact start
 * time to score that sentence's words. A work counts as published only when is_public is true and
 * e_audit_status is 1, which no route here sets. Until it is set, likes, collections, shares, the
 * showcase and other users' views of the work fail or leave it out; a second toggle by the same
 * user undoes the first.
 */
object DubApi : Api {
    private const val RATE = 16000

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/FollowRead/SynthesizePreview") { call ->
            call.user()
            val segments = (call.body.get("AudioSegments") as? JsonArray ?: throw Fail("缺少参数 AudioSegments")).map { it.asJsonObject }
            if (segments.isEmpty()) throw Fail("没有配音录音")
            val placed = segments.map { seg ->
                val url = seg.get("AudioUrl")?.asString.orEmpty()
                val upload = store.find("uploads") { "/uploads/${it["guid"]}/" in url } ?: throw Fail("录音不存在，请重新录音")
                Triple(upload, seg.get("StartTime").asDouble, seg.get("MaxDuration").asDouble)
            }
            val videoUrl = call.require("VideoUrl")
            val chapter = videoUrl.substringAfterLast('/').substringBeforeLast('.')
            val videoSeconds = store.table("book_paragraphs").filter { it["fk_chapter__guid"] == chapter }.sumOf { (it["seconds"] as Number).toDouble() }
            val pcm = ShortArray((maxOf(videoSeconds, placed.maxOf { it.second + it.third }) * RATE).toInt())
            for ((upload, start, max) in placed) {
                val wav = Wav.read(upload["bytes"] as ByteArray) ?: throw Fail("录音格式无效")
                val count = minOf((max * RATE).toInt(), (wav.seconds * RATE).toInt())
                val at = (start * RATE).toInt()
                for (i in 0 until count) {
                    if (at + i < pcm.size) pcm[at + i] = wav.samples[(i.toLong() * wav.sampleRate / RATE).toInt()]
                }
            }
            val bytes = ByteArray(pcm.size * 2)
            pcm.forEachIndexed { i, s -> bytes[2 * i] = s.toByte(); bytes[2 * i + 1] = (s.toInt() shr 8).toByte() }
            val guid = store.newGuid()
            store.table("dub_previews").add(mutableMapOf(
                "guid" to guid, "video_url" to videoUrl, "bytes" to Wav.encode(RATE, bytes), "seconds" to pcm.size.toDouble() / RATE,
                "segments" to placed.map { (upload, start, _) -> mapOf("upload" to upload, "start" to start) },
            ))
            mapOf("preview_url" to "/dub_preview/$guid.wav")
        }
        prefix("/dub_preview/") { call ->
            val guid = call.path.substringAfterLast('/').substringBeforeLast('.')
            val preview = store.find("dub_previews") { it["guid"] == guid } ?: throw Fail("文件不存在", 404)
            Raw(preview["bytes"] as ByteArray, "audio/wav")
        }
        route("/FollowRead/CreateWork") { call ->
            val user = call.user()
            val previewUrl = call.require("PreviewVideoUrl")
            val preview = store.find("dub_previews") { previewUrl.endsWith("/dub_preview/${it["guid"]}.wav") }
                ?: throw Fail("预览不存在，请重新合成")
            val sentences: List<MutableMap<String, Any?>> = backend.gson.fromJson(call.require("SubtitleData"),
                object : TypeToken<List<MutableMap<String, Any?>>>() {}.type)
            @Suppress("UNCHECKED_CAST")
            val segments = preview["segments"] as List<Map<String, Any?>>
            for (sentence in sentences) {
                val segment = segments.firstOrNull { it["start"] == (sentence["start"] as? Number)?.toDouble() } ?: continue
                val upload = segment["upload"] as Row
                val wav = Wav.read(upload["bytes"] as ByteArray) ?: continue
                sentence["words"] = words(wav, sentence["en"] as? String ?: "")
                sentence["my_audio_url"] = "https://api.example/uploads/${upload["guid"]}/${upload["name"]}"
            }
            val public = call.param("IsPublic") == "true"
            val guid = store.newGuid()
            store.table("follow_works").add(mutableMapOf(
                "guid" to guid, "user_guid" to user["guid"], "book_guid" to call.param("BookGuid"), "chapter_guid" to call.param("ChapterGuid"),
                "title" to call.require("Title"), "book_name" to call.param("BookName"), "video_url" to call.param("VideoUrl"),
                "audio_url" to call.param("AudioUrl"), "merged_video_url" to previewUrl,
                "total_score" to num(call, "TotalScore"), "pronunciation" to num(call, "Pronunciation"), "fluency" to num(call, "Fluency"),
                "integrity" to num(call, "Integrity"), "rhythm" to num(call, "Rhythm"), "duration" to (preview["seconds"] as Double).roundToInt(),
                "subtitle_data" to backend.gson.toJson(sentences), "timeline_version" to (call.param("TimelineVersion")?.toDoubleOrNull()?.toInt() ?: 1),
                // A public work waits for review by people; a private one is not reviewed.
                "is_public" to public, "e_audit_status" to (if (public) 0 else null), "audit_reason" to null, "status" to 2,
                "likes" to mutableListOf<Any?>(), "collects" to mutableListOf<Any?>(), "time_create" to store.now(),
            ))
            mapOf("guid" to guid, "status" to 2, "reused" to false)
        }
        route("/FollowRead/PublishWork") { call ->
            val work = mine(store, call)
            work["is_public"] = true; work["e_audit_status"] = 0; work["audit_reason"] = null
            null
        }
        route("/FollowRead/DeleteWork") { call ->
            store.table("follow_works").remove(mine(store, call))
            null
        }
        route("/FollowRead/GetWorkStatus") { call ->
            val work = mine(store, call)
            mapOf("status" to work["status"], "merged_video_url" to work["merged_video_url"], "cover_url" to cover(work), "duration" to work["duration"])
        }
        route("/FollowRead/MyWorks") { call ->
            val user = call.user()
            page(call, store.table("follow_works").filter { it["user_guid"] == user["guid"] }) { dto(store, it, user) }
        }
        route("/FollowRead/MyCollections") { call ->
            val user = call.user()
            page(call, store.table("follow_works").filter { published(it) && user["guid"] in list(it, "collects") }) { dto(store, it, user) }
        }
        route("/FollowRead/ShowcaseList") { call ->
            val user = call.userOrNull()
            val days = when (call.param("timeFilter")) { "today" -> 1; "week" -> 7; else -> 30 }
            val since = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - days * 86_400_000L))
            val rows = store.table("follow_works").filter { published(it) && (it["time_create"] as String) >= since }
                .let { rows -> if (call.param("sort") == "hot") rows.sortedByDescending { list(it, "likes").size } else rows }
            page(call, rows) { dto(store, it, user) }
        }
        route("/FollowRead/WorkDetail") { call ->
            val user = call.userOrNull()
            val work = store.find("follow_works") { it["guid"] == call.require("workGuid") }
                ?.takeIf { published(it) || (user != null && it["user_guid"] == user["guid"]) } ?: throw Fail("作品不存在")
            work["play_count"] = ((work["play_count"] as? Number)?.toInt() ?: 0) + 1
            dto(store, work, user)
        }
        route("/FollowRead/ToggleLike") { call ->
            val user = call.user()
            val likes = list(visible(store, call), "likes")
            if (!likes.remove(user["guid"])) likes.add(user["guid"])
            mapOf("is_liked" to (user["guid"] in likes), "like_count" to likes.size)
        }
        route("/FollowRead/ToggleCollect") { call ->
            val user = call.user()
            val collects = list(visible(store, call), "collects")
            if (!collects.remove(user["guid"])) collects.add(user["guid"])
            mapOf("is_collected" to (user["guid"] in collects), "collect_count" to collects.size)
        }
        route("/Share/GetWorkShareInfo") { call ->
            call.user()
            val work = visible(store, call)
            mapOf(
                "share_code" to work["guid"].toString().take(8), "share_url" to "https://api.example/share/work/${work["guid"]}",
                "title" to work["title"], "description" to "${work["book_name"]} 配音作品，得分 ${(work["total_score"] as Double).roundToInt()}",
                "cover_url" to cover(work), "total_score" to work["total_score"],
            )
        }
    }

    private fun num(call: Call, name: String): Double = call.param(name)?.toDoubleOrNull() ?: 0.0

    private fun published(work: Row) = work["is_public"] == true && (work["e_audit_status"] as? Number)?.toInt() == 1

    private fun mine(store: Store, call: Call): Row {
        val user = call.user()
        return store.find("follow_works") { it["guid"] == (call.param("WorkGuid") ?: call.param("workGuid")) && it["user_guid"] == user["guid"] }
            ?: throw Fail("作品不存在")
    }

    /** The published work the request names: likes, collections and shares need one. */
    private fun visible(store: Store, call: Call): Row =
        store.find("follow_works") { it["guid"] == call.require("WorkGuid") }?.takeIf(::published) ?: throw Fail("作品尚未发布")

    @Suppress("UNCHECKED_CAST")
    private fun list(work: Row, name: String) = work.getOrPut(name) { mutableListOf<Any?>() } as MutableList<Any?>

    private fun cover(work: Row) = "https://audio.example/media/book/cover/${work["book_guid"]}.png"

    private fun dto(store: Store, work: Row, user: Row?): Map<String, Any?> {
        val author = store.find("users") { it["guid"] == work["user_guid"] }
        return mapOf(
            "guid" to work["guid"], "title" to work["title"], "book_name" to work["book_name"], "fk_book__guid" to work["book_guid"],
            "fk_chapter__guid" to work["chapter_guid"], "video_url" to work["video_url"], "merged_video_url" to work["merged_video_url"],
            "audio_url" to work["audio_url"], "cover_url" to cover(work), "total_score" to work["total_score"],
            "pronunciation" to work["pronunciation"], "fluency" to work["fluency"], "integrity" to work["integrity"], "rhythm" to work["rhythm"],
            "duration" to work["duration"], "like_count" to list(work, "likes").size, "collect_count" to list(work, "collects").size,
            "play_count" to (work["play_count"] ?: 0), "status" to work["status"], "e_audit_status" to work["e_audit_status"],
            "audit_reason" to work["audit_reason"], "is_public" to work["is_public"],
            "is_liked" to (user != null && user["guid"] in list(work, "likes")), "is_collected" to (user != null && user["guid"] in list(work, "collects")),
            "is_mine" to (user != null && work["user_guid"] == user["guid"]), "author_name" to author?.get("nickname"),
            "author_avatar" to author?.get("image_url"), "subtitle_data" to work["subtitle_data"],
            "timeline_version" to work["timeline_version"], "time_create" to work["time_create"],
        )
    }

    /** One page (pageIndex from 1) of [rows], newest first, with the total count. */
    private fun page(call: Call, rows: List<Row>, map: (Row) -> Any?): Map<String, Any?> {
        val index = (call.param("pageIndex")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.param("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val sorted = if (call.param("sort") == "hot") rows else rows.sortedByDescending { it["time_create"] as String }
        return mapOf("list" to sorted.drop((index - 1) * size).take(size).map(map), "total" to rows.size)
    }

    /** Each word of [text] scored on its share of the recording, and each of its letters on its part of that share. */
    private fun words(wav: Wav, text: String): List<Map<String, Any?>> {
        val frameLen = wav.sampleRate / 50
        val voiced = (0 until wav.samples.size / frameLen).map { f ->
            var sum = 0.0
            for (i in f * frameLen until (f + 1) * frameLen) { val s = wav.samples[i] / 32768.0; sum += s * s }
            sqrt(sum / frameLen) >= 0.02
        }
        fun share(from: Int, to: Int) = if (to > from) 100.0 * voiced.subList(from, to).count { it } / (to - from) else 0.0
        val words = text.split(Regex("[^A-Za-z']+")).filter { it.isNotEmpty() }
        return words.mapIndexed { i, word ->
            val from = voiced.size * i / words.size
            val to = voiced.size * (i + 1) / words.size
            val letters = word.filter { it.isLetter() }.lowercase()
            mapOf("text" to word, "score" to share(from, to).roundToInt(), "phonemes" to letters.mapIndexed { j, c ->
                mapOf("symbol" to c.toString(), "score" to share(from + (to - from) * j / letters.length, from + (to - from) * (j + 1) / letters.length).roundToInt())
            })
        }
    }
}
