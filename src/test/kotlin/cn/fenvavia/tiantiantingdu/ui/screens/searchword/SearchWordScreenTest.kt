/*
 * Drives `SearchWordScreen` through `WordsHarness` at a fixed screen size. A single test runs the
 * whole path: an empty search, a typed query, both pronunciation buttons, opening the word, and
 * picking it again from recent searches.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.screens.WordsHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchWordScreenTest {
    /**
     * The last destination on the active tab's stack, or null when that stack is empty.
     */
    private fun top() = Router.stackFor(Router.activeTab).lastOrNull()

    @Test
    fun aQueryShowsWordsThatPlayAndArePickedAgainFromTheHistory() {
        val h = WordsHarness().show { SearchWordScreen(onBack = {}) }
        // An empty query searches nothing.
        h.tap("搜索")
        assertTrue(h.has("输入单词开始查询"))

        h.type("请输入单词", "apple")
        // `takeIf` turns `false` into `null`, which is the value these `waitFor` lambdas return
        // while the screen is not ready.
        h.waitFor("the result") { h.has("n. 苹果；苹果树").takeIf { it } }
        h.tap("[ˈæpəl]")
        h.waitFor("the American voice") { h.audioServed().firstOrNull { it.endsWith("audio=apple") } }
        // The count is taken before the second tap: the British voice passes when one more request
        // is served, whatever its URL.
        val heard = h.audioServed().size
        h.tap("[ˈæpl]")
        h.waitFor("the British voice") { h.audioServed().size.takeIf { it > heard } }

        h.tap("apple")
        // Tapping the word pushes `WordLearning` for detail `wd-6001` in "study" mode.
        assertEquals(AppDestination.WordLearning("wd-6001", "study", ""), top())
        // Popping empties the stack again, so the second check below cannot pass on the first
        // push.
        Router.pop()

        // The field is found by its current value "apple"; clearing it brings up the recent
        // searches.
        h.type("apple", "")
        h.waitFor("the history") { h.has("最近搜索").takeIf { it } }
        // This "apple" is now the history entry, and it must open the same destination.
        h.tap("apple")
        assertEquals(AppDestination.WordLearning("wd-6001", "study", ""), top())
    }
}
