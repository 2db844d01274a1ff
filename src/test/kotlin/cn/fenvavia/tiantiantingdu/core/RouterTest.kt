/*
 * Checks that Router keeps one destination stack per tab, that push and pop act only on the active
 * tab's stack, and that resetAll leaves an empty stack under every tab.
 */
package cn.fenvavia.tiantiantingdu.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    @Test
    fun eachTabKeepsItsOwnStackAndResetAllEmptiesEvery() {
        // Router is shared state, so it is reset first rather than relying on stacks from an
        // earlier test.
        Router.resetAll()
        Router.activeTab = AppState.Tab.Read
        Router.push(AppDestination.SearchWord)
        Router.push(AppDestination.UnitStudy)
        Router.activeTab = AppState.Tab.Profile
        Router.push(AppDestination.SearchWord)
        Router.pop()
        Router.pop() // an empty stack stays empty
        assertEquals(listOf(AppDestination.SearchWord, AppDestination.UnitStudy), Router.stackFor(AppState.Tab.Read))
        assertEquals(emptyList<AppDestination>(), Router.stackFor(AppState.Tab.Profile))
        Router.activeTab = AppState.Tab.Read
        Router.pop()
        // paths exposes the same per-tab stacks that stackFor returns, keyed by tab.
        assertEquals(listOf(AppDestination.SearchWord), Router.paths.value[AppState.Tab.Read])
        Router.resetAll()
        // After the reset, every Tab entry has a key, not only the tabs that were used.
        assertEquals(AppState.Tab.entries.toSet(), Router.paths.value.keys)
        assertEquals(true, Router.paths.value.values.all { it.isEmpty() })
    }
}
