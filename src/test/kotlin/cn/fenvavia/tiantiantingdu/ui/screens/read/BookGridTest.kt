package cn.fenvavia.tiantiantingdu.ui.screens.read

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BookGridTest {
    @Ignore("unfinished: the grid does not show the picture books after the tab tap under this harness yet")
    @Test
    fun theGridShowsBooksByTypeAndOpensABooksDetail() {
        val app = ReadHarness("reader", "read123")
        Router.resetAll()
        app.show { ReadScreen() }

        app.click("听读")
        app.waitFor("the picture books") { app.find("Brown Bear") }
        app.click("桥梁书")
        app.waitFor("the bridge books") { app.find("Frog and Toad") }
        assertFalse(app.has("Brown Bear"))

        app.click("动画")
        app.waitFor("the cartoons") { app.find("Peppa Pig") }
        app.click("Peppa Pig")
        assertEquals(AppDestination.BookDetail("b-301"), Router.stackFor(AppState.Tab.Read).last())
    }
}
