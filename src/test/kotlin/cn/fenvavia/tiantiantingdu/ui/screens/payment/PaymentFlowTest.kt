/*
 * Tests the payment reconcile and the membership screen against a backend that starts signed out,
 * signing in as the reader account before each test. One test creates an order, records it in
 * PendingPaymentStore under the account scope and marks it paid on the server. It then checks that
 * SessionManager.reconcilePendingPayments grants listenRead and drops the record. Another test
 * leaves the order unpaid and checks that the record survives and nothing is granted. The
 * membership test renders MemberScreen and checks which role tabs and goods show, and that tapping
 * a tab swaps the goods.
 */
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
        // The backend handle is kept because markOrderPaid needs it to change the order on the
        // server side.
        backend = startSignedOutApp()
        signIn("reader", "read123")
    }

    @Test
    fun anOrderPaidOnTheServerGrantsItsRoleThroughTheReconcile() = runBlocking {
        SessionManager.bootstrap()
        val orderGuid = CommerceRepository.createOrder("goods-p-month")
        val scope = SessionManager.accountScope()!!
        // The record is saved under the same scope that records() is queried with at the end, so
        // the final check sees exactly this account's pending payments.
        PendingPaymentStore.save(app, orderGuid, scope)
        markOrderPaid(backend, orderGuid)
        // Checked before the reconcile, so the later grant can only come from the reconcile and
        // not from marking the order paid.
        assertFalse(PermissionManager.hasPermission("listenRead"))
        SessionManager.reconcilePendingPayments()
        assertTrue(PermissionManager.hasPermission("listenRead"))
        // single() also asserts that the reconcile left exactly one role; remainingDays is cut to
        // a whole Int before it is compared with 29.
        assertEquals(29, SessionManager.roles.value.single().remainingDays!!.toInt())
        // An empty list means the reconcile removed the paid order's pending record.
        assertEquals(emptyList<String>(), PendingPaymentStore.records(app, scope).map { it.orderGuid })
    }

    @Test
    fun membershipListsTheSaleableRolesAsTabsAndTheirGoods() {
        val member = ComposeScreen { MemberScreen() }
        member.waitUntil("the role tabs and the first role's goods") { member.shows("单词会员") && member.shows("小学年卡") }
        assertTrue(member.shows("听读会员") && member.shows("小学月卡"))
        // Only saleable roles become tabs: the internal-account role must not show, and neither
        // may goods of a role that is not selected.
        assertFalse(member.shows("内部账号") || member.shows("初中月卡"))
        member.tap("单词会员")
        member.waitUntil("that role's goods") { member.shows("初中月卡") }
        assertFalse(member.shows("小学月卡"))
        member.close()
    }

    @Test
    fun aPendingPaymentOfAnUnpaidOrderIsKeptOnResumeAndGrantsNothing() = runBlocking {
        val orderGuid = CommerceRepository.createOrder("goods-p-month")
        val scope = SessionManager.accountScope()!!
        PendingPaymentStore.save(app, orderGuid, scope)
        SessionManager.reconcilePendingPayments()
        // The reconcile leaves the order as it was. Its status is still 10, the same status the
        // payment-screen tests expect of an order nobody paid.
        assertEquals(10, CommerceRepository.checkOrderStatus(orderGuid))
        assertFalse(PermissionManager.hasPermission("listenRead"))
        // The pending record is kept, so a later reconcile can look at this order again.
        assertEquals(listOf(orderGuid), PendingPaymentStore.records(app, scope).map { it.orderGuid })
    }
}
