/*
 * Plays a course lesson end to end with ClockedAudioTrack, so the player's position advances with
 * the main looper's clock. The course list opens the lesson, and the player screen then seeks,
 * plays, pauses and closes. After each step the test reads the seconds stored in
 * user_course_records. A fresh course screen must finally show that progress as a percentage of
 * the 20 s lesson.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ClockedAudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Its own class (so its own JVM): the player it leaves behind would outlive the test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class CourseVideoTest {
    @Test
    fun aLessonPlaysSeeksAndTheProgressItSavesOnLeavingShowsInTheCourse() {
        val backend: Backend = startSignedOutApp()
        signIn("reader", "read123")
        Router.resetAll()
        val course = ComposeScreen { CourseDetailScreen("vc-1", "Everyday English", null, 3) }
        course.waitUntil("the lessons") { course.shows("Good Morning") && course.shows("Unit 2 Family") }
        assertTrue(course.shows("共 3 课时") && !course.texts().any { it.startsWith("已学") })
        course.tap("Good Morning")
        val lesson = Router.stackFor(AppState.Tab.Read).last() as AppDestination.VideoPlayer
        assertEquals(AppDestination.VideoPlayer("vl-2", "vc-1", "https://audio.example/media/course/vl-2.wav", 20, 0, "Good Morning"), lesson)

        val player = ComposeScreen { with(lesson) { VideoPlayerScreen(lessonGuid, courseGuid, videoUrl, duration, progress, title) } }
        player.waitUntil("the video playing") { player.shows("00:20") && player.shows("暂停") }
        player.tap("暂停")
        // Taps the seek bar between the current time label and 00:20; the wait below expects 10 s
        // saved, the middle of the 20 s lesson.
        player.tapBetween(player.texts().first { it.startsWith("00:0") }, "00:20")
        // Stored seconds for lesson vl-2, or 0 while no record exists.
        fun saved() = backend.store.find("user_course_records") { it["fk_lesson__guid"] == "vl-2" }?.get("progress_seconds") as Int? ?: 0
        player.waitUntil("the progress after the seek") { saved() == 10 }
        player.tap("播放")
        player.waitUntil("12 s") { player.shows("00:12") }
        player.tap("暂停")
        repeat(10) { player.idle() } // the time shown catches up with the paused position (it is read each 500 ms)
        // substring(3) drops the "00:" of a label such as "00:12", leaving the seconds.
        val left = player.texts().first { it.startsWith("00:1") }.substring(3).toInt()
        player.close() // leaving reports where it stopped
        player.waitUntil("the progress on leaving") { saved() == left }

        val again = ComposeScreen { CourseDetailScreen("vc-1") }
        // The percentage uses integer division: with left = 12, 12 * 100 / 20 = 60, so the screen
        // must show 已学 60%.
        again.waitUntil("the lesson's progress") { again.shows("已学 ${left * 100 / 20}%") }
    }
}
