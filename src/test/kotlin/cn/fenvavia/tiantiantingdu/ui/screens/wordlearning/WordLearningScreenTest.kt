/*
 * Drives the word-learning screen over a five-word study queue that queue() puts into StudyStore
 * before showing the screen at apple. One test picks tiger from the word list, collects it and
 * takes it out again in the backend's word book table, then answers every step and checks the
 * feedback sounds and the study_record_logs row for 6003. The other grants the microphone, feeds a
 * one-second sine tone through Robolectric's AudioRecord shadow and checks the score text and the
 * follow row for 6001.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import android.Manifest
import cn.fenvavia.tiantiantingdu.core.StudyStore
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.WordsHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WordLearningScreenTest {
    /**
     * Order sets the ids: index i gets guid wd-600(i+1), so tiger is third, at index 2, with
     * wd-6003.
     */
    private val words = listOf("apple" to "n. 苹果；苹果树", "banana" to "n. 香蕉", "tiger" to "n. 老虎", "window" to "n. 窗户", "happy" to "adj. 快乐的；幸福的")

    /**
     * Builds wd-6001 to wd-6005, passes them with "unit" and "3001" and a brief for each word,
     * then opens the screen at wd-6001.
     */
    private fun queue(h: WordsHarness) {
        StudyStore.setQueue(
            (1..5).map { "wd-600$it" }, "unit", "3001",
            words.mapIndexed { i, (name, meaning) -> StudyStore.WordBrief("wd-600${i + 1}", name, "", meaning) },
        )
        h.show { WordLearningScreen("wd-6001", "unit", "3001") }
    }

    @Test
    fun aQueueWordIsPickedFromTheListAndLearntThroughEveryStepWithItsProgressLogged() {
        val h = WordsHarness()
        queue(h)
        h.waitFor("apple's study step") { h.has("n. 苹果；苹果树").takeIf { it } }
        h.tap("词表")
        h.tap("tiger")
        h.waitFor("tiger's study step") { h.has("n. 老虎").takeIf { it } }
        // currentWordIndex counts from zero, so tiger, third in the queue, gives 2.
        assertEquals(2, StudyStore.currentWordIndex.value)
        // The star collects the word, and a second tap takes it out of the word book.
        fun collected() = h.backend.store.table("word_book_words").any { it["fk_book_unit_word_detail__id"] == 6003L }
        h.tap("收藏")
        h.waitFor("the collected word") { collected().takeIf { it } }
        h.tap("取消收藏")
        h.waitFor("the word taken out") { (!collected()).takeIf { it } }
        // The picked word's UK recording must show up among the served audio.
        h.waitFor("tiger's voice") { h.audioServed().firstOrNull { it.endsWith("/word/tiger_uk.mp3") } }

        // Choice: a wrong meaning first, then the right one.
        h.tap("选义")
        // Any shown text starting with n. or adj. other than tiger's meaning counts as a wrong
        // choice; waitFor returns it so it can be tapped.
        h.tap(h.waitFor("a wrong meaning") { h.texts().firstOrNull { (it.startsWith("n.") || it.startsWith("adj.")) && it != "n. 老虎" } })
        h.tap("n. 老虎")
        // Phonetic: the pieces in order.
        h.waitFor("the phonetic step") { h.has("er").takeIf { it } }
        listOf("t", "i", "g", "er").forEach(h::tap)
        // Spelling: the syllables in order.
        h.waitFor("the spelling step") { h.has("ger").takeIf { it } }
        h.tap("ti"); h.tap("ger")
        // Spell: the letters on the shuffled keyboard.
        h.tap("请拼写单词")
        listOf("t", "i", "g", "e", "r").forEach(h::tap)
        h.tap("确定")
        h.waitFor("the end of the word") { ToastManager.state.value?.message?.takeIf { it == "学习完成" } }

        // One sound per answer, in order: the wrong choice, then right for the meaning, the
        // phonetic pieces, the syllables and the spelling.
        assertEquals(listOf("wrong", "right", "right", "right", "right"), h.sounds)
        val log = h.waitFor("the progress log") {
            // The id goes through Number before comparing, so a stored Int or Long both match
            // 6003.
            h.backend.store.table("study_record_logs").firstOrNull { (it["fk_book_unit_word_detail__id"] as Number).toInt() == 6003 && it["is_charwrite"] == 1 }
        }
        listOf("is_study", "is_en_word", "is_phonetic", "is_pursewrite").forEach { assertEquals(it, 1, log[it]) }
        // The 3001 passed to setQueue comes back as the row's book id, stored as a Long.
        assertEquals(3001L, log["fk_book__id"])
        // Some audio under /static/man/ must also have been requested during the run.
        assertTrue(h.audioServed().any { it.contains("/static/man/") })
    }

    @Test
    fun followReadingScoresTheRecordingAndPlaysItBack() {
        val h = WordsHarness()
        // Granting RECORD_AUDIO on the shadow application lets recording start without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a second of a 220 Hz voice, then silence.
        val voice = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN)
        // 16000 samples at a 16000 Hz rate make one second of a 220 Hz sine with a peak of 9000
        // out of 32767, and as 16-bit values they fill exactly the 32000 bytes.
        repeat(16000) { voice.putShort((sin(2 * PI * 220 * it / 16000) * 9000).toInt().toShort()) }
        // flip sets the limit at the written end and the position back to zero, so reads start at
        // the first sample.
        voice.flip()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read takes up to sizeInBytes of what is left; once the second is used up,
                // it returns 0 bytes.
                val n = minOf(sizeInBytes, voice.remaining())
                voice.get(audioData, offsetInBytes, n)
                return n
            }
        })
        queue(h)
        h.waitFor("apple's study step") { h.has("n. 苹果；苹果树").takeIf { it } }
        h.tap("跟读")
        h.tap("录音")
        h.waitFor("recording") { h.texts().firstOrNull { it.startsWith("正在录音") } }
        // The recording ends by itself after 7 s and is scored.
        val score = h.waitFor("the score") { h.texts().firstOrNull { it.endsWith("分") && it.dropLast(1).toIntOrNull() != null } }
        // Any whole number from 1 to 100 before 分 passes, so the test does not fix the exact score
        // of the tone.
        assertTrue(score, score.dropLast(1).toInt() in 1..100)
        h.tap("我的发音")
        // After 我的发音 is tapped, a study_record_logs row for apple, 6001, with is_follow set to 1
        // must appear.
        h.waitFor("the follow record") {
            h.backend.store.table("study_record_logs").firstOrNull { (it["fk_book_unit_word_detail__id"] as Number).toInt() == 6001 && it["is_follow"] == 1 }
        }
    }
}
