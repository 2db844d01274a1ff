/*
 * Tests the profile tab's screens against the backend: the profile, settings, personal home,
 * feedback, devices, account deletion, profile editing and update checks. Each test starts signed
 * out, signs in as the reader, and fetches user info before any screen is shown, pumping the main
 * looper while the fetch waits. reader looks the account's row up afresh on each read, so
 * assertions see what the server stored. pickImage answers the activity-for-result request a
 * screen opened with a temp picture file, which drives both the background and the avatar flows.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.ProfileBackgroundStore
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.NavigationHost
import cn.fenvavia.tiantiantingdu.ui.rearmComposeDispatcher
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.components.UpdateDialogHost
import cn.fenvavia.tiantiantingdu.ui.screens.editprofile.EditProfileScreen
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProfileTabTest {
    private lateinit var backend: Backend
    /**
     * A getter, not a stored value: each access searches the users table again, and the !! fails
     * the test if the row is missing.
     */
    private val reader get() = backend.store.find("users") { it["guid"] == "u-1001" }!!

    @Before
    fun start() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
        // The profile screen of an earlier test may still hold the user-info fetch, and it goes on only on the main
        // thread: blocked there (runBlocking), this fetch would wait for it forever. That screen is disposed, and the
        // main looper runs while this fetch waits.
        rearmComposeDispatcher()
        // Started on the IO dispatcher so that this thread stays free to run the main-looper tasks
        // the fetch may wait for.
        val fetched = CoroutineScope(Dispatchers.IO).async { SessionManager.fetchUserInfo() }
        val looper = shadowOf(Looper.getMainLooper())
        // Runs one queued main task at a time. When the looper is idle it sleeps 5 ms instead of
        // spinning, until the fetch completes.
        while (!fetched.isCompleted) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        // The fetch has already completed here; await only hands back its result or rethrows its
        // failure.
        runBlocking { fetched.await() }
    }

    /** Answers the image picker the screen opened with a picture file of [bytes]. */
    private fun ComposeScreen.pickImage(bytes: ByteArray) {
        // The temp file holds exactly the given bytes, so tests can compare what was kept or
        // uploaded against them.
        val file = File.createTempFile("pick", ".jpg").apply { writeBytes(bytes) }
        // Takes the next activity-for-result the screen started, so the picker must have been
        // opened before this call.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the screen handle the returned URI before the caller checks anything.
        idle()
    }

    @Test
    fun theProfileShowsTheUserAndRolesRefusesActivationCodesChangesThePasswordAndSignsOut() {
        // Seeds an unexpired listenRead role for the reader, so the profile shows its role label.
        backend.store.table("user_roles").add(mutableMapOf("user_guid" to "u-1001", "role" to "listenRead", "time_expires" to "2099-01-01 00:00:00"))
        val screen = ComposeScreen { ProfileScreen() }
        screen.waitUntil("the user and roles") { screen.shows("小读者") && screen.shows("听读") }
        assertTrue(screen.shows("手机：13800000001") && screen.shows("设备管理") && screen.shows("意见反馈"))

        screen.waitUntil("the redemption entry") { screen.shows("兑换中心") }

        // A tap right after the first layouts can be lost; a second one lands on the dialog's title if the first opened it.
        screen.tap("兑换中心")
        screen.tap("兑换中心")
        screen.tap("兑换")
        assertTrue(screen.shows("请输入激活码"))
        screen.type("粘贴或输入激活码 / 订单号", "TTD-2026-XYZ")
        screen.tap("兑换")
        screen.waitUntil("the server's refusal") { screen.shows("激活码无效或已被使用") }
        // The refused code is still recorded by the server as a single activation request.
        assertEquals("TTD-2026-XYZ", backend.store.table("activation_requests").single()["acode"])
        screen.tap("关闭")

        screen.tap("修改密码")
        screen.type("原密码", "wrong")
        screen.type("新密码", "new456")
        screen.tap("确定")
        screen.waitUntil("the server's refusal") { screen.shows("原密码错误") }
        screen.type("原密码", "read123")
        screen.tap("确定")
        // The wait reads the users row, so it ends only once the server has stored the new
        // password.
        screen.waitUntil("the new password") { reader["password"] == "new456" }

        screen.tap("退出登录")
        screen.tap("确定")
        screen.waitUntil("sign-out") { !SessionManager.isLoggedIn.value }
    }

    @Test
    fun settingsKeepARegionAndAPickedBackgroundAndPersonalHomeShowsTheUser() {
        val settings = ComposeScreen { ProfileSettingsScreen() }
        settings.waitUntil("the user") { settings.shows("小读者") && settings.shows("13800000001") }
        settings.tap("所在地")
        settings.type("", "上海市 浦东新区")
        settings.tap("保存")
        assertTrue(settings.shows("上海市 浦东新区"))

        val picture = byteArrayOf(1, 2, 3, 4)
        settings.tap("更换背景")
        settings.pickImage(picture)
        settings.waitUntil("the kept background") { ProfileBackgroundStore.path.value != null }
        assertArrayEquals(picture, File(ProfileBackgroundStore.path.value!!).readBytes())

        val home = ComposeScreen { PersonalHomeScreen() }
        home.waitUntil("the user") { home.shows("小读者") }
        assertTrue(home.shows("ID:u-1001"))
    }

    @Test
    fun theProfilesEntriesSendFeedbackWithItsLogKickADeviceAndDeleteTheAccount() {
        // A second login with another device id gives the account a second device, which the
        // device page later lists and kicks.
        runBlocking { ApiClient.post<LoginData>("/user/login", mapOf("username" to "reader", "password" to "read123", "device_id" to "pad-1", "device_name" to "iPad 1")) }
        // Reset after that login, with the profile tab active, so the navigation host starts on
        // the plain profile screen.
        Router.resetAll()
        Router.activeTab = AppState.Tab.Profile
        val screen = ComposeScreen { NavigationHost(AppState.Tab.Profile) { ProfileScreen() } }
        screen.waitUntil("the entries") { screen.shows("删除账号") }

        screen.tap("意见反馈")
        screen.type("请详细描述你遇到的问题…", "听力原文显示不全")
        screen.tap("提交")
        screen.waitUntil("the sent feedback") { screen.shows("提交成功，感谢你的反馈") }
        @Suppress("UNCHECKED_CAST")
        val report = backend.store.table("feedback_reports").map { it["payload"] as Map<String, String> }.single { it["source"] == "user_feedback" }
        assertEquals("听力原文显示不全", report["user_content"])
        // The breadcrumbs sent with the report must include the opening of the feedback page.
        assertTrue(report.getValue("breadcrumbs").contains("open_profile_feedback"))
        screen.tap("好的")

        screen.tap("设备管理")
        screen.waitUntil("the account's devices") { screen.shows("iPad 1") && screen.shows("本机") }
        // The first 下线 tap opens the confirmation; the second, on the dialog's button, kicks the
        // device.
        screen.tap("下线")
        assertTrue(screen.shows("确定要将「iPad 1」踢下线吗?"))
        screen.tap("下线")
        screen.waitUntil("the kick") { !screen.shows("iPad 1") }
        // Once the other device is kicked, the account is left with one token.
        assertEquals(1, backend.store.table("tokens").count { it["user_guid"] == "u-1001" })
        screen.tap("返回")
        screen.waitUntil("the profile") { !screen.shows("本机") }

        screen.tap("删除账号")
        screen.tap("获取验证码")
        // The backend logs each SMS it sends; the wait ends when a line for the account's phone
        // appears.
        screen.waitUntil("the SMS") { backend.log.any { it.startsWith("SMS to 13800000001") } }
        // The six-digit code is taken from the last SMS line, so the test types whatever the
        // server sent.
        screen.type("请输入验证码", Regex("验证码 (\\d{6})").find(backend.log.last { it.startsWith("SMS") })!!.groupValues[1])
        screen.tap("确认注销")
        screen.waitUntil("sign-out") { !SessionManager.isLoggedIn.value }
        // Deleting the account marks the row cancelled.
        assertEquals(true, reader["cancelled"])
    }

    @Test
    fun editProfileSavesTheNameAndUploadsTheAvatar() {
        // Sets the reader's review status on the server before the screen loads, so the
        // rejected-review appeal entry below can show.
        reader["e_ugc_audit_status"] = 2
        val screen = ComposeScreen { EditProfileScreen("u-1001", "小读者", null) }
        // The name field is found by its current text, the nickname the screen was opened with.
        screen.type("小读者", "读书郎")
        screen.tap("保存昵称")
        screen.waitUntil("the new name") { reader["nickname"] == "读书郎" }

        screen.tap("简介")
        screen.type("简单介绍一下自己...", "爱读绘本")
        screen.tap("保存")
        assertTrue(screen.shows("爱读绘本"))
        // The profile review was rejected: an appeal goes to the server.
        screen.waitUntil("the appeal entry") { screen.shows("资料审核未通过") }
        screen.tap("提交申诉")
        screen.type("申诉理由", "头像是我本人")
        screen.tap("提交")
        screen.waitUntil("the appeal") { backend.store.table("ugc_appeals").isNotEmpty() }
        // The appeal row names a profile target with the reader's guid and the typed reason.
        assertEquals(listOf("profile", "u-1001", "头像是我本人"), backend.store.table("ugc_appeals").single().let { listOf(it["target_type"], it["target_guid"], it["reason"]) })

        val picture = byteArrayOf(9, 8, 7)
        screen.tap("头像")
        screen.pickImage(picture)
        screen.waitUntil("the avatar") { reader["image_url"] != null }
        // single() also checks that exactly one upload was made for the avatar.
        val upload = backend.store.table("uploads").single()
        assertArrayEquals(picture, upload["bytes"] as ByteArray)
        // The stored image URL is built from the upload's guid, tying the profile to that upload.
        assertEquals("https://api.example/uploads/${upload["guid"]}/avatar.jpg", reader["image_url"])
        // The session's user info must pick up the new avatar too, not just the server row.
        screen.waitUntil("the session's avatar") { SessionManager.userInfo.value?.image_url_filepath == reader["image_url"] }
    }

    @Test
    fun checkingForUpdatesSaysUpToDateThenOffersANewerVersionAndOpensItsDownload() {
        val screen = ComposeScreen { ProfileScreen(); UpdateDialogHost() }
        screen.waitUntil("the entry") { screen.shows("检查更新") }
        screen.tap("检查更新")
        // With no app_versions row the server offers nothing newer, and the check ends with the
        // up-to-date toast.
        screen.waitUntil("the answer") { ToastManager.state.value?.message == "已是最新版本" }
        assertFalse(screen.shows("立即更新"))

        val apk = "https://api.example/download/ttd-2.3.0.apk"
        // The row added between the two checks is what the second check offers.
        backend.store.table("app_versions").add(mutableMapOf("latestVersionCode" to 22030, "latestVersionName" to "2.3.0", "forceUpdate" to false, "updateMessage" to "修复了若干问题", "downloadUrl" to apk, "minNativeVersionCode" to 0))
        screen.tap("检查更新")
        screen.waitUntil("the new version") { screen.shows("发现新版本 2.3.0") && screen.shows("修复了若干问题") }
        screen.tap("立即更新")
        // Tapping update starts an activity whose data is the download URL, and the dialog closes.
        assertEquals(apk, shadowOf(screen.activity).nextStartedActivity.dataString)
        assertFalse(screen.shows("发现新版本 2.3.0"))
    }
}
