package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.viewmodel.compose.viewModel
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.SavedCredentials
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun scratch() {
        val backend = Backend.start()
        SavedCredentials.clear()
        lateinit var vmRef: LoginViewModel
        val screen = ComposeScreen {
            val vm: LoginViewModel = viewModel()
            vmRef = vm
            val st by vm.state.collectAsState()
            LoginCard(LoginScale(1f, LocalDensity.current), st, vm, LocalFocusManager.current, false, {}, {}, {}, {})
            if (st.showDeviceLimit) DeviceLimitSheet(vm = vm, devices = st.deviceLimitDevices, onDismiss = { vm.dismissDeviceLimit() })
        }
        kotlinx.coroutines.runBlocking {
            for (i in 1..2) cn.fenvavia.tiantiantingdu.data.net.ApiClient.post<cn.fenvavia.tiantiantingdu.data.model.LoginData>("/user/login", mapOf("username" to "listener", "password" to "listen123", "device_id" to "pad-$i", "device_name" to "iPad $i"))
        }
        println("TEXTS " + screen.texts())
        screen.tap("账号密码登录")
        screen.type("请输入账号", "listener")
        screen.type("请输入密码", "listen123")
        screen.tap("未同意用户协议和隐私政策")
        println("STATE " + vmRef.state.value)
        screen.tap("登 录")
        screen.waitUntil("sheet") { screen.shows("设备数量已达上限") }
        println("TEXTS " + screen.texts())
        repeat(60) { screen.idle(); Thread.sleep(10) }
        screen.tap("下线")
        println("TEXTS " + screen.texts())
        screen.tap("确定")
        screen.waitUntil("sign-in") { backend.store.userOfToken(SessionManager.currentToken())?.get("guid") == "u-1002" }
        println("STATE " + vmRef.state.value)
    }
}
