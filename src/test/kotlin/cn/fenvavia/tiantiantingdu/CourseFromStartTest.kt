package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ClockedAudioTrack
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
        screen.waitUntil("the progress saved on leaving") {
            (backend.store.find("user_course_records") { it["fk_lesson__guid"] == "vl-2" }?.get("progress_seconds") as Int? ?: 0) > 0
        }
    }
}
