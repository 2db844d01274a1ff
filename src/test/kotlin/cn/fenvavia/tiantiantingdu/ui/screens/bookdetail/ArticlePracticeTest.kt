/*
 * Exercises an article's practice screens through ComposeScreen. Each test starts the app signed
 * out, signs in as the reader and clears the toast, then waits on what the screen shows, taps
 * labels, and checks the view model's state or the last toast. Tests that record call hearVoice
 * first, and the teardown clears ShadowAudioRecord's source so recorded input does not carry into
 * the next test.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.activity.compose.setContent
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.hearVoice
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** An article's practice screens: AI analysis, dictation / writing, and follow-read with voice scores. */
@RunWith(RobolectricTestRunner::class)
class ArticlePracticeTest {
    @Before
    fun setUp() {
        startSignedOutApp()
        signIn("reader", "read123")
        // Without this, an earlier test's toast could satisfy the waits on ToastManager.state
        // below.
        ToastManager.clear()
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun analysisOpensAtTheAnchoredSentence() {
        val screen = ComposeScreen { AIFullAnalysisScreen("c-2001-1", 0) }
        screen.waitUntil("the first article's analysis") { screen.shows("The little red hen found some seeds.") }
        // Another article's analysis in the same activity: its own sentences, at its own anchor.
        screen.activity.setContent { AIFullAnalysisScreen("c-ai-1", 5) }
        screen.waitUntil("the analysis") { screen.shows("Those grapes were probably sour anyway, he muttered.") }
        assertTrue(screen.texts().any { it.startsWith("共8词。译文：他嘟囔着：反正那些葡萄多半是酸的。") })
        // Scrolled to the anchor: the summary at the top is out of view.
        assertFalse(screen.shows("重点词汇"))
    }

    @Test
    fun aFailedAnalysisShowsItsError() {
        // Built here so the test can still read its loading flag after the failure.
        val vm = AIFullAnalysisViewModel()
        val screen = ComposeScreen { AIFullAnalysisScreen("c-2001-2", null, vm) }
        // The wait ends on the first toast, whatever it says; the next line checks that its text
        // is the no-analysis message for c-2001-2.
        screen.waitUntil("the error") { ToastManager.state.value != null }
        assertEquals("该文章暂无AI解析", ToastManager.state.value!!.message)
        assertFalse(vm.state.value.loading)
    }

    @Test
    fun dictationPlaysEachSentenceRevealsItAndTearsDownOnLeaving() {
        val vm = DictationWriteViewModel()
        val screen = ComposeScreen { DictationWriteScreen("c-ai-1", "dictation", 1, vm) }
        // Index 1 opens the second sentence, so the counter reads 2 of 6, and playback is running
        // without any tap.
        screen.waitUntil("the second sentence") { screen.shows("/6") && vm.state.value.isPlaying }
        assertTrue(screen.shows("2"))
        // On opening, every word of the current sentence is hidden; the checks after the tap show
        // that one word tapped reveals the whole sentence.
        assertTrue(vm.state.value.hiddenState[1]!!.values.all { it })
        screen.tap("grapes")
        assertEquals(true, vm.state.value.allRevealed[1])
        assertTrue(vm.state.value.hiddenState[1]!!.values.none { it })
        screen.tap("下一句")
        screen.waitUntil("the third sentence") { screen.shows("3") }
        assertEquals(2, vm.state.value.currentIndex)
        // Replacing the content takes the screen out of composition; after idling, the view model
        // must have dropped its sentences.
        screen.activity.setContent {}
        screen.idle()
        assertTrue(vm.state.value.sentences.isEmpty())
    }

    @Test
    fun writingHidesHalfTheWordsAndATapTogglesOnlyThatWord() {
        val vm = DictationWriteViewModel()
        val screen = ComposeScreen { DictationWriteScreen("c-ai-1", "write", 0, vm) }
        screen.waitUntil("the first sentence") { screen.shows("/6") }
        // "A hungry fox saw some grapes hanging from a vine." has 10 words: 5 are hidden.
        val hidden = vm.state.value.hiddenState[0]!!
        assertEquals(5, hidden.values.count { it })
        screen.tap("vine.")
        // "vine." is word 9 of indices 0..9; the new map must equal the old one with only that
        // entry flipped, so no other word changes.
        assertEquals(hidden + (9 to !hidden[9]!!), vm.state.value.hiddenState[0])
    }


    @Test
    fun aRecordingTheServerRefusesGetsNoScore() {
        hearVoice()
        val vm = BookFollowReadViewModel()
        val screen = ComposeScreen { BookFollowReadScreen("c-2001-3", "", "", 1, vm) }
        screen.waitUntil("the sentence") { screen.shows("She ate it all herself.") }
        // Signing out after the sentence has loaded makes scoring fail, while the recording itself
        // still happens.
        SessionManager.signOut()
        screen.tap("录音")
        Thread.sleep(500)
        screen.tap("结束录音")
        screen.waitUntil("the error") { ToastManager.state.value != null }
        assertEquals("评分失败，请重试", ToastManager.state.value!!.message)
        assertTrue(vm.state.value.hasRecording)
        assertEquals(null, vm.state.value.scoreValue)
    }

    @Test
    fun followReadScoresASentenceWordByWordThenMovesOn() {
        hearVoice()
        val vm = BookFollowReadViewModel()
        val screen = ComposeScreen { BookFollowReadScreen("c-2001-1", "b-2001", "", 0, vm) }
        screen.waitUntil("the chapter") { screen.shows("The little red hen found some seeds.") && screen.shows("Chapter 2 The Wheat") }
        screen.tap("原音")
        assertTrue(vm.state.value.isStandardPlaying)
        screen.tap("录音")
        // A wall-clock deadline: the recording runs for 1.5 s of real time while the screen keeps
        // idling.
        val until = System.currentTimeMillis() + 1500
        screen.waitUntil("a recording of 1.5 s") { System.currentTimeMillis() > until }
        screen.tap("结束录音")
        screen.waitUntil("the score") { screen.texts().any { it.matches(Regex("\\d+分")) } }
        // Tapping the score, such as "85分", opens the per-word breakdown, where each word shows as
        // its text, a space and a number, such as "seeds 72".
        screen.tap(screen.texts().first { it.matches(Regex("\\d+分")) })
        listOf("The", "little", "red", "hen", "found", "some", "seeds").forEach { word ->
            assertTrue(word, screen.texts().any { it.matches(Regex("$word \\d+")) })
        }
        screen.tap("知道了")
        // Scrolling to row 1 moves the view model's current index and clears the previous
        // sentence's score.
        screen.scrollToIndex(1)
        screen.waitUntil("the next sentence") { vm.state.value.currentIndex == 1 }
        assertEquals(null, vm.state.value.scoreValue)
        screen.tap("Chapter 2 The Wheat")
        screen.waitUntil("the next chapter") { screen.shows("The wheat grew tall.") }
        assertEquals(1, vm.state.value.currentChapterIndex)
    }

    @Test
    fun followReadReopenedOnTheSameChapterStillStopsTheOriginalAtTheSentencesEnd() {
        val vm = BookFollowReadViewModel()
        val first = ComposeScreen { BookFollowReadScreen("c-2001-1", "b-2001", "", 0, vm) }
        first.waitUntil("the chapter") { first.shows("The little red hen found some seeds.") }
        first.close()
        val screen = ComposeScreen { BookFollowReadScreen("c-2001-1", "b-2001", "", 0, vm) }
        screen.waitUntil("the chapter again") { screen.shows("The little red hen found some seeds.") }
        screen.tap("原音")
        assertTrue(vm.state.value.isStandardPlaying)
        // Ends only if the original stops by itself at the sentence's end, with no tap.
        screen.waitUntil("the original to stop at the sentence's end") { !vm.state.value.isStandardPlaying }
    }
}
