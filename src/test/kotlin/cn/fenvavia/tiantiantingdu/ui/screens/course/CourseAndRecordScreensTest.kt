/*
 * Covers the course detail, recent play, achievement, study record and search screens against the
 * test backend. Each test starts signed out, signs in as reader and clears every Router stack.
 * Tests seed data either through the app's own reporters or straight into backend.store, then
 * render a screen with ComposeScreen. They wait until the expected labels appear, then check with
 * top() where a tap took the Read tab's stack.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.achievement.AchievementViewModel
import cn.fenvavia.tiantiantingdu.ui.screens.achievement.StudyAchievementScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ChapterProgressStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.LocalChapterWatchStore
import cn.fenvavia.tiantiantingdu.ui.screens.recentplay.RecentPlayScreen
import cn.fenvavia.tiantiantingdu.ui.screens.search.SearchScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.StudyGameReporter
import cn.fenvavia.tiantiantingdu.ui.screens.studyrecord.StudyRecordScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseAndRecordScreensTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
        Router.resetAll()
    }

    /**
     * The latest destination pushed onto the Read tab; last() throws when nothing was pushed,
     * which fails the test.
     */
    private fun top() = Router.stackFor(AppState.Tab.Read).last()

    @Test
    fun aCourseThatCannotLoadKeepsItsRouteTitleAndSaysSo() {
        // No course vc-none exists in the backend, so the screen can only show the title and
        // lesson count passed in as arguments.
        val screen = ComposeScreen { CourseDetailScreen("vc-none", "Old Course", null, 2) }
        screen.waitUntil("the failure") { screen.shows("加载失败，请稍后再试") }
        assertTrue(screen.shows("Old Course") && screen.shows("共 2 课时"))
    }

    @Test
    fun recentPlayShowsThisWeeksBooksAndOpensOne() {
        runBlocking { ChapterProgressStore.reportWatchDuration("b-201", "c-201-1", 150, "Frog and Toad", "Spring", "") }
        // A course's watch time, as its player reports it (to the server and to the device's record).
        runBlocking { ChapterProgressStore.reportWatchDuration("vc-1", "vl-1", 60, "Everyday English", "Hello and Hi", "") }
        LocalChapterWatchStore.add("vl-1", 60, "vc-1", "Hello and Hi", "Everyday English", "", isCourse = true)
        val screen = ComposeScreen { RecentPlayScreen() }
        screen.waitUntil("the records") { screen.shows("Frog and Toad") && screen.shows("Everyday English") }
        // Whole minutes are rounded down: the book's 150 s reads 观看 2 分钟, and the week's 150 + 60
        // = 210 s reads 本周共 3 分钟.
        assertTrue(screen.shows("今天") && screen.shows("观看 2 分钟") && screen.shows("本周共 3 分钟"))
        screen.tap("Frog and Toad")
        assertEquals(AppDestination.BookDetail("b-201"), top())
        screen.tap("Everyday English")
        assertEquals(AppDestination.CourseDetail("vc-1"), top())
    }

    @Test
    fun achievementsSumTheReportedWatchTimeAndShowItInTheWeeksCalendar() {
        runBlocking {
            ChapterProgressStore.reportWatchDuration("b-201", "c-201-1", 120, "Frog and Toad", "Spring", "")
            ChapterProgressStore.reportWatchDuration("vc-1", "vl-1", 60, "Everyday English", "Hello and Hi", "")
        }
        val vm = AchievementViewModel()
        val screen = ComposeScreen { StudyAchievementScreen(vm) }
        // 120 s + 60 s = 180 s gives 3 分钟, which must appear twice. The wait also needs weekDays
        // loaded before today's bar is read.
        screen.waitUntil("the summary") { screen.texts().count { it == "3 分钟" } == 2 && vm.weekDays.value.isNotEmpty() }
        // The week's calendar: today's bar, in minutes.
        assertEquals(3, vm.weekDays.value.single { it.isToday }.duration)
    }

    @Test
    fun studyRecordGroupsTheLoggedWordsAndStartsFromTheSelectedOne() {
        runBlocking {
            // Two words of book 2001 are reported with different second arguments, "u" and
            // "study"; 5002 is never reported.
            StudyGameReporter.report(2001, 5001, "u", true)
            StudyGameReporter.report(2001, 5003, "study", true)
        }
        val screen = ComposeScreen { StudyRecordScreen(bookId = 2001) }
        screen.waitUntil("the studied words") { screen.shows("hen") && screen.shows("wheat") }
        assertFalse(screen.shows("seed"))
        screen.tap("已掌握")
        // 已掌握 drops wheat but keeps hen, so of the two reported words only hen counts as mastered.
        screen.waitUntil("the mastered words") { !screen.shows("wheat") }
        assertTrue(screen.shows("hen"))
        screen.tap("未学习")
        screen.waitUntil("the words not studied") { screen.shows("seed") }
        screen.tap("开始学习")
        // Starting from the 未学习 tab pushes WordLearning for wd-5002, with book id 2001 passed as a
        // string.
        assertEquals(AppDestination.WordLearning("wd-5002", "study", "2001"), top())
    }

    @Test
    fun studyRecordWithoutABookAsksForOne() {
        val screen = ComposeScreen { StudyRecordScreen() }
        // Without a bookId the screen shows a toast asking for a book, and its list stays at 暂无数据.
        screen.waitUntil("the warning") { ToastManager.state.value?.message == "请先选择教材" }
        assertTrue(screen.shows("暂无数据"))
    }

    @Test
    fun searchShowsHotWordsFindsBooksAndCoursesAndIgnoresABlankQuery() {
        var closed = false
        val screen = ComposeScreen { SearchScreen { closed = true } }
        screen.waitUntil("the hot searches") { screen.shows("热门搜索") && screen.shows("Frog") }
        screen.tap("Frog")
        screen.waitUntil("the results") { screen.shows("Frog and Toad") }
        // Results for Frog hold only books: the 听读 section shows and the 课程 section does not.
        assertTrue(screen.shows("听读") && !screen.shows("课程"))
        screen.tap("Frog and Toad")
        assertEquals(AppDestination.BookDetail("b-201"), top())

        // Three more courses whose titles match english make the course section longer than its
        // folded view, so 查看更多 appears and English Extra 2 stays hidden.
        repeat(3) { backend.store.table("video_courses").add(mutableMapOf("guid" to "vc-x$it", "title" to "English Extra $it")) }
        screen.type("Frog", "english")
        screen.waitUntil("the course") { screen.shows("Everyday English") }
        screen.tap("Everyday English")
        // The course destination carries the guid plus the title and lesson count from the search
        // result.
        assertEquals(AppDestination.CourseDetail("vc-1", "Everyday English", null, 3), top())
        assertFalse(screen.shows("English Extra 2"))
        screen.tap("查看更多")
        screen.waitUntil("the whole section") { screen.shows("English Extra 2") && screen.shows("收起") }
        screen.tap("收起")
        screen.waitUntil("the section folded") { !screen.shows("English Extra 2") && screen.shows("查看更多") }

        val searches = backend.store.table("search_logs").size
        // A query of spaces only brings back the search history and must log no search. The sleep
        // and idle give any stray request time to reach the backend before the search_logs rows
        // are counted again.
        screen.type("english", "  ")
        screen.waitUntil("the history") { screen.shows("搜索历史") && screen.shows("english") }
        Thread.sleep(400)
        screen.idle()
        assertEquals(searches, backend.store.table("search_logs").size)
        screen.tap("取消")
        // 取消 calls the onClose lambda passed to SearchScreen.
        assertTrue(closed)
    }
}
