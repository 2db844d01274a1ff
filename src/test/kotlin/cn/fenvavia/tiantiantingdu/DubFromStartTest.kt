/*
 * Runs a dubbing flow under Robolectric. It puts book b-dub on a user's shelf in the Backend's
 * store and feeds the microphone a tone through hearVoice. It then opens the book's video chapter
 * and taps its follow button, checking that the router's top destination names the dub after the
 * chapter. Finally it records one sentence for 1.5 seconds and waits for a numeric score.
 */
package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ClockedAudioTrack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Its own class (so its own JVM): the app's session and players outlive a test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [ClockedAudioTrack::class])
class DubFromStartTest {
    @Test
    fun aVideoChaptersFollowButtonOpensDubbingWhereARecordedSentenceIsScored() {
        val backend = Backend.start()
        // A row added straight to the store, so the book appears on the shelf without any sign-in
        // flow.
        backend.store.table("book_shelf").add(mutableMapOf("user_guid" to "u-1002", "fk_book__guid" to "b-dub", "e_book_shelf_type" to 1, "time_create" to "2026-10-04 09:00:00"))
        // This is set before the app opens, so every recording reads the synthetic tone and the
        // record permission is already granted.
        hearVoice()
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the main tabs") { screen.shows("收藏") }
        screen.tap("收藏")
        screen.waitUntil("the shelf") { screen.shows("The Fox and the Grapes") }
        screen.tap("The Fox and the Grapes")
        screen.waitUntil("the book") { screen.shows("Scene 1 The Grapes") }
        screen.tap("Scene 1 The Grapes")
        screen.waitUntil("the chapter") { screen.shows("The Grapes") && screen.shows("跟读") }
        screen.tap("跟读")
        screen.waitUntil("dubbing") { screen.shows("原音") }
        // The chapter's follow button names the dub after the chapter.
        assertEquals(AppDestination.VideoFollow("b-dub", "c-dub-1", "The Grapes", "https://audio.example/media/book/c-dub-1.mp4", 0), Router.stackFor(Router.activeTab).last())
        screen.tap("狐狸看见一只母鸡。")
        screen.tap("录音")
        // The tone source sleeps in real time, so the wait is measured on the wall clock to get
        // about 1.5 s of audio.
        val until = System.currentTimeMillis() + 1500
        screen.waitUntil("a recording of 1.5 s") { System.currentTimeMillis() > until }
        screen.tap("停止录音")
        // The score is matched as 得分 followed by digits, so any value passes.
        screen.waitUntil("the score") { screen.texts().any { it.matches(Regex("得分 \\d+")) } }
    }
}
