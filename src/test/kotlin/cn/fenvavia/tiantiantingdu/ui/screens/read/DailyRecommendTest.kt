/*
 * Shows the recommendation tab for a signed-in reader and follows the day's sentence. Its word
 * video and sentence audio must both be fetched, and tapping the sentence opens the recent
 * sentences. A past sentence without sample audio must answer its speaker tap with a toast.
 * Fetches are checked with ReadHarness.served, which counts how often the backend handed out a
 * media file.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyRecommendTest {
    private lateinit var app: ReadHarness

    @Before
    fun setUp() {
        app = ReadHarness("reader", "read123")
        // The recommendation cache is cleared so the tab loads from the backend and not from an
        // earlier test's data.
        DailyRecommendCache.clear()
        // Clears every tab's stack, so the read tab's last entry can only be this test's push.
        Router.resetAll()
    }

    @Test
    fun theDaysSentenceAndWordVideoShowAndPlayAndTheRecentDaysOpen() {
        app.show { RecommendTab() }
        app.waitFor("today's sentence") { app.find("Every day is a new beginning.") }

        app.click("播放视频")
        // served() returns 0 until the file is fetched, and takeIf turns that 0 into null so the
        // wait goes on.
        app.waitFor("the word video loaded") { app.served("/media/word/apple.wav").takeIf { it > 0 } }

        // The speaker has no text of its own, so it is found as the icon button level with the
        // sentence.
        app.tap(app.iconButtonBy("Every day is a new beginning."))
        app.waitFor("the sentence audio loaded") { app.served("/media/daily/ds-0.wav").takeIf { it > 0 } }

        app.click("Every day is a new beginning.")
        // Tapping the sentence only pushes the destination onto the read tab; the next show
        // renders that screen.
        assertEquals(AppDestination.RecentDailySentences, Router.stackFor(AppState.Tab.Read).last())

        app.show { RecentDailySentencesScreen() }
        app.waitFor("the recent days") { app.find("Every day is a new beginning.")?.takeIf { app.has("Reading is to the mind") } }
        // Yesterday's sentence has no sample audio: its speaker says so instead of playing.
        app.tap(app.iconButtonBy("Reading is to the mind"))
        assertEquals("暂无示范音频", ToastManager.state.value?.message)
    }
}
