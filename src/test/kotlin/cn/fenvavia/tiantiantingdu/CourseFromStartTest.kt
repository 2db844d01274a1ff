package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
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
class CourseFromStartTest {
    @Test
    fun aLessonOpenedFromTheCoursesTabSavesWhereItWasLeft() {
        val backend = Backend.start()
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the Read tab") { screen.shows("课程") }
        screen.tap("课程")
        screen.waitUntil("the courses") { screen.shows("Everyday English") }
        screen.tap("Everyday English")
        screen.waitUntil("the lessons") { screen.shows("Good Morning") }
        screen.tap("Good Morning")
        screen.waitUntil("the lesson playing") { screen.shows("00:20") && screen.shows("暂停") }
        screen.waitUntil("2 s") { screen.texts().any { it.startsWith("00:0") && it != "00:00" && it != "00:01" } }
        screen.tap("暂停")
        screen.pressBack()
        fun saved(lesson: String) = backend.store.find("user_course_records") { it["fk_lesson__guid"] == lesson }
        screen.waitUntil("the progress saved on leaving") { (saved("vl-2")?.get("progress_seconds") as Int? ?: 0) > 0 }
        // The course page shows, and resumes from, what the player reported as it left.
        val left = saved("vl-2")!!["progress_seconds"] as Int
        screen.waitUntil("the lesson's progress") { screen.shows("已学 ${left * 100 / 20}%") }
        backend.store.find("media") { it["path"] == "/media/course/vl-2.wav" }!!["ms"] = 6000 // shorter than its 20 s
        screen.tap("Good Morning")
        assertEquals(left, (Router.stackFor(AppState.Tab.Read).last() as AppDestination.VideoPlayer).progress)
        // Played to its end, the lesson is recorded on itself (6 s of 20), not on the next one, which plays.
        screen.waitUntil("the next lesson") { saved("vl-3") != null }
        screen.pressBack()
        screen.waitUntil("the ended lesson's progress") { screen.shows("已学 30%") }
    }
}
