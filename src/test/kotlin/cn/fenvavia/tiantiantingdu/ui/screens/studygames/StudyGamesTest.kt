/*
 * Plays each word game screen to its end through `WordsHarness`, answering from the `meanings`
 * map. It then checks the sequence of sounds and the `study_record_logs` field each game writes,
 * one row per word. The choice games and word match deliberately give one wrong answer first, to
 * check that a missed word comes back and still ends up recorded as right. `done` waits for the
 * completion toast that every game shows.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studygames

import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.WordsHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StudyGamesTest {
    /**
     * The name-to-meaning pairs exactly as the screens display them; the games look up prompts and
     * answers by these texts.
     */
    private val meanings = mapOf(
        "apple" to "n. 苹果；苹果树", "banana" to "n. 香蕉", "tiger" to "n. 老虎", "window" to "n. 窗户", "happy" to "adj. 快乐的；幸福的",
    )
    /**
     * The five detail guids, `wd-6001` to `wd-6005`.
     */
    private val all = (1..5).map { "wd-600$it" }

    private fun WordsHarness.done() = waitFor("the game's end") { ToastManager.state.value?.message?.takeIf { it == "恭喜你，已经全部答对了" } }

    /** The study records of [satype]'s field for the reader: detail id to 0 or 1. */
    private fun WordsHarness.records(field: String): Map<Int, Any?> =
        backend.store.table("study_record_logs").filter { it.containsKey(field) }
            .associate { (it["fk_book_unit_word_detail__id"] as Number).toInt() to it[field] }

    /** Answers each prompt (a name or a meaning): the first one wrong, the rest right, until all are right. */
    private fun WordsHarness.playChoice(prompts: Map<String, String>) {
        // Only the very first answer of a game is chosen wrong.
        var first = true
        // The toast is the only sign of the end, so the loop runs until it reads the completion
        // message.
        while (ToastManager.state.value?.message != "恭喜你，已经全部答对了") {
            // The prompt is the first shown text that is a key of `prompts`.
            val prompt = waitFor("a question") { texts().firstOrNull { it in prompts } }
            val answer = prompts.getValue(prompt)
            // A wrong choice is any shown answer text other than the right one; after the first,
            // the right answer is tapped.
            tap(if (first) texts().first { it in prompts.values && it != answer } else answer)
            first = false
            // The next question comes after the result's toast.
            repeat(100) { idle(); if (ToastManager.state.value?.message == "恭喜你，已经全部答对了") return }
        }
    }

    @Test
    fun englishToChineseChoiceIsPlayedThroughAndReported() {
        val h = WordsHarness().show { EnCnChooseScreen(all) }
        h.playChoice(meanings)
        h.done()
        // Six sounds for five words: the missed question is asked again and answered right.
        assertEquals(listOf("wrong") + List(5) { "right" }, h.sounds)
        // The question answered wrong first is right in the end.
        h.waitFor("5 right records") { h.records("is_en_word").takeIf { r -> r.size == 5 && r.values.all { it == 1 } } }
    }

    @Test
    fun chineseToEnglishChoiceIsPlayedThroughAndReported() {
        val h = WordsHarness().show { CnEnChooseScreen(all) }
        // Reversed map: meanings become prompts and names become answers.
        h.playChoice(meanings.entries.associate { (k, v) -> v to k })
        h.done()
        assertEquals(listOf("wrong") + List(5) { "right" }, h.sounds)
        h.waitFor("5 right records") { h.records("is_cn_word").takeIf { r -> r.size == 5 && r.values.all { it == 1 } } }
    }

    @Test
    fun wordMatchPairsEveryWordOverTwoPages() {
        val h = WordsHarness().show { WordMatchScreen(all) }
        var wrongDone = false
        while (ToastManager.state.value?.message != "恭喜你，已经全部答对了") {
            // A page's words are the shown texts that are names in `meanings`.
            val shown = h.waitFor("a page") { h.texts().filter { it in meanings }.takeIf { it.isNotEmpty() } }
            for (name in shown) {
                if (!wrongDone) {
                    // A wrong pair joins the word to another meaning on the page; idling 600 ms
                    // lets that result clear before the right pair is tapped.
                    h.tap(name); h.tap(meanings.values.first { it != meanings[name] && h.has(it) }); h.idle(600)
                    wrongDone = true
                }
                h.tap(name); h.tap(meanings.getValue(name))
            }
            repeat(150) { h.idle(); if (ToastManager.state.value?.message == "恭喜你，已经全部答对了" || h.texts().none { it in shown }) return@repeat }
        }
        // The tally counts all five pairs across both pages.
        assertEquals("已消除 5 / 5", h.waitFor("the tally") { h.texts().firstOrNull { it.startsWith("已消除") } })
        h.waitFor("5 right records") { h.records("is_u_word").takeIf { r -> r.size == 5 && r.values.all { it == 1 } } }
    }

    @Test
    fun syllableSpellingIsPlayedThroughWithAWrongOrderFirst() {
        // Two words, tiger and window.
        val h = WordsHarness().show { SyllableSpellingScreen(listOf("wd-6003", "wd-6004")) }
        h.waitFor("tiger") { h.has("n. 老虎").takeIf { it } }
        // Syllables in the wrong order show the right answer, then window comes, then tiger again.
        h.tap("ger"); h.tap("ti")
        h.waitFor("the answer") { h.has("正确答案：tiger").takeIf { it } }
        h.waitFor("window") { h.has("n. 窗户").takeIf { it } }
        h.tap("win"); h.tap("dow")
        // Waits for tiger with the answer text gone, so the tap below answers the repeat and not
        // the old screen.
        h.waitFor("tiger again") { h.has("n. 老虎").takeIf { it && !h.has("正确答案：tiger") } }
        h.tap("ti"); h.tap("ger")
        h.done()
        // Three sounds: tiger wrong, window right, tiger right.
        assertEquals(listOf("wrong", "right", "right"), h.sounds)
        // Records are keyed by numeric detail id, and both end as 1 despite the first miss.
        h.waitFor("both right") { h.records("is_pursewrite").takeIf { it == mapOf(6003 to 1, 6004 to 1) } }
    }

    @Test
    fun letterSpellingIsPlayedThroughWithAWrongOrderFirst() {
        val h = WordsHarness().show { LetterSpellingScreen(listOf("wd-6003")) }
        h.waitFor("tiger") { h.has("n. 老虎").takeIf { it } }
        // "i" before "t" is the wrong order.
        listOf("i", "t", "g", "e", "r").forEach(h::tap)
        h.waitFor("the answer") { h.has("正确答案：tiger").takeIf { it } }
        // Five blanks, one per letter of tiger, show that the word is asked again.
        h.waitFor("the word again") { h.has("_____").takeIf { it } }
        listOf("t", "i", "g", "e", "r").forEach(h::tap)
        h.done()
        assertEquals(listOf("wrong", "right"), h.sounds)
        h.waitFor("right") { h.records("is_charwrite").takeIf { it == mapOf(6003 to 1) } }
    }
}
