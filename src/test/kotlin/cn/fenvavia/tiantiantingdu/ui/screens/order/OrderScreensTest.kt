/*
 * Tests the order list and detail screens as the signed-in reader. One test creates an unpaid
 * order, filters the list by status tabs, opens its detail and deletes it. The other opens a guid
 * the backend does not know.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderScreensTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
    }

    @Test
    fun ordersListByTabOpenTheirDetailAndDelete() {
        // The seed holds one cancelled 小学月卡 order of this user.
        val orderGuid = runBlocking { CommerceRepository.createOrder("goods-p-year") }
        val list = ComposeScreen { OrderListScreen() }
        list.waitUntil("all orders") { list.shows("小学年卡") && list.shows("小学月卡") }
        list.tap("全部")
        list.tap("已取消")
        list.waitUntil("the cancelled orders") { list.shows("小学月卡") && !list.shows("小学年卡") }
        list.tap("待支付")
        list.waitUntil("the unpaid orders") { list.shows("小学年卡") }

        // Clears the stacks so the tap's destination is the only entry of the active tab.
        Router.resetAll()
        list.tap("小学年卡")
        assertEquals(AppDestination.OrderDetail(orderGuid), Router.stackFor(Router.activeTab).last())
        val detail = ComposeScreen { OrderDetailScreen(orderGuid) }
        detail.waitUntil("the order's detail") { detail.shows("继续支付") }
        assertEquals(true, detail.shows("￥198.00"))

        // Deleting from the list removes the order's row from the backend and empties the 待支付 tab.
        list.tap("删除")
        list.waitUntil("the order to go") { list.shows("暂无订单") }
        assertNull(backend.store.find("orders") { it["guid"] == orderGuid })
    }

    @Test
    fun anUnknownOrderShowsNotFound() {
        val detail = ComposeScreen { OrderDetailScreen("no-such-order") }
        detail.waitUntil("the not-found view") { detail.shows("未找到订单信息") }
    }
}
