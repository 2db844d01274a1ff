package cn.fenvavia.tiantiantingdu.ui.screens.payment

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.pay.PendingPaymentStore
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Paying on the payment screen: no payment app is installed here, so each SDK reports that and nothing is paid. */
@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {
    private val app get() = TianTianTingDuApp.instance

    @Before
    fun start() {
        startSignedOutApp()
        signIn("reader", "read123")
    }

    /** Pays [orderGuid] by [method] on the payment screen; answers the toast the payment ends with. */
    private fun pay(orderGuid: String, method: String): String? {
        ToastManager.clear()
        val screen = ComposeScreen { PaymentScreen(orderGuid, 30.0) }
        screen.tap(method)
        screen.tap("立即支付")
        screen.waitUntil("the payment's end") { screen.shows("立即支付") && ToastManager.state.value != null }
        return ToastManager.state.value?.message
    }

    @Test
    fun payingByWechatReportsItsAppMissingAndTheOrderStaysUnpaid() = runBlocking {
        val orderGuid = CommerceRepository.createOrder("goods-p-month")
        assertEquals("未安装微信", pay(orderGuid, "微信支付"))
        assertEquals(10, CommerceRepository.checkOrderStatus(orderGuid))
        assertEquals(emptyList<String>(), PendingPaymentStore.records(app, SessionManager.accountScope()!!).map { it.orderGuid })
    }

    @Test
    fun payingByAlipayReportsItsAppMissingAndTheOrderStaysUnpaid() = runBlocking {
        val orderGuid = CommerceRepository.createOrder("goods-p-month")
        // The SDK's own failure (no Alipay app here): neither paid, cancelled nor pending.
        val message = pay(orderGuid, "支付宝支付")
        assertFalse(message in listOf("支付成功", "支付已取消", "支付处理中，请稍后在订单中查看"))
        assertEquals(10, CommerceRepository.checkOrderStatus(orderGuid))
        assertEquals(emptyList<String>(), PendingPaymentStore.records(app, SessionManager.accountScope()!!).map { it.orderGuid })
    }

}
