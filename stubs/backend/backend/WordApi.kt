// The backend stand-in's word endpoints: a word's learning data (syllables, phonics, IPA, example sentences,
// choice options made from the other words' meanings, whether the user collected it), a word's explanation
// (meanings, tenses, phrases, affix, story, exam data), study records, AI articles and the phonetic courses.
// The word rows are the shared table `book_unit_word_details` (seed/words.json adds this area's words).
// Word audio is an outside service: the audio host's files (https://audio.example/static/man/<file>.mp3 for
// phonetic symbols, word, form and phrase voices, sentences and phonetic videos) are served here as small
// generated WAV tones (media3 sniffs the content, so a WAV plays under an .mp3 or .mp4 name); each file served
// is written to the backend's log as "audio <host><path>". (dict.youdao.com voices are BookApi's /dictvoice.)
package backend

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

/**
 * Answers the word routes from the store's tables: each route reads its parameters, finds rows by
 * guid or id, and shapes them into the nested maps the client reads, with learning, options and
 * explanation building the word payloads. staticFiles lists every audio and video file name those
 * tables mention, and the /static/man/ route serves a file only if that list holds its name
 * without the extension. Study records are the only write: one row per user, book and word detail,
 * created on the first answer and updated on each later one.
 */
object WordApi : Api {
    private const val STATIC = "https://audio.example/static/man/"

    /** The study record fields of each satype. */
    private val SATYPE_FIELDS = mapOf(
        "cn" to "is_cn_word", "en" to "is_en_word", "readwrite" to "is_readwrite", "pursewrite" to "is_pursewrite",
        "charwrite" to "is_charwrite", "phonetic" to "is_phonetic", "follow" to "is_follow", "u" to "is_u_word",
        "study" to "is_study",
    )

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/book_unit_word/GetWordListByDetailId") { call ->
            val guids = call.json?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: throw Fail("缺少单词信息")
            val user = call.userOrNull()
            // A word detail's guid (unit study) or a unit word's guid (unit selection's queue).
            guids.mapNotNull { guid ->
                store.find("book_unit_word_details") { it["guid"] == guid }
                    ?: store.find("book_unit_words") { it["guid"] == guid }?.let { w -> store.find("book_unit_word_details") { d -> num(d["id"]) == num(w["fk_book_unit_word_detail__id"]) } }
            }
                .map { learning(store, it, user) }
        }
        route("/book_unit_word_detail/GetDetail") { call ->
            val id = call.require("id").toDouble().toLong()
            val d = store.find("book_unit_word_details") { num(it["id"]) == id } ?: throw Fail("暂未收录该单词")
            explanation(d)
        }
        route("/study_record_log/AddUpdateToLog") { call ->
            val user = call.user()
            val bookId = call.require("fk_book__id").toDouble().toLong()
            val detailId = call.require("fk_book_unit_word_detail__id").toDouble().toLong()
            val satype = call.require("satype")
            val field = SATYPE_FIELDS[satype] ?: throw Fail("未知的学习类型 $satype")
            val value = call.require(field).toDouble().toInt()
            store.find("book_unit_word_details") { num(it["id"]) == detailId } ?: throw Fail("单词不存在")
            val logs = store.table("study_record_logs")
            val row = logs.find { it["user_guid"] == user["guid"] && num(it["fk_book__id"]) == bookId && num(it["fk_book_unit_word_detail__id"]) == detailId }
                ?: mutableMapOf<String, Any?>(
                    "id" to store.nextId("study_record_logs"), "user_guid" to user["guid"],
                    "fk_book__id" to bookId, "fk_book_unit_word_detail__id" to detailId, "answers" to 0L,
                ).also { logs.add(it) }
            // A right answer stays recorded; a later wrong one does not take it back.
            row[field] = maxOf(value, (row[field] as? Number)?.toInt() ?: 0)
            row["answers"] = num(row["answers"]) + 1
            row["last_satype"] = satype
            row["time_update"] = store.now()
            null
        }
        route("/book_unit_word_ai_article/GetList") { call ->
            val tag = call.require("Tag")
            store.table("word_ai_articles").filter { it["tag"] == tag }.map { a ->
                mapOf(
                    "Artical" to mapOf("name_en" to a["name_en"], "name_cn" to a["name_cn"], "e_theme_str" to a["e_theme_str"]),
                    "Sentences" to list(a["sentences"]).map { s ->
                        mapOf("guid" to s["guid"], "name_en" to s["name_en"], "name_cn" to s["name_cn"], "audio_url" to staticUrl(s["audio"]))
                    },
                )
            }
        }
        route("/course/GetList") { call ->
            val item = call.body.getAsJsonObject("item") ?: throw Fail("缺少参数 item")
            fun field(name: String): Long? = item.get(name)?.takeIf { !it.isJsonNull }?.asDouble?.toLong()
            val type = field("e_type") ?: throw Fail("缺少参数 e_type")
            val vowel = field("e_vowel")
            val consonant = field("e_consonant")
            store.table("phonetic_courses")
                .filter { num(it["e_type"]) == type && (vowel == null || num(it["e_vowel"]) == vowel) && (consonant == null || num(it["e_consonant"]) == consonant) }
                .map { c ->
                    val url = STATIC + "video/${c["video"]}.mp4"
                    mapOf("guid" to c["guid"], "name" to c["name"], "description" to c["description"], "video_url" to url, "video_url_filepath" to url)
                }
        }
        prefix("/static/man/") { call ->
            val file = call.path.removePrefix("/static/man/").substringBeforeLast('.')
            val index = staticFiles(store).indexOf(file)
            if (index < 0) throw Fail("文件不存在", 404)
            log("audio audio.example${call.path}")
            // Each listed file gets a 300 ms tone at 500 Hz plus 15 Hz per place in the
            // staticFiles list, so the third file (index 2) sounds at 530 Hz and is 4800 samples
            // long. The list is rebuilt from the tables on every request, so a new word row can
            // move later files to a new place and a new pitch.
            Raw(tone(500.0 + 15 * index, 300), "audio/wav")
        }
    }

    private fun num(value: Any?): Long = (value as? Number)?.toLong() ?: -1

    @Suppress("UNCHECKED_CAST")
    private fun list(value: Any?): List<Map<String, Any?>> = (value as? List<Map<String, Any?>>).orEmpty()

    @Suppress("UNCHECKED_CAST")
    private fun obj(value: Any?): Map<String, Any?> = (value as? Map<String, Any?>).orEmpty()

    private fun staticUrl(file: Any?): String? = (file as? String)?.takeIf { it.isNotEmpty() }?.let { "$STATIC$it.mp3" }

    /** A word's, form's or phrase's voice file on the audio host, American or British. */
    private fun voiceFile(text: Any?, us: Boolean): String = "word/" + (text as String).lowercase().replace(" ", "_") + if (us) "_us" else "_uk"

    private fun voice(text: Any?, us: Boolean): String = "$STATIC${voiceFile(text, us)}.mp3"

    /** The audio host's files: phonetic symbols, sentence and exam audio, article audio, phonetic videos, voices. */
    private fun staticFiles(store: Store): List<String> {
        val details = store.table("book_unit_word_details")
        val symbols = details.flatMap { d -> list(d["syllables"]).flatMap { s -> (s["phonics"] as? List<*>).orEmpty().map { (it as List<*>)[2] as String } } }
        val sentences = details.flatMap { d -> list(d["sentences"]).map { it["audio"] as String } + list(obj(d["exam"])["senses"]).map { it["audio"] as String } }
        val articles = store.table("word_ai_articles").flatMap { a -> list(a["sentences"]).map { it["audio"] as String } }
        val videos = store.table("phonetic_courses").map { "video/${it["video"]}" }
        val voices = details.flatMap { d ->
            listOf(d["name"]) + list(d["tenses"]).map { it["word"] } + list(d["phrases"]).map { it["phrase"] }
        }.flatMap { listOf(voiceFile(it, true), voiceFile(it, false)) }
        return (symbols + sentences + articles + videos + voices).filter { it.isNotEmpty() }.distinct()
    }

    /** A sentence as coloured words: the studied word (and its forms) blue, the rest dark. */
    private fun colored(sentence: String, word: String): List<Map<String, Any?>> = sentence.split(' ').map { w ->
        val bare = w.trim('.', ',', '!', '?').lowercase()
        mapOf("words" to w, "wordsColor" to if (bare.startsWith(word.lowercase())) "#2E7BFF" else "#1A1A1A")
    }

    /** The row that GetWordListByDetailId answers for one word. */
    private fun learning(store: Store, d: Row, user: Row?): Map<String, Any?> {
        val name = d["name"] as String
        val syllables = list(d["syllables"])
        val bookWord = store.find("book_unit_words") { num(it["fk_book_unit_word_detail__id"]) == num(d["id"]) }
        fun letter(s: Map<String, Any?>) = mapOf(
            "wordsLetter" to s["letters"], "wordsSymbolColor" to s["color"], "letterSymbol" to s["symbol"],
            "letterSymbolShow" to s["symbol"], "letterVoice" to null,
            // A syllable's own cue is its first phonetic symbol's file.
            "letterSymbolFile" to (s["phonics"] as? List<*>)?.firstOrNull()?.let { (it as List<*>)[2] },
        )
        fun piece(p: List<*>, color: Any?) = mapOf(
            "wordsLetter" to p[0], "wordsSymbolColor" to color, "letterSymbol" to p[1], "letterSymbolShow" to p[1], "letterSymbolFile" to p[2],
        )
        val phonics = syllables.map { s -> mapOf("phonicsSplitDataList" to (s["phonics"] as List<*>).map { piece(it as List<*>, s["color"]) }) }
        val ipa = syllables.flatMap { s -> (s["phonics"] as List<*>).map { it as List<*> } }
            .filter { (it[2] as String).isNotEmpty() }.distinctBy { it[2] }
            .map { mapOf("symbol" to it[1], "symbolFile" to it[2], "video" to null, "videoCover" to null) }
        val sentences = list(d["sentences"]).map { s ->
            mapOf("name" to s["en"], "textCh" to s["zh"], "textVoiceEn" to staticUrl(s["audio"]), "textList" to colored(s["en"] as String, name))
        }
        val detailJson = if (syllables.isEmpty()) null else mapOf(
            "en_syllable_split_data" to mapOf("wordVoice" to voice(name, true), "wordVoiceEn" to voice(name, false), "letterSplitDataList" to syllables.map(::letter)),
            "en_syllable_split_phonics_data" to mapOf("letterSplitDataList" to phonics),
            "phonics_split_data" to mapOf("letterSplitDataList" to syllables.map(::letter)),
            "en_ipa_data_list" to ipa,
            "book_words_sentences_data_list" to sentences,
            "options_list" to options(store, d),
        )
        val collected = user != null && store.table("word_book_words").any {
            it["user_guid"] == user["guid"] && num(it["fk_book_unit_word_detail__id"]) == num(d["id"])
        }
        return mapOf(
            "guid" to d["guid"], "id" to d["id"], "fk_book__id" to bookWord?.get("fk_book__id"), "name" to name,
            "symbol_en" to d["symbol_en"], "symbol_us" to d["symbol_us"], "translation" to d["translation"],
            "words_image_url_filepath" to null,
            "voice_en_url_filepath" to voice(name, false), "voice_us_url_filepath" to voice(name, true),
            "book_unit_word_detail_Json" to detailJson, "vpath_json_url_filepath" to null, "isCollected" to collected,
        )
    }

    /** Four meanings to choose from: the word's own and three other words', the right one at a place set by the word's id. */
    private fun options(store: Store, d: Row): List<Map<String, Any?>> {
        val others = store.table("book_unit_word_details").filter { num(it["id"]) != num(d["id"]) }.sortedBy { num(it["id"]) }
        if (others.size < 3) return emptyList()
        val start = (num(d["id"]) % others.size).toInt()
        val wrong = (0 until 3).map { others[(start + it) % others.size] }
        val all = wrong.toMutableList<Row>().apply { add((num(d["id"]) % 4).toInt(), d) }
        return all.mapIndexed { i, w ->
            mapOf(
                "name" to w["name"], "letter" to ('A' + i).toString(), "chinese" to listOf(w["translation"]),
                "voice" to voice(w["name"], false), "rightFlg" to (w === d),
            )
        }
    }

    /** The answer of GetDetail: WordExplanationData. */
    private fun explanation(d: Row): Map<String, Any?> {
        val name = d["name"] as String
        // "n. 苹果；苹果树" → part of speech and meaning.
        val meanings = (d["translation"] as String).split('\n').map { line ->
            val pos = Regex("^([a-z]+\\.)\\s*").find(line)?.groupValues?.get(1)
            mapOf("wordPos" to pos, "wordMeaning" to (if (pos == null) line else line.removePrefix(pos).trim()))
        }
        val sentences = list(d["sentences"])
        val affix = obj(d["affix"]).takeIf { it.isNotEmpty() }
        val exam = obj(d["exam"]).takeIf { it.isNotEmpty() }
        return mapOf(
            "wordName" to name, "wordSymbolEn" to d["symbol_en"], "wordSymbolUs" to d["symbol_us"],
            "wordVoiceEn" to voice(name, false), "wordVoiceUs" to voice(name, true),
            "wordDictionaryMeaningsData" to meanings,
            "tensesData" to list(d["tenses"]).map { t ->
                mapOf(
                    "tenseName" to t["name"], "wordTense" to t["word"],
                    "wordVoiceEn" to voice(t["word"], false), "wordVoiceUs" to voice(t["word"], true),
                    "tenseNameData" to listOf(
                        mapOf("text" to t["name"], "textColor" to "#999999", "voice" to null),
                        mapOf("text" to t["word"], "textColor" to "#1A1A1A", "voice" to voice(t["word"], false)),
                    ),
                )
            },
            "phrasesData" to list(d["phrases"]).map { p ->
                mapOf("wordPhrase" to p["phrase"], "wordMeaning" to p["meaning"], "wordVoiceEn" to voice(p["phrase"], false), "wordVoiceUs" to voice(p["phrase"], true))
            },
            "affixData" to affix?.let { mapOf("wordPrefix" to it["prefix"], "wordSuffix" to it["suffix"], "wordRoot" to it["root"], "wordStory" to it["story"]) },
            "sentencesData" to sentences.map { s ->
                mapOf(
                    "bookFlg" to 1, "wordRelatedSentences" to s["en"], "textList" to colored(s["en"] as String, name),
                    "wordRelatedSentencesMean" to s["zh"], "wordRelatedSentencesVoiceEn" to staticUrl(s["audio"]),
                )
            },
            "storyData" to d["story"],
            "wordExam" to exam?.let { e ->
                mapOf(
                    "tabList" to listOfNotNull(
                        mapOf(
                            "type" to "study", "name" to "考频",
                            "studyBean" to mapOf(
                                "yearRanges" to e["years"], "totalExamFreq" to e["total"], "importantScore" to e["score"],
                                "examFreqInfoList" to list(e["freq"]).map { mapOf("name" to it["name"], "ratio" to it["ratio"]) },
                                "examSenseList" to list(e["senses"]).map { s ->
                                    mapOf(
                                        "name" to s["name"], "en" to s["en"], "zh" to s["zh"], "textList" to colored(s["en"] as String, name),
                                        "voiceUrl" to staticUrl(s["audio"]), "source" to s["source"],
                                    )
                                },
                            ),
                        ),
                        if (sentences.isEmpty()) null else mapOf(
                            "type" to "book", "name" to "教材例句",
                            "bookList" to sentences.map { s ->
                                mapOf("en" to s["en"], "zh" to s["zh"], "textList" to colored(s["en"] as String, name), "audioUrl" to staticUrl(s["audio"]))
                            },
                        ),
                    ),
                )
            },
        )
    }

    /** A sine tone of [hz] for [ms] milliseconds as a 16 kHz mono 16-bit WAV. */
    private fun tone(hz: Double, ms: Int): ByteArray {
        val rate = 16000
        val n = rate * ms / 1000
        val out = ByteArrayOutputStream()
        fun int(v: Int) = repeat(4) { out.write((v shr (8 * it)) and 0xff) }
        fun short(v: Int) = repeat(2) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + n * 2); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.write("data".toByteArray()); int(n * 2)
        for (i in 0 until n) short((sin(2 * PI * hz * i / rate) * 6000).toInt())
        return out.toByteArray()
    }
}
