/*
 * Walks one textbook unit through sentence follow-reading as the signed-in reader. The entry
 * screen pushes `FollowSub`, the sub screen plays a sentence, and the read screen records the
 * microphone's voice and shows a score. Each screen is composed directly rather than reached by
 * navigation, and `served` reads the marker a sentence row gets once its audio is fetched.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.hearVoice
import cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow.FollowReadScreen
import cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow.FollowSubScreen
import cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow.SentenceFollowScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SentenceFollowTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = signInReader()
        // A fresh router makes the stack's last entry come from this test's tap.
        Router.resetAll()
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * The `!!` fails the test if no sentence has that guid.
     */
    private fun served(guid: String) = backend.store.find("textbook_uint_page_sentences") { it["guid"] == guid }!!["served"]

    @Test
    fun aUnitsSentencesArePlayedThenOneIsRecordedAndScored() {
        val entry = TextbookScreen { SentenceFollowScreen("tb-g3-up", "301") }
        entry.waitFor("Unit 2 Colours")
        entry.tap("Unit 1 Hello")
        // The unit tap pushes `FollowSub` with the unit id 3011, its title and the book id 301.
        assertEquals(AppDestination.FollowSub(3011, "Unit 1 Hello", 301), Router.stackFor(AppState.Tab.Read).last())

        val sub = TextbookScreen { FollowSubScreen(3011, "Unit 1 Hello", 301) }
        sub.waitFor("Hi! I'm Sarah.")
        sub.tap("Hi! I'm Sarah.")
        waitUntil("the sentence's audio") { served("ts-2") != null }

        // The microphone hears a voiced tone, delivered in real time.
        hearVoice()
        val read = TextbookScreen { FollowReadScreen(3011, "Unit 1 Hello", 301, "tp-301-1-a", 1) }
        read.waitFor("Hi! I'm Sarah.")
        // The record button is the unlabeled middle one of the three bottom actions.
        val third = read.activity.window.decorView.width / 3f
        read.tap("标准发音", dx = third)
        // Recording runs on the wall clock, so the test waits 1.5 real seconds.
        val until = System.currentTimeMillis() + 1500
        waitUntil("a recording of 1.5 s") { System.currentTimeMillis() > until }
        // The same spot stops the recording.
        read.tap("标准发音", dx = third)
        waitUntil("the score") { read.texts().any { it.matches(Regex("\\d+分")) } }
        val upload = backend.store.table("uploads").last()
        // The uploaded recording must exceed 32000 bytes, so an empty or cut-off capture fails.
        assertTrue((upload["bytes"] as ByteArray).size > 32000)
    }
}
