/*
 * Checks `ShopScreen`'s goods list for each role tab, with the reader signed in before every test.
 * The first test sees all goods first and then one role's goods. The second takes a role off sale
 * after its tab is shown and expects the error text and a retry button in place of the goods.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.shop

import backend.Backend
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopScreenTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
    }

    @Test
    fun showsTheGoodsOfTheSelectedTab() {
        val shop = ComposeScreen { ShopScreen() }
        // Waits for both the goods and the role tabs, since they can arrive separately.
        shop.waitUntil("all goods and the role tabs") { shop.shows("初中月卡") && shop.shows("听读会员") }
        assertTrue(shop.shows("小学月卡") && shop.shows("小学年卡"))
        // This seeded item must never be listed.
        assertFalse(shop.shows("内部账号"))

        shop.tap("单词会员")
        // Waiting for a good to disappear shows that the filtered reload has finished.
        shop.waitUntil("that role's goods alone") { !shop.shows("小学月卡") }
        assertTrue(shop.shows("初中月卡"))
    }

    @Test
    fun aFailedLoadShowsItsErrorText() {
        val shop = ComposeScreen { ShopScreen() }
        shop.waitUntil("the role tabs") { shop.shows("单词会员") }
        // The role leaves the sale after its tab was shown.
        backend.store.find("roles") { it["guid"] == "r-3002" }!!["saleable"] = false
        shop.tap("单词会员")
        shop.waitUntil("the error") { shop.shows("该身份已下架") }
        assertFalse(shop.shows("初中月卡"))
        assertTrue(shop.shows("重试"))
    }
}
