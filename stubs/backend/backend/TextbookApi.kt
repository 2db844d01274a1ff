// The backend stand-in's textbook endpoints: the grade / category tree of textbooks (rows of the shared table
// `books` with a category; SessionApi makes one the study book), a textbook's units, pages and sentences (with audio: tones made here as WAV, served under /textbook_audio/),
// and the user's own scanned textbooks (add, edit, delete, delete a sentence, appeal
// a review). Text recognition is a service that can't be had: its stand-in runs Debian's tesseract on the
// uploaded image (table `uploads` of AccountApi) and answers the text it reads.
package backend

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

object TextbookApi : Api {
    private const val AUDIO_HOST = "https://api.example"

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/book_category/GetTree") { call ->
            val root = call.body.getAsJsonObject("item")?.get("fk_book_category__guid")?.asString ?: throw Fail("缺少参数 fk_book_category__guid")
            children(store, root).map { grade ->
                mapOf("id" to grade["id"], "guid" to grade["guid"], "name" to grade["name"], "children" to children(store, grade["guid"]).map { cat ->
                    mapOf("id" to cat["id"], "guid" to cat["guid"], "name" to cat["name"],
                        "books" to store.table("books").filter { it["category_guid"] == cat["guid"] }.map(::bookDto))
                })
            }
        }
        route("/textbook/GetInfo") { call ->
            val book = textbook(store, call.require("fk_book__id").toLong())
            mapOf("title" to book["title"], "cover_url_filepath" to book["cover_url_filepath"],
                "textbook_uints" to uints(store, book).map { mapOf("id" to it["id"], "guid" to it["guid"], "name" to it["name"]) })
        }
        route("/textbook/GetMyTextBookInfo") { call ->
            val book = store.find("books") { it["guid"] == call.require("guid") } ?: throw Fail("教材不存在")
            if (book["owner_guid"] != null && book["owner_guid"] != call.user()["guid"]) throw Fail("教材不存在")
            mapOf("title" to book["title"], "cover_url_filepath" to book["cover_url_filepath"], "version_name" to book["version_name"],
                "upload_desc" to book["upload_desc"], "e_audit_status" to book["e_audit_status"],
                "textbook_uints" to uints(store, book).map { unit ->
                    mapOf("id" to unit["id"], "guid" to unit["guid"], "name" to unit["name"], "fk_book__id" to book["id"],
                        "pages" to pages(store, unit).map { page ->
                            mapOf("id" to page["id"], "guid" to page["guid"], "name" to page["name"], "sentences" to sentences(store, page).map(::sentenceDto))
                        })
                })
        }
        route("/textbook_uint_page/GetList") { call ->
            val item = call.body.getAsJsonObject("item") ?: throw Fail("缺少参数 item")
            val book = textbook(store, item.get("fk_book__id").asLong)
            val unit = uints(store, book).find { num(it["id"]) == item.get("fk_textbook_uint__id").asLong } ?: throw Fail("单元不存在")
            pages(store, unit).map { page ->
                mapOf("id" to page["id"], "guid" to page["guid"], "name" to page["name"],
                    "textbook_uint_page_sentences" to sentences(store, page).map(::sentenceDto))
            }
        }
        prefix("/textbook_audio/") { call ->
            val guid = call.path.substringAfterLast('/').removeSuffix(".wav")
            val sentence = store.find("textbook_uint_page_sentences") { it["guid"] == guid && it["audio_ms"] != null } ?: throw Fail("文件不存在", 404)
            sentence["served"] = ((sentence["served"] as? Number)?.toLong() ?: 0L) + 1
            Raw(tone(num(sentence["audio_hz"]).toDouble(), num(sentence["audio_ms"]).toInt()), "audio/wav")
        }

        // ── the user's scanned textbooks ──
        route("/textbook/GetMyPageList") { call ->
            val user = call.user()
            val rows = store.table("books").filter { it["owner_guid"] == user["guid"] }.sortedByDescending { it["time_create"] as String }
            val size = (call.param("PageSize")?.toIntOrNull() ?: 20).coerceIn(1, 100)
            val index = (call.param("PageIndex")?.toIntOrNull() ?: 1).coerceAtLeast(1)
            mapOf("Data" to rows.drop((index - 1) * size).take(size).map { bookDto(it) + mapOf("fk_book__id" to num(it["id"]).toString(),
                "e_audit_status" to it["e_audit_status"], "audit_reason" to it["audit_reason"]) }, "TotalNum" to rows.size)
        }
        route("/textbook/AddMyTextBook") { call ->
            val user = call.user()
            val title = call.param("title")?.trim().orEmpty()
            if (title.isEmpty()) throw Fail("请输入教材名称")
            val lines = call.param("sentences").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.isEmpty()) throw Fail("请输入或识别句子内容")
            if (lines.any { it.length > 100 }) throw Fail("句子过长，每个句子限制100个字符")
            val bookId = store.nextId("books")
            store.table("books") += mutableMapOf("id" to bookId, "guid" to store.newGuid(), "title" to title, "name" to title,
                "cover_url_filepath" to null, "category_guid" to null, "owner_guid" to user["guid"], "e_audit_status" to 0L,
                "audit_reason" to null, "grade" to call.param("grade"), "semester" to call.param("semester"), "time_create" to store.now())
            val unitId = store.nextId("textbook_uints")
            store.table("textbook_uints") += mutableMapOf("id" to unitId, "guid" to store.newGuid(), "fk_book__id" to bookId,
                "name" to (call.param("unit_name")?.trim()?.ifEmpty { null } ?: "Unit 1"), "sort" to 1L)
            val pageId = store.nextId("textbook_uint_pages")
            store.table("textbook_uint_pages") += mutableMapOf("id" to pageId, "guid" to store.newGuid(), "fk_textbook_uint__id" to unitId,
                "name" to (call.param("page_name")?.trim()?.ifEmpty { null } ?: "1"), "sort" to 1L)
            lines.forEach { line ->
                store.table("textbook_uint_page_sentences") += mutableMapOf("id" to store.nextId("textbook_uint_page_sentences"),
                    "guid" to store.newGuid(), "fk_textbook_uint_page__id" to pageId, "name_en" to line, "name_cn" to "")
            }
            null
        }
        route("/textbook/UpdateMyTextBook") { call ->
            val book = ownBook(store, call)
            call.param("title")?.let { title ->
                if (title.isBlank()) throw Fail("名称不能为空")
                book["title"] = title.trim(); book["name"] = title.trim()
            }
            call.param("cover_url_filepath")?.let { book["cover_url_filepath"] = it }
            null
        }
        route("/textbook/OcrRecognize") { call ->
            call.user()
            val upload = store.find("uploads") { it["guid"] == call.require("ImageGuid") } ?: throw Fail("图片不存在，请重新选择")
            mapOf("TextResult" to ocr(upload["bytes"] as ByteArray))
        }
        route("/textbook/DeleteMyTextBook") { call ->
            val book = ownBook(store, call)
            uints(store, book).forEach { unit ->
                pages(store, unit).forEach { page -> store.table("textbook_uint_page_sentences").removeAll { it["fk_textbook_uint_page__id"] == page["id"] } }
                store.table("textbook_uint_pages").removeAll { it["fk_textbook_uint__id"] == unit["id"] }
            }
            store.table("textbook_uints").removeAll { it["fk_book__id"] == book["id"] }
            store.table("books").remove(book)
            null
        }
        route("/textbook_uint_page_sentence/Delete") { call ->
            val user = call.user()
            val sentence = store.find("textbook_uint_page_sentences") { it["guid"] == call.require("guid") } ?: throw Fail("句子不存在")
            val page = store.find("textbook_uint_pages") { it["id"] == sentence["fk_textbook_uint_page__id"] }
            val unit = store.find("textbook_uints") { it["id"] == page?.get("fk_textbook_uint__id") }
            val book = store.find("books") { it["id"] == unit?.get("fk_book__id") }
            if (book == null || book["owner_guid"] != user["guid"]) throw Fail("句子不存在")
            store.table("textbook_uint_page_sentences").remove(sentence)
            null
        }
        route("/textbook/SubmitAppeal") { call ->
            val user = call.user()
            val book = ownBook(store, call)
            val reason = call.param("reason")?.trim().orEmpty()
            if (reason.isEmpty()) throw Fail("请填写申诉理由")
            if (num(book["e_audit_status"]).toInt() !in listOf(2, 3)) throw Fail("该内容无需申诉")
            val appeals = store.table("ugc_appeals")
            if (appeals.any { it["target_guid"] == book["guid"] && it["user_guid"] == user["guid"] && num(it["status"]) == 0L }) {
                throw Fail("该内容已有申诉在处理中")
            }
            appeals += mutableMapOf("guid" to store.newGuid(), "user_guid" to user["guid"], "target_type" to "textbook",
                "target_guid" to book["guid"], "reason" to reason, "status" to 0L, "resolution_reason" to null,
                "time_create" to store.now(), "time_update" to store.now())
            null
        }
    }

    private fun num(value: Any?): Long = (value as Number).toLong()

    private fun children(store: Store, parent: Any?) =
        store.table("textbook_categories").filter { it["parent_guid"] == parent }.sortedBy { num(it["sort"]) }

    private fun bookDto(book: Row): Map<String, Any?> = mapOf("id" to book["id"], "guid" to book["guid"], "name" to book["name"],
        "title" to book["title"], "cover_url_filepath" to book["cover_url_filepath"])

    private fun textbook(store: Store, id: Long): Row =
        store.find("books") { (it["id"] as? Number)?.toLong() == id } ?: throw Fail("教材不存在")

    private fun ownBook(store: Store, call: Call): Row {
        val user = call.user()
        return store.find("books") { it["guid"] == call.require("guid") && it["owner_guid"] == user["guid"] } ?: throw Fail("教材不存在")
    }

    private fun uints(store: Store, book: Row) =
        store.table("textbook_uints").filter { it["fk_book__id"] == book["id"] }.sortedBy { num(it["sort"]) }

    private fun pages(store: Store, unit: Row) =
        store.table("textbook_uint_pages").filter { it["fk_textbook_uint__id"] == unit["id"] }.sortedBy { num(it["sort"]) }

    private fun sentences(store: Store, page: Row) =
        store.table("textbook_uint_page_sentences").filter { it["fk_textbook_uint_page__id"] == page["id"] }.sortedBy { num(it["id"]) }

    private fun sentenceDto(s: Row) = mapOf("id" to s["id"], "guid" to s["guid"], "name_en" to s["name_en"], "name_cn" to s["name_cn"],
        "voice_us_url_filepath" to s["audio_ms"]?.let { "$AUDIO_HOST/textbook_audio/${s["guid"]}.wav" })

    /** The text tesseract reads in [image], one line a sentence. */
    private fun ocr(image: ByteArray): String {
        val dir = File.createTempFile("ocr", "").apply { delete(); mkdirs() }
        try {
            val input = File(dir, "image").apply { writeBytes(image) }
            val process = runCatching { ProcessBuilder("tesseract", input.path, "stdout", "-l", "eng", "--psm", "6")
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start() }
                .getOrElse { throw Fail("文字识别服务不可用") }
            val text = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw Fail("无法识别该图片")
            return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        } finally {
            dir.deleteRecursively()
        }
    }

    /** A 16 kHz mono 16-bit WAV of a [hz] tone lasting [ms]. */
    private fun tone(hz: Double, ms: Int): ByteArray {
        val rate = 16000
        val samples = rate * ms / 1000
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
    }
}
