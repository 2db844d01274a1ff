// The backend stand-in's AI analysis of an article (/book_paragraph/Generate_daily_artical_translate). The AI writing
// service behind it can't be had: this stand-in builds the analysis from the article's own sentences and words
// (sentence length for difficulty, the books' word list for meanings, the longest words as key words).
package backend

object AnalysisApi : Api {
    private val WORD = Regex("[A-Za-z']+")

    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/book_paragraph/Generate_daily_artical_translate") { call ->
            val chapter = store.find("book_chapters") { it["guid"] == call.require("guid") } ?: throw Fail("文章不存在")
            if ((chapter["ai_analysis_status"] as? Number)?.toInt() != 2) throw Fail("该文章暂无AI解析")
            val paragraphs = store.table("book_paragraphs").filter { it["fk_chapter__guid"] == chapter["guid"] }
                .sortedBy { (it["sort_index"] as Number).toInt() }
            val meanings = store.table("book_unit_word_details").associate { (it["name"] as String).lowercase() to it["translation"] }
            fun words(en: Any?) = WORD.findAll(en as String).map { it.value.lowercase() }.toList()
            fun gloss(word: String) = meanings[word]?.let { "$word：$it" }
            val sentences = paragraphs.map { p ->
                val words = words(p["en"])
                mapOf(
                    "sentenceText" to p["en"],
                    "sentenceDifficulty" to when { words.size > 12 -> "较难"; words.size > 7 -> "中等"; else -> "简单" },
                    "sentenceanalysis" to (listOf("共${words.size}词。译文：${p["zh"]}") + words.distinct().mapNotNull(::gloss)).joinToString("；"),
                )
            }
            val keyWords = paragraphs.flatMap { words(it["en"]) }.distinct().filter { it.length >= 7 }
                .sortedByDescending { it.length }.take(5).map { gloss(it) ?: it }
            val longSentences = sentences.filter { it["sentenceDifficulty"] != "简单" }.map { it["sentenceText"] }
            mapOf(
                "keyDifficultySummaryList" to listOf(
                    mapOf("title" to "重点词汇", "KeyDifficulties" to keyWords),
                    mapOf("title" to "长句", "KeyDifficulties" to longSentences),
                ),
                "sentenceAnalysisList" to sentences,
            )
        }
    }
}
