package cn.fenvavia.tiantiantingdu.ui.screens.payment

import android.os.Looper
import backend.Backend
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.PermissionManager
import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.pay.PendingPaymentStore
import cn.fenvavia.tiantiantingdu.markOrderPaid
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.member.MemberScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    private lateinit var backend: Backend
    private val app get() = TianTianTingDuApp.instance

    @Before
    fun start() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
    }

    @Test
    fun membershipListsGoodsAndEachPayMethodStartsItsSdkWhileTheOrderStaysUnpaid() {
        val member = ComposeScreen { MemberScreen() }
        member.waitUntil("the roles and goods") { member.shows("单词会员") && member.shows("小学年卡") }
        member.tap("小学年卡")
        member.tap("单词会员")
        member.waitUntil("the word role's goods") { member.shows("初中月卡") && !member.shows("小学年卡") }
        val orderGuid = runBlocking { CommerceRepository.createOrder("goods-j-month") }

        // The Alipay SDK refuses a second payment within 3 s of boot time (Robolectric's clock starts near 0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val pay = ComposeScreen { PaymentScreen(orderGuid, 40.0) }
        ToastManager.clear()
        pay.tap("立即支付")
        pay.waitUntil("the Alipay attempt to end") { pay.shows("立即支付") && ToastManager.state.value != null }
        pay.tap("微信支付")
        pay.tap("立即支付")
        pay.waitUntil("the WeChat attempt to end") { ToastManager.state.value?.message == "未安装微信" }
        assertEquals(10, runBlocking { CommerceRepository.checkOrderStatus(orderGuid) })

        // A payment left open (the app killed while the payment app was up) is checked again on resume.
        val scope = SessionManager.accountScope()!!
        assertTrue(PendingPaymentStore.save(app, orderGuid, scope))
        runBlocking { SessionManager.reconcilePendingPayments() }
        assertEquals(listOf(orderGuid), PendingPaymentStore.records(app, scope).map { it.orderGuid })
        assertFalse(PermissionManager.hasPermission("word"))
    }

    @Test
    fun anOrderPaidOnTheServerGrantsItsRoleThroughTheReconcile() = runBlocking {
        SessionManager.bootstrap()
        val orderGuid = CommerceRepository.createOrder("goods-p-month")
        val scope = SessionManager.accountScope()!!
        PendingPaymentStore.save(app, orderGuid, scope)
        markOrderPaid(backend, orderGuid)
        assertFalse(PermissionManager.hasPermission("listenRead"))
        SessionManager.reconcilePendingPayments()
        assertTrue(PermissionManager.hasPermission("listenRead"))
        assertEquals(29, SessionManager.roles.value.single().remainingDays!!.toInt())
        assertEquals(emptyList<String>(), PendingPaymentStore.records(app, scope).map { it.orderGuid })
    }
}
