package cn.fenvavia.tiantiantingdu.ui.screens.login

import android.telephony.TelephonyManager
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.SavedCredentials
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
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

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = Backend.start()
        SavedCredentials.clear()
    }

    /** The guid of the user whose token the session holds, as the server knows it. */
    private fun signedInUser(): Any? = backend.store.userOfToken(SessionManager.currentToken())?.get("guid")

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
        screen.waitUntil("sign-in") { signedInUser() == "u-1002" }
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val screen = ComposeScreen { LoginScreen() }
        screen.signInWithPassword("listener", "wrongpass1")
        screen.waitUntil("the server's answer") { screen.shows("用户名或密码错误") }
        assertEquals(null, signedInUser())
    }

    @Test
    fun anEmptyAccountIsRefusedBeforeAnyRequest() {
        val screen = ComposeScreen { LoginScreen() }
        screen.tap("账号密码登录")
        screen.tap("未同意用户协议和隐私政策")
        screen.tap("登 录")
        assertTrue(screen.shows("请输入账号或手机号"))
    }

    @Test
    fun theCodeTheSmsCarriedSignsInAndAWrongOneIsRefused() {
        val screen = ComposeScreen { LoginScreen() }
        screen.type("请输入手机号", "13800000001")
        screen.tap("获取验证码")
        screen.waitUntil("the SMS") { backend.log.isNotEmpty() }
        val code = Regex("SMS to 13800000001: 验证码 (\\d{6})").find(backend.log.single())!!.groupValues[1]
        val wrong = if (code == "123456") "654321" else "123456"
        screen.type("请输入验证码", wrong)
        screen.tap("未同意用户协议和隐私政策")
        screen.tap("登 录")
        screen.waitUntil("the refusal") { screen.shows("验证码错误或已过期") }
        screen.tap("确定")
        screen.type(wrong, code)
        screen.tap("登 录")
        screen.waitUntil("sign-in") { signedInUser() == "u-1001" }
    }
}
