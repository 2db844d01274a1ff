/*
 * Drives the whole app through ComposeScreen against an in-process Backend, checking what the
 * screen shows, the Router's tabs and stacks, and rows in the backend's tables. The first test is
 * one long path. Each step waits for the text the previous tap should bring, so every later step
 * depends on the earlier ones leaving the app on a known tab and stack. The second test composes
 * two components alone in a wide window and checks their laid-out widths.
 */
package cn.fenvavia.tiantiantingdu

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.CustomTabBar
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ClockedAudioTrack
import cn.fenvavia.tiantiantingdu.ui.screens.privacy.PrivacyConsentGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [ClockedAudioTrack::class])
class StartTest {
    @Test
    fun aNewUserAcceptsSignsInSwitchesTabsOpensAShelfBookComesBackAndLooksUpAWordOfAChapter() {
        // The backend starts before the app opens, so the app's first requests reach it; its store
        // is read directly for the checks further down.
        val backend = Backend.start()
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        // The active tab is asserted only once both tab labels are on screen, that is, once the
        // signed-in shell has been composed.
        screen.waitUntil("the Read tab") { screen.shows("阅读") && screen.shows("我的") }
        assertEquals(AppState.Tab.Read, Router.activeTab)

        // The Read tab's 兑换中心 opens the redemption dialog on 我的.
        screen.waitUntil("the exchange entry") { screen.shows("兑换中心") }
        screen.tap("兑换中心")
        screen.waitUntil("the redemption dialog") { screen.shows("兑换") && screen.shows("关闭") }
        // The entry on the Read tab switches the active tab to Profile instead of pushing a
        // destination onto Read's stack.
        assertEquals(AppState.Tab.Profile, Router.activeTab)
        screen.tap("关闭")
        screen.tap("生词本")
        screen.waitUntil("the empty word book") { screen.shows("生词本还是空的，学习时收藏单词吧") }

        screen.tap("收藏")
        screen.waitUntil("the shelf") { screen.shows("The Little Red Hen") }
        assertEquals(AppState.Tab.Bookshelf, Router.activeTab)
        screen.tap("The Little Red Hen")
        screen.waitUntil("the book") { screen.shows("Chapter 1 The Seeds") }
        // Opening a book from the shelf pushes exactly one BookDetail, carrying the book's id,
        // onto the Bookshelf stack.
        assertEquals(listOf(AppDestination.BookDetail("b-2001")), Router.stackFor(AppState.Tab.Bookshelf))

        screen.pressBack()
        // The wait also needs the chapter title to be gone, because the shelf title alone cannot
        // tell the shelf apart from a detail page that may show it too.
        screen.waitUntil("the shelf again") { !screen.shows("Chapter 1 The Seeds") && screen.shows("The Little Red Hen") }
        assertTrue(Router.stackFor(AppState.Tab.Bookshelf).isEmpty())

        screen.tap("The Little Red Hen")
        screen.waitUntil("the book") { screen.shows("Chapter 1 The Seeds") }
        screen.tap("Chapter 1 The Seeds")
        // Playback is recognised by the chapter's word showing together with the pause control;
        // the chapter is paused before the word is double tapped for its popup.
        screen.waitUntil("the chapter playing") { screen.shows("hen") && screen.shows("暂停") }
        screen.tap("暂停")
        // times = 2 sends the taps 60 ms apart on the event clock, which Compose reads as a double
        // tap.
        screen.tap("hen", times = 2)
        screen.waitUntil("the word's popup") { screen.shows("n. 母鸡") && screen.shows("加入生词本") }
        screen.tap("加入生词本")
        // The collected word is checked in the backend table rather than on screen, by the guid
        // this test's account uses there.
        screen.waitUntil("the collected word") { backend.store.table("word_book_words").any { it["user_guid"] == "u-1002" } }

        // Back to the shelf, then the word book shows the word, and it is deleted there.
        screen.pressBack()
        // Two backs are pressed; the wait then needs an empty Bookshelf stack with neither the
        // popup's button nor the chapter title left on screen.
        screen.pressBack()
        screen.waitUntil("the shelf") { Router.stackFor(AppState.Tab.Bookshelf).isEmpty() && !screen.shows("加入生词本") && !screen.shows("Chapter 1 The Seeds") }
        // The paused chapter's mini player, which floats over the right end of the lists, is closed.
        screen.tap("关闭")
        screen.tap("生词本")
        screen.waitUntil("the word in the word book") { screen.shows("hen") && screen.shows("n. 母鸡") }
        // Manage mode is entered before the word is tapped and deleted, and the final wait checks
        // that the backend row is gone rather than checking the screen.
        screen.tap("管理")
        screen.tap("hen")
        screen.tap("删除")
        screen.waitUntil("the deleted word") { backend.store.table("word_book_words").none { it["user_guid"] == "u-1002" } }
    }

    /** On a window wider than their caps, the privacy dialog keeps to 560 dp and the tab bar to 640 dp. */
    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    fun onAWideWindowThePrivacyDialogAndTheTabBarKeepToTheirWidthCaps() {
        // The gate is composed alone in a plain activity, with callbacks that do nothing, so only
        // its layout is under test. windows lists the activity's window first, so last is the
        // dialog.
        val gate = ComposeScreen { PrivacyConsentGate(onAccept = { true }, onExit = {}) }
        assertTrue(gate.windows().last().width <= 560)
        // Closing destroys the first activity before the tab bar is composed, so the bar's node
        // search does not reach the gate's nodes.
        gate.close()
        val bar = ComposeScreen { CustomTabBar(AppState.Tab.Read) {} }
        // Finds the first node whose Text holds exactly the label and takes its horizontal centre
        // in window coordinates.
        fun centre(text: String) = bar.nodes().first { (_, node) -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.second.boundsInWindow.center.x
        // With four equal tabs spread over at most 640 dp, the first and last centres lie at most
        // three tab widths apart: 640 * 3 / 4 = 480, and any side inset only narrows the gap.
        assertTrue("four tabs in 640 dp less the inset", centre("我的") - centre("阅读") <= 640 * 3 / 4)
    }
}
