// The backend stand-in's book endpoints: book detail and chapters, a chapter's paragraphs (English, Chinese and
// timings), the shelf, the book's units and words, word lookup, the learner's chapter progress and watch time,
// and the chapters' media at https://audio.example/media/book/: a WAV per chapter (one tone a paragraph, as long
// as the paragraph's timing) and, for a chapter with video, an MP4 whose only track is that PCM audio (no
// picture: a video track would need a decoder that Robolectric does not have).
// dict.youdao.com (suggest and dictvoice) is an outside service: its stand-in answers from the seed's
// youdao_words and the book's words.
package backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.PI
import kotlin.math.sin

/**
 * Registers each route on the backend and answers from its shared Store, so rows written here are
 * read elsewhere: each Upsert row in user_course_records feeds GetBatchByBook, GetLast and the
 * course detail's lesson progress, and each ReportWatchDuration row in watch_records feeds the
 * watch statistics. Chapter media is built on each request from the paragraphs' seconds. That
 * makes voice_time, the lyric timestamps and the WAV or MP4 length agree: paragraphs of 65 s and
 * 10 s give lyric times 00:00.00 and 01:05.00 and 75 s of audio. A chapter with no paragraphs
 * fails with an error instead of giving empty media.
 */
object BookApi : Api {
    private const val MEDIA = "https://audio.example/media/book/"
    private const val RATE = 8000

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/book/GetBookDetail") { call ->
            val book = book(store, call.require("guid"))
            val chapters = chapters(store, book["guid"])
            book + mapOf(
                "cover_url_filepath" to MEDIA + "cover/${book["guid"]}.png",
                "total_chapters" to chapters.size,
                "video_url" to chapters.firstOrNull { it["has_video"] == true }?.let { videoUrl(it) },
            )
        }
        route("/book/GetBookChapters") { call ->
            val guid = call.body.getAsJsonObject("item")?.get("guid")?.asString ?: call.require("guid")
            chapters(store, book(store, guid)["guid"]).map { chapter ->
                mapOf(
                    "guid" to chapter["guid"], "name" to chapter["name"], "sort_index" to chapter["sort_index"],
                    "learners" to chapter["learners"], "voice_time" to duration(store, chapter["guid"]),
                    "content_url_filepath" to audioUrl(chapter), "video_url_filepath" to videoUrl(chapter),
                    "video_url" to videoUrl(chapter),
                )
            }
        }
        route("/book/GetBookparagraphes") { call ->
            val chapter = store.find("book_chapters") { it["guid"] == call.require("guid") } ?: throw Fail("章节不存在")
            var start = 0L
            val lyrics = paragraphs(store, chapter["guid"]).map { p ->
                val at = start
                start += (p["seconds"] as Number).toLong()
                mapOf(
                    "timestamp" to "%02d:%02d.00".format(at / 60, at % 60),
                    "content" to mapOf("en" to listOf(mapOf("text" to p["en"])), "zh" to p["zh"]),
                )
            }
            mapOf(
                "guid" to chapter["guid"], "title" to chapter["title"], "audio_url" to audioUrl(chapter),
                "video_url" to videoUrl(chapter), "ai_analysis_status" to (chapter["ai_analysis_status"] ?: 0), "lyric_list" to lyrics,
            )
        }
        route("/book/GetInfo") { call ->
            val id = call.require("fk_book__id").toDouble().toLong()
            val book = store.find("books") { (it["id"] as Number).toLong() == id } ?: throw Fail("书籍不存在")
            mapOf(
                "title" to book["title"], "cover_url_filepath" to MEDIA + "cover/${book["guid"]}.png",
                "version_name" to book["version_name"], "upload_desc" to book["description"],
                "textbook_uints" to units(store, id),
            )
        }
        route("/book_unit/GetUnitList") { call ->
            units(store, itemId(call, "fk_book__id") ?: throw Fail("缺少参数 fk_book__id"))
                .map { u -> u + ("sumWords" to store.table("book_unit_words").count { num(it["fk_book_unit__id"]) == num(u["id"]) }) }
        }
        route("/book_unit_word/GetWordList") { call ->
            val bookId = itemId(call, "fk_book__id")
            val unitId = itemId(call, "fk_book_unit__id")
            store.table("book_unit_words")
                .filter { (bookId == null || num(it["fk_book__id"]) == bookId) && (unitId == null || num(it["fk_book_unit__id"]) == unitId) }
                .mapNotNull { w -> detail(store, w["fk_book_unit_word_detail__id"])?.let { mapOf("guid" to w["guid"], "book_unit_word_detail" to it) } }
        }
        route("/book_unit_word/GetSameBookWords") { call ->
            val bookId = itemId(call, "fk_book__id")
            val item = call.body.getAsJsonObject("item")
            val symbol = item?.get("SearchText")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val letters = item?.get("SearchLetter")?.takeIf { !it.isJsonNull }?.asString.orEmpty().lowercase()
            val pageIndex = call.param("PageIndex")?.toDouble()?.toInt()?.coerceAtLeast(1) ?: 1
            val pageSize = call.param("PageSize")?.toDouble()?.toInt()?.coerceAtLeast(1) ?: 10
            val words = store.table("book_unit_words").filter { bookId == null || num(it["fk_book__id"]) == bookId }
                .mapNotNull { detail(store, it["fk_book_unit_word_detail__id"]) }
                .filter { d ->
                    (letters.isNotEmpty() && (d["name"] as String).lowercase().contains(letters)) ||
                        (symbol.isNotEmpty() && listOf(d["symbol_en"], d["symbol_us"]).any { (it as? String)?.contains(symbol) == true })
                }
                .distinctBy { it["id"] }
            mapOf(
                "Data" to words.drop((pageIndex - 1) * pageSize).take(pageSize), "PageIndex" to pageIndex,
                "TotalPage" to (words.size + pageSize - 1) / pageSize, "TotalNum" to words.size,
            )
        }
        route("/book_unit_word_detail/GetList") { call ->
            val keyword = call.require("keyword").lowercase()
            store.table("book_unit_word_details").filter { (it["name"] as String).lowercase() == keyword }
                .map { detail(store, it["id"])!! }
        }
        route("/user_course_record/GetBatchByBook") { call ->
            val user = call.user()
            val course = call.require("fk_course__guid")
            val type = call.param("content_type") ?: "animation"
            records(store, user, course).filter { (it["content_type"] ?: "animation") == type }.map { it - "user_guid" }
        }
        route("/user_course_record/GetLast") { call ->
            val user = call.user()
            records(store, user, call.require("fk_course__guid")).maxByOrNull { it["last_played_at"] as String }
                ?.let { mapOf("fk_lesson__guid" to it["fk_lesson__guid"], "progress_seconds" to it["progress_seconds"]) }
        }
        route("/user_course_record/Upsert") { call ->
            val user = call.user()
            val course = call.require("fk_course__guid")
            val lesson = call.require("fk_lesson__guid")
            val progress = call.param("progress_seconds")?.toDouble()?.toInt()?.coerceAtLeast(0) ?: 0
            val duration = call.param("duration_seconds")?.toDouble()?.toInt()?.coerceAtLeast(0) ?: 0
            val pct = call.param("last_position_pct")?.toDouble()
                ?: if (duration > 0) minOf(100.0, progress * 100.0 / duration) else 0.0
            val row = store.find("user_course_records") {
                it["user_guid"] == user["guid"] && it["fk_course__guid"] == course && it["fk_lesson__guid"] == lesson
            } ?: mutableMapOf<String, Any?>("user_guid" to user["guid"], "fk_course__guid" to course, "fk_lesson__guid" to lesson)
                .also { store.table("user_course_records").add(it) }
            row["progress_seconds"] = progress
            row["duration_seconds"] = duration
            row["last_position_pct"] = pct
            row["is_finished"] = call.param("is_finished")?.toBoolean() ?: (pct >= 99.9)
            row["content_type"] = call.param("content_type") ?: "course"
            row["last_played_at"] = store.now()
            null
        }
        route("/WatchRecord/ReportWatchDuration") { call ->
            val user = call.user()
            val seconds = call.require("Duration").toDouble().toInt()
            if (seconds <= 0) throw Fail("时长无效")
            store.table("watch_records").add(
                mutableMapOf(
                    "user_guid" to user["guid"], "book_guid" to call.require("BookGuid"),
                    "chapter_guid" to call.require("ChapterGuid"), "seconds" to seconds,
                    "book_name" to call.param("BookName"), "chapter_name" to call.param("ChapterName"), "time_create" to store.now(),
                )
            )
            mapOf("total_seconds" to store.table("watch_records").filter { it["user_guid"] == user["guid"] }.sumOf { it["seconds"] as Int })
        }
        // dict.youdao.com
        route("/suggest") { call ->
            val q = call.require("q").lowercase()
            val num = call.param("num")?.toIntOrNull() ?: 5
            val entries = dictionary(store).filter { it.first.startsWith(q) }.take(num)
                .map { mapOf("entry" to it.first, "explain" to it.second) }
            mapOf("entries" to entries, "query" to q, "language" to "en", "type" to "dict")
        }
        route("/dictvoice") { call ->
            val word = call.require("audio").lowercase()
            val index = dictionary(store).indexOfFirst { it.first == word }
            if (index < 0) return@route Raw(ByteArray(0), "text/plain", 404)
            log("audio dict.youdao.com/dictvoice?audio=$word")
            Raw(wav(listOf(0.4 to 330.0 + 40 * index)), "audio/wav")
        }
        prefix("/media/book/") { call ->
            val name = call.path.substringAfterLast('/')
            val guid = name.substringBeforeLast('.')
            when {
                call.path.contains("/cover/") -> {
                    book(store, guid)
                    Raw(png(), "image/png")
                }
                name.endsWith(".wav") -> Raw(wav(tones(store, guid)), "audio/wav")
                name.endsWith(".mp4") && store.find("book_chapters") { it["guid"] == guid }?.get("has_video") == true ->
                    Raw(mp4(pcm(tones(store, guid))), "video/mp4")
                else -> Raw(ByteArray(0), "text/plain", 404)
            }
        }
    }

    private fun book(store: Store, guid: String?): Row = store.find("books") { it["guid"] == guid } ?: throw Fail("书籍不存在")

    private fun chapters(store: Store, bookGuid: Any?): List<Row> =
        store.table("book_chapters").filter { it["fk_book__guid"] == bookGuid }.sortedBy { num(it["sort_index"]) }

    private fun paragraphs(store: Store, chapterGuid: Any?): List<Row> =
        store.table("book_paragraphs").filter { it["fk_chapter__guid"] == chapterGuid }.sortedBy { num(it["sort_index"]) }

    private fun duration(store: Store, chapterGuid: Any?): Int = paragraphs(store, chapterGuid).sumOf { num(it["seconds"]).toInt() }

    private fun audioUrl(chapter: Row) = MEDIA + "${chapter["guid"]}.wav"

    private fun videoUrl(chapter: Row) = if (chapter["has_video"] == true) MEDIA + "${chapter["guid"]}.mp4" else null

    private fun units(store: Store, bookId: Long) = store.table("book_units").filter { num(it["fk_book__id"]) == bookId }

    private fun num(value: Any?): Long = (value as? Number)?.toLong() ?: -1

    private fun itemId(call: Call, name: String): Long? =
        (call.body.getAsJsonObject("item")?.get(name) ?: call.body.get(name))?.takeIf { !it.isJsonNull }?.asDouble?.toLong()

    private fun detail(store: Store, id: Any?): Map<String, Any?>? {
        val d = store.find("book_unit_word_details") { num(it["id"]) == num(id) } ?: return null
        val voice = "https://dict.youdao.com/dictvoice?audio=${d["name"]}"
        return d + mapOf(
            "voice_us_url" to "$voice&type=2", "voice_en_url" to "$voice&type=1",
            "voice_us_url_filepath" to "$voice&type=2", "voice_en_url_filepath" to "$voice&type=1",
            "book_unit_word_detail_Json" to null,
        )
    }

    private fun records(store: Store, user: Row, course: String) =
        store.table("user_course_records").filter { it["user_guid"] == user["guid"] && it["fk_course__guid"] == course }

    /** The outside dictionary: its own words, then the book's words. */
    private fun dictionary(store: Store): List<Pair<String, String>> =
        store.table("youdao_words").map { it["word"] as String to it["explain"] as String } +
            store.table("book_unit_word_details").map { it["name"] as String to it["translation"] as String }

    /** One tone a paragraph, as long as its timing. */
    private fun tones(store: Store, chapterGuid: String): List<Pair<Double, Double>> {
        val list = paragraphs(store, chapterGuid)
        if (list.isEmpty()) throw Fail("章节不存在")
        return list.mapIndexed { i, p -> num(p["seconds"]).toDouble() to 440.0 + 110 * i }
    }

    private fun pcm(tones: List<Pair<Double, Double>>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((seconds, hz) in tones) {
            for (n in 0 until (seconds * RATE).toInt()) {
                val v = (sin(2 * PI * hz * n / RATE) * 8000).toInt()
                out.write(v and 0xff)
                out.write((v shr 8) and 0xff)
            }
        }
        return out.toByteArray()
    }

    /** 16-bit mono PCM in a RIFF/WAVE file. */
    private fun wav(tones: List<Pair<Double, Double>>): ByteArray {
        val data = pcm(tones)
        val out = ByteArrayOutputStream()
        fun int(v: Int) = repeat(4) { out.write((v shr (8 * it)) and 0xff) }
        fun short(v: Int) = repeat(2) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + data.size); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(RATE); int(RATE * 2); short(2); short(16)
        out.write("data".toByteArray()); int(data.size); out.write(data)
        return out.toByteArray()
    }

    /** An MP4 (ISO BMFF) with one 'sowt' (16-bit little-endian PCM) audio track holding [data]. */
    private fun mp4(data: ByteArray): ByteArray {
        val frames = data.size / 2
        val durationMs = frames * 1000L / RATE
        fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
            val content = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
            val out = ByteArrayOutputStream()
            DataOutputStream(out).apply { writeInt(content.size + 8); writeBytes(type); write(content) }
            return out.toByteArray()
        }
        fun DataOutputStream.matrix() = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { writeInt(it) }
        val ftyp = box("ftyp") { writeBytes("isom"); writeInt(0x200); writeBytes("isommp41") }
        fun moov(chunkOffset: Int) = box("moov") {
            write(box("mvhd") {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(durationMs.toInt())
                writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); matrix(); write(ByteArray(24)); writeInt(2)
            })
            write(box("trak") {
                write(box("tkhd") {
                    writeInt(7); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(durationMs.toInt())
                    write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0x100); writeShort(0); matrix(); writeInt(0); writeInt(0)
                })
                write(box("mdia") {
                    write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(RATE); writeInt(frames); writeShort(0x55c4); writeShort(0) })
                    write(box("hdlr") { writeInt(0); writeInt(0); writeBytes("soun"); write(ByteArray(12)); writeBytes("SoundHandler"); writeByte(0) })
                    write(box("minf") {
                        write(box("smhd") { writeInt(0); writeInt(0) })
                        write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                        write(box("stbl") {
                            write(box("stsd") {
                                writeInt(0); writeInt(1)
                                write(box("sowt") {
                                    write(ByteArray(6)); writeShort(1); writeShort(0); writeShort(0); writeInt(0)
                                    writeShort(1); writeShort(16); writeShort(0); writeShort(0); writeInt(RATE shl 16)
                                })
                            })
                            write(box("stts") { writeInt(0); writeInt(1); writeInt(frames); writeInt(1) })
                            write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(frames); writeInt(1) })
                            write(box("stsz") { writeInt(0); writeInt(2); writeInt(frames) })
                            write(box("stco") { writeInt(0); writeInt(1); writeInt(chunkOffset) })
                        })
                    })
                })
            })
        }
        val moovSize = moov(0).size
        val mdat = box("mdat") { write(data) }
        return ftyp + moov(ftyp.size + moovSize + 8) + mdat
    }

    /** A small cover picture. */
    private fun png(): ByteArray {
        val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, 0xC0392B + x * 0x0800 + y * 0x08)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
