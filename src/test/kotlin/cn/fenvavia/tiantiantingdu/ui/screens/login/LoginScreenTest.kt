/*
 * Drives the sign-in screen against the test backend, with each test starting signed out and no
 * saved credentials. It covers sign-in by password, by SMS code, through the device-limit sheet
 * and by one-click carrier login. Each test checks both the labels on screen and the server's
 * store: tokens, carrier_tokens and the user a token belongs to. The tall qualifier keeps every
 * control on screen without scrolling.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import cn.fenvavia.tiantiantingdu.core.AppConfig
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.SavedCredentials
import cn.fenvavia.tiantiantingdu.core.onelogin.OneClickLoginManager
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so that the whole sign-in page shows without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LoginScreenTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startSignedOutApp()
        // Clears what an earlier sign-in saved; the last test shows that saved credentials change
        // the tab and account the screen opens on.
        SavedCredentials.clear()
    }

    /** The user whose token the session holds, as the server knows it. */
    private fun signedInUser(): Any? = backend.store.userOfToken(SessionManager.currentToken())?.get("guid")

    /**
     * Waits until the session holds [user]'s token and the screen has ended its sign-in ([button] shows its label again
     * instead of its spinner): the server holds the token before the app has its answers, and a spinner left turning
     * keeps Robolectric idling in the set-up of the next screen, in this test or the next.
     */
    private fun ComposeScreen.waitForSignIn(user: String, button: String = "登 录") =
        waitUntil("sign-in") { signedInUser() == user && shows(button) }

    /**
     * Steps run in order: switch to the password tab, fill both fields, tick the agreement box by
     * its unticked label, then submit.
     */
    private fun ComposeScreen.signInWithPassword(account: String, password: String) {
        tap("账号密码登录")
        type("请输入账号", account)
        type("请输入密码", password)
        tap("未同意用户协议和隐私政策")
        tap("登 录")
    }

    @Test
    fun theRightPasswordSignsInAndTheSessionHoldsTheToken() {
        val screen = ComposeScreen { LoginScreen() }
        screen.signInWithPassword("listener", "listen123")
        screen.waitForSignIn("u-1002")
        assertTrue(SessionManager.isLoggedIn.value)
    }

    @Test
    fun theUserAgreementOpensAppConfigsPageAndClosesBackToTheSignIn() {
        val screen = ComposeScreen { LoginScreen() }
        // Walks the view tree below the window's decor view and collects every WebView, to tell
        // whether an agreement page is open.
        fun pages(v: View = screen.activity.window.decorView): List<WebView> =
            listOfNotNull(v as? WebView) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { pages(g.getChildAt(it)) } } ?: emptyList())
        screen.tap("《用户协议》")
        assertEquals(AppConfig.userAgreementURL, shadowOf(pages().single()).lastLoadedUrl)
        screen.tap("返回")
        // 返回 removes the web page from the view tree, and the sign-in page is back.
        assertTrue(pages().isEmpty() && screen.shows("《用户协议》"))
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val screen = ComposeScreen { LoginScreen() }
        screen.signInWithPassword("listener", "wrongpass1")
        screen.waitUntil("the server's answer") { screen.shows("用户名或密码错误") }
        assertFalse(SessionManager.isLoggedIn.value)
    }

    @Test
    fun anEmptyAccountIsRefusedByTheScreenBeforeAnyRequest() {
        val screen = ComposeScreen { LoginScreen() }
        screen.tap("账号密码登录")
        screen.tap("未同意用户协议和隐私政策")
        screen.tap("登 录")
        assertTrue(screen.shows("请输入账号或手机号"))
        // With no token in the store, the empty account was refused on the device before any
        // sign-in request.
        assertTrue(backend.store.table("tokens").isEmpty())
    }

    @Test
    fun theCodeTheSmsCarriedSignsInAndAWrongOneIsRefused() {
        val screen = ComposeScreen { LoginScreen() }
        screen.type("请输入手机号", "13800000001")
        screen.tap("获取验证码")
        screen.waitUntil("the SMS") { backend.log.isNotEmpty() }
        // The backend logs the SMS instead of sending it; the six-digit code is read from its
        // single log line.
        val code = Regex("SMS to 13800000001: 验证码 (\\d{6})").find(backend.log.single())!!.groupValues[1]
        // A code that always differs from the real one.
        val wrong = if (code == "123456") "654321" else "123456"
        screen.type("请输入验证码", wrong)
        screen.tap("未同意用户协议和隐私政策")
        screen.tap("登 录")
        screen.waitUntil("the refusal") { screen.shows("验证码错误或已过期") }
        screen.tap("确定")
        // The code field now holds the wrong code, so it is found by that text and overwritten.
        screen.type(wrong, code)
        screen.tap("登 录")
        screen.waitForSignIn("u-1001")
    }

    @Test
    fun withTheDevicesFullTheSheetListsThemAndKickingOneSignsIn() {
        runBlocking {
            // Five sign-ins under other device ids fill listener's devices, so the screen's own
            // sign-in gets the device sheet instead of a token.
            for (i in 1..5) {
                ApiClient.post<LoginData>("/user/login", mapOf("username" to "listener", "password" to "listen123", "device_id" to "pad-$i", "device_name" to "iPad $i"))
            }
        }
        val screen = ComposeScreen { LoginScreen() }
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the device list") { screen.shows("设备数量已达上限") }
        assertTrue((1..5).all { screen.shows("iPad $it") })
        screen.tap("下线")
        screen.tap("确定")
        screen.waitUntil("sign-in and the sheet closing") { signedInUser() == "u-1002" && !screen.shows("设备管理") }
        val devices = backend.store.table("tokens").filter { it["user_guid"] == "u-1002" }.map { it["device_info"] }
        // After one device is kicked and this one signs in, listener again has five tokens, and
        // iPad 1 is still among them.
        assertEquals(5, devices.size)
        assertTrue("iPad 1" in devices)
    }

    private fun setDeviceNumber(number: String?) {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        // Sets the line number that Robolectric's telephony shadow reports for this device; null
        // leaves the device without one.
        shadowOf(telephony).setLine1Number(number)
    }

    @Test
    fun oneClickSignsInWithTheCarriersTokenForThisDevicesNumber() {
        setDeviceNumber("+8613800000002")
        val screen = ComposeScreen { LoginScreen() }
        // One-click sign-in is tapped only after the carrier pre-fetch reports it available.
        screen.waitUntil("the carrier's pre-fetch") { OneClickLoginManager.isAvailable() }
        screen.tap("本机号码一键登录")
        screen.waitForSignIn("u-1002", "本机号码一键登录")
        // The one-click sign-in leaves no carrier token behind in the store.
        assertTrue(backend.store.table("carrier_tokens").isEmpty())
    }

    @Test
    fun oneClickWithoutANumberSaysWhy() {
        setDeviceNumber(null)
        val screen = ComposeScreen { LoginScreen() }
        // Waits until the reason differs from the generic one, meaning the pre-fetch has reached a
        // verdict.
        screen.waitUntil("the carrier's pre-fetch") { OneClickLoginManager.getUnavailableReason() != "本机号码一键登录暂不可用" }
        screen.tap("本机号码一键登录")
        screen.waitUntil("the reason") { screen.shows("未检测到本机号码，请开启移动数据或使用其他方式登录") }
        assertFalse(SessionManager.isLoggedIn.value)
    }

    @Test
    fun theNextScreenOpensOnTheLastSignInsTabAndAccount() {
        val first = ComposeScreen { LoginScreen() }
        first.signInWithPassword("listener", "listen123")
        first.waitForSignIn("u-1002")
        val next = ComposeScreen { LoginScreen() }
        // The second screen opens on the password tab with the account filled in: listener shows
        // and the phone field does not.
        assertTrue(next.shows("listener"))
        assertFalse(next.shows("请输入手机号"))
    }
}
