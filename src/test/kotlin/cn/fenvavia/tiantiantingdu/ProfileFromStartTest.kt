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
    fun theProfileSignsAnotherDeviceOutAndItsMemberEntryOpensMembership() {
        val backend = Backend.start()
        // Activation codes are hidden: the member entry opens the membership page.
        backend.store.find("settings") { it["name"] == "show_activation_code" }!!["value"] = false
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the main tabs") { screen.shows("我的") }
        screen.tap("我的")
        screen.waitUntil("the profile") { screen.shows("设备管理") && screen.shows("未开通会员 ›") }
        // The account is signed in on a tablet too.
        backend.store.table("tokens").add(mutableMapOf("guid" to "t-pad", "user_guid" to "u-1002", "token" to "tok-pad", "device_id" to "pad-1", "device_info" to "iPad Air", "login_time" to "2026-12-01 08:00:00"))
        screen.tap("设备管理")
        screen.waitUntil("both devices") { screen.shows("本机") && screen.shows("iPad Air") }
        // The tablet's row comes last: its sign-out, then the dialog's.
        screen.tap("下线")
        screen.waitUntil("the confirmation") { screen.shows("确定要将「iPad Air」踢下线吗?") }
        screen.tap("下线")
        screen.waitUntil("the tablet signed out") { !screen.shows("iPad Air") && backend.store.find("tokens") { it["guid"] == "t-pad" } == null }
        screen.pressBack()
        screen.waitUntil("the profile again") { screen.shows("未开通会员 ›") }
        screen.tap("未开通会员 ›")
        assertEquals(listOf(AppDestination.Member), Router.stackFor(AppState.Tab.Profile))
        // With codes hidden the page shows no goods: nothing is sold in the app.
        screen.waitUntil("membership") { screen.shows("会员") && screen.shows("功能调整中") }
    }
}
