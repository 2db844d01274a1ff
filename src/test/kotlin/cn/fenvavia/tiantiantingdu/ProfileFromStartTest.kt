package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Its own class (so its own JVM): the app's session outlives a test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ProfileFromStartTest {
    @Test
    fun theProfileListsThisDeviceAndItsMemberEntryOpensMembership() {
        val backend = Backend.start()
        // Activation codes are hidden: the member entry opens the membership page.
        backend.store.find("settings") { it["name"] == "show_activation_code" }!!["value"] = false
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the main tabs") { screen.shows("我的") }
        screen.tap("我的")
        screen.waitUntil("the profile") { screen.shows("设备管理") && screen.shows("未开通会员 ›") }
        screen.tap("设备管理")
        screen.waitUntil("this device") { screen.shows("本机") }
        screen.pressBack()
        screen.waitUntil("the profile again") { screen.shows("未开通会员 ›") }
        screen.tap("未开通会员 ›")
        assertEquals(listOf(AppDestination.Member), Router.stackFor(AppState.Tab.Profile))
        // With codes hidden the page shows no goods: nothing is sold in the app.
        screen.waitUntil("membership") { screen.shows("会员") && screen.shows("功能调整中") }
    }
}
