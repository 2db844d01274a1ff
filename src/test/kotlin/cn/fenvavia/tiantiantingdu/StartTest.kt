package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ClockedAudioTrack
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
        Backend.start()
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the Read tab") { screen.shows("阅读") && screen.shows("我的") }
        assertEquals(AppState.Tab.Read, Router.activeTab)

        screen.tap("收藏")
        screen.waitUntil("the shelf") { screen.shows("The Little Red Hen") }
        assertEquals(AppState.Tab.Bookshelf, Router.activeTab)
        screen.tap("The Little Red Hen")
        screen.waitUntil("the book") { screen.shows("Chapter 1 The Seeds") }
        assertEquals(listOf(AppDestination.BookDetail("b-2001")), Router.stackFor(AppState.Tab.Bookshelf))

        screen.pressBack()
        screen.waitUntil("the shelf again") { !screen.shows("Chapter 1 The Seeds") && screen.shows("The Little Red Hen") }
        assertTrue(Router.stackFor(AppState.Tab.Bookshelf).isEmpty())

        screen.tap("The Little Red Hen")
        screen.waitUntil("the book") { screen.shows("Chapter 1 The Seeds") }
        screen.tap("Chapter 1 The Seeds")
        screen.waitUntil("the chapter playing") { screen.shows("hen") && screen.shows("暂停") }
        screen.tap("暂停")
        screen.tap("hen", times = 2)
        screen.waitUntil("the word's popup") { screen.shows("n. 母鸡") && screen.shows("加入生词本") }
    }
}
