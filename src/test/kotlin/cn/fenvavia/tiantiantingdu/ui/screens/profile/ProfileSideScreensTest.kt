/*
 * Exercises the smaller profile side screens: address book, promotion application, invite center,
 * my uploads, withdraw, system messages, disclaimer and praise. Before each test the app starts
 * signed out and signs in as the reader. The toast is cleared and the router is reset with the
 * profile tab active, so push and stackFor act on a clean profile stack. host() pushes a
 * destination and renders the profile tab's NavigationHost. stored() reads back the address-book
 * JSON the screen wrote to shared preferences, as name and default-flag pairs.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.NavigationHost
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.promotion.PromotionScreen
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProfileSideScreensTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
        // Cleared so that toast() reports only toasts raised by this test; null means none was
        // shown.
        ToastManager.clear()
        // The profile tab is made active so that pushes land on its stack, which stackFor(Profile)
        // later reads.
        Router.activeTab = AppState.Tab.Profile
        Router.resetAll()
    }

    private fun toast() = ToastManager.state.value?.message

    /** The profile tab's navigation host, opened at [destination]. */
    private fun host(destination: AppDestination): ComposeScreen {
        // The destination is pushed before the host is composed, so the host opens on it rather
        // than on the bare tab.
        Router.push(destination)
        return ComposeScreen { NavigationHost(AppState.Tab.Profile) {} }
    }

    /** The addresses kept on the device: name and default flag of each. */
    private fun ComposeScreen.stored() = Gson().fromJson(
        activity.getSharedPreferences("address_book", 0).getString("USER_ADDRESS_BOOK", null), Array<AddressItem>::class.java,
    ).map { it.name to it.isDefault }

    @Test
    fun addressBookAddsEditsAndDeletesAddressesKeptOnTheDeviceWithOneDefault() {
        val screen = ComposeScreen { AddressBookScreen() }
        assertTrue(screen.shows("还没有收货地址"))
        screen.tap("新增收货地址")
        screen.type("收件人姓名", "张三")
        screen.type("手机号", "13912345678")
        screen.type("详细地址：街道、门牌号等", " 科技园1号 ")
        // Switches the default flag on for the first address, which is why it later shows the
        // default badge.
        screen.toggle()
        screen.tap("保存")
        // The save tap with no region chosen leaves the form open, which the still-visible region
        // field proves.
        assertTrue("no region yet: save is off", screen.shows("省市区"))
        screen.tap("省市区")
        screen.tap("广东省")
        screen.tap("深圳市")
        screen.tap("南山区")
        screen.tap("确定")
        screen.tap("保存")
        assertEquals("已新增地址", toast())
        // The phone number shows masked, and the spaces typed around the detail text are gone from
        // the joined address line.
        assertTrue(screen.shows("139****5678") && screen.shows("广东省 深圳市 南山区 科技园1号") && screen.shows("默认"))

        screen.tap("新增收货地址")
        screen.type("收件人姓名", "王五")
        screen.type("手机号", "13800001111")
        screen.type("详细地址：街道、门牌号等", "长安街1号")
        screen.tap("省市区")
        // Confirming the picker without choosing anything keeps its preselected region, which the
        // reopened book later shows for this address.
        screen.tap("确定")
        // Turning default on for the second address takes the flag from the first, so the stored
        // list keeps exactly one default.
        screen.toggle()
        screen.tap("保存")
        assertEquals(listOf("张三" to false, "王五" to true), screen.stored())

        screen.tap("编辑")
        // type() finds a field by its current text, so the name field is addressed by the second
        // recipient's name.
        screen.type("王五", "赵六")
        screen.tap("保存")
        assertEquals("已更新地址", toast())
        assertEquals(listOf("张三" to false, "赵六" to true), screen.stored())
        screen.close()

        // A fresh screen reads the book back from storage, so the edit must have been persisted
        // and not only held in memory.
        val again = ComposeScreen { AddressBookScreen() }
        assertTrue(again.shows("赵六") && again.shows("北京市 北京市 东城区 长安街1号") && again.shows("张三"))
        // The delete tap removes the edited default entry and leaves the other one listed.
        again.tap("删除")
        assertTrue(again.shows("张三") && !again.shows("赵六"))
        again.close()
        // A third screen's stored list confirms that the delete reached storage, leaving no
        // default.
        assertEquals(listOf("张三" to false), ComposeScreen { AddressBookScreen() }.stored())
    }

    @Test
    fun promotionRefusesBadInputThenSendsTheApplicationAndCloses() {
        Router.push(AppDestination.Promotion)
        val screen = ComposeScreen { PromotionScreen() }
        // Validation runs in order (empty name, contact format, then occupation), and each failure
        // stops the submit with its own toast.
        screen.tap("提交申请")
        assertEquals("姓名不能为空", toast())
        screen.type("请输入姓名", "王小明")
        // Typing an over-long name over the first leaves the earlier name in the field: the new
        // value is refused whole, not cut.
        screen.type("王小明", "王小明王小明王小明王小明")
        assertTrue("an over-long name is dropped whole", screen.shows("王小明"))
        screen.type("请输入手机号或邮箱", "12812345678")
        screen.tap("提交申请")
        assertEquals("联系方式格式不正确", toast())
        screen.type("12812345678", "wang@example.com")
        screen.tap("提交申请")
        assertEquals("请选择您的职业", toast())
        // No row yet: none of the refused submits reached the backend.
        assertTrue(backend.store.table("promotions").isEmpty())

        screen.tap("请选择")
        screen.tap("机构")
        screen.tap("提交申请")
        screen.waitUntil("the application") { toast() == "提交成功" }
        // idle() settles the UI after the success toast, so the button check sees the final state.
        screen.idle()
        assertTrue("the button stays off until the page closes", !screen.shows("提交申请"))
        val row = backend.store.table("promotions").single()
        // The row carries the signed-in user's guid, the name, the contact in the phone column,
        // and 3 in e_work for the picked occupation.
        assertEquals(listOf("u-1001", "王小明", "wang@example.com", 3), listOf(row["user_guid"], row["name"], row["phone"], row["e_work"]))
        // After success the screen pops itself, leaving the profile stack empty.
        screen.waitUntil("the page to close") { Router.stackFor(AppState.Tab.Profile).isEmpty() }
    }

    @Test
    fun inviteCenterShowsNoRecordsAndItsCodePageCopiesTheCodeAndBindsAFriendsCode() {
        val screen = host(AppDestination.InviteCenter)
        assertTrue(screen.shows("已邀请 0 人") && screen.shows("累计奖励 ¥0.00") && screen.shows("暂无邀请记录"))
        screen.tap("我的邀请码 ›")
        // The wait ends once the code page is showing: the code is visible and the invite center's
        // empty-records text is gone.
        screen.waitUntil("the invite code") { screen.shows("hmKkVN") && !screen.shows("暂无邀请记录") }

        screen.tap("复制邀请码")
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item must hold exactly the code shown on the page.
        assertEquals("hmKkVN", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Cleared so the following tap with an empty field can be shown to raise no toast at all.
        ToastManager.clear()
        screen.tap("绑定邀请码")
        assertNull("an empty code binds nothing", toast())
        screen.type("请输入邀请码", "abc123")
        screen.tap("绑定邀请码")
        assertEquals("邀请码已绑定", toast())
        // After a bind the input is empty again, so its placeholder is back.
        assertTrue(screen.shows("请输入邀请码"))
    }

    @Test
    fun myUploadsIsEmptyInEveryTabAndCreatingABookIsNotOpenYet() {
        val screen = host(AppDestination.MyUploads)
        // Every status tab, including the all tab, shows the same empty text.
        for (tab in listOf("审核中", "已通过", "未通过", "全部")) {
            screen.tap(tab)
            assertTrue(screen.shows("还没有上传内容"))
        }
        screen.tap("立即创建")
        // The create page replaces my uploads in the host, so the old title must be gone.
        screen.waitUntil("the create page") { screen.shows("创建绘本") && !screen.shows("我的上传") }
        assertTrue(screen.shows("功能即将上线，敬请期待"))
    }

    @Test
    fun withdrawMessagesPraiseAndDisclaimerShowTheirFixedContent() {
        val withdraw = ComposeScreen { WithdrawScreen() }
        assertTrue(withdraw.shows("可提现余额（元）") && withdraw.shows("0.00") && withdraw.shows("空空如也"))
        withdraw.tap("立即提现")
        withdraw.tap("本月")
        // Picking a period after the withdraw tap raises no toast while the balance is zero.
        assertNull("a zero balance cannot be withdrawn", toast())
        assertTrue(withdraw.shows("空空如也"))

        assertTrue(ComposeScreen { SystemMessagesScreen() }.shows("暂无系统消息"))
        val disclaimer = ComposeScreen { DisclaimerScreen() }
        assertTrue(disclaimer.shows("1. 内容版权") && disclaimer.shows("7. 知识产权"))

        val praise = ComposeScreen { PraiseRewardScreen() }
        praise.tap("去好评")
        // The praise tap starts an activity whose data is a market details URI carrying the app's
        // own package name.
        val store = shadowOf(praise.activity).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=${praise.activity.packageName}"), store.data)
    }
}
