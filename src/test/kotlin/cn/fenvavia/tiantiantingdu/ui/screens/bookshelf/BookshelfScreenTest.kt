/*
 * Exercises the bookshelf screen against the in-process test backend. Each test starts signed out,
 * signs in as reader and makes the bookshelf tab active. It then renders BookshelfScreen through
 * ComposeScreen. Assertions read the labels on screen, the backend's book_shelf table and the
 * Router stack of the bookshelf tab, which records where a tap navigated.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

import androidx.lifecycle.viewmodel.compose.viewModel
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.EmptyResponse
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookshelfScreenTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
        Router.activeTab = AppState.Tab.Bookshelf
    }

    /**
     * Book guids on u-1001's shelf in table order; rows of other users are dropped, and a row
     * without fk_book__guid yields null.
     */
    private fun shelf(): List<Any?> = backend.store.table("book_shelf").filter { it["user_guid"] == "u-1001" }.map { it["fk_book__guid"] }

    private fun openShelf() = ComposeScreen {
        // The AppState comes from viewModel(), so it outlives recompositions, while selectTab runs
        // again on each composition of this lambda.
        val state: AppState = viewModel()
        state.selectTab(AppState.Tab.Bookshelf)
        BookshelfScreen(state)
    }

    @Test
    fun showsTheAccountsBooksAndATapOpensTheBooksDetail() {
        // Added as the book's detail page adds it.
        runBlocking {
            // A third book joins the shelf next to the two that start there, so all three titles
            // must show.
            ApiClient.post<EmptyResponse>("/book/AddToBookShelf", mapOf("fk_book__guid" to "shelf-book-3", "e_book_shelf_type" to 1))
        }
        val shelf = openShelf()
        shelf.waitUntil("the shelf") { shelf.shows("Frog and Toad") }
        assertTrue(shelf.shows("The Little Prince") && shelf.shows("Charlotte's Web"))

        shelf.tap("Charlotte's Web")
        // The stack holds only this detail destination: the tap pushed one entry onto an empty
        // bookshelf stack.
        assertEquals(listOf(AppDestination.BookDetail("shelf-book-2")), Router.stackFor(AppState.Tab.Bookshelf))
    }

    @Test
    fun manageModeRemovesTheSelectedBooksThenAll() {
        val shelf = openShelf()
        shelf.waitUntil("the shelf") { shelf.shows("The Little Prince") }
        shelf.tap("管理")
        shelf.tap("The Little Prince")
        shelf.tap("删除(1)")
        shelf.waitUntil("the removal") { !shelf.shows("The Little Prince") }
        assertEquals(listOf("shelf-book-2"), shelf())
        // A tap in manage mode selected the book instead of opening it.
        assertEquals(emptyList<AppDestination>(), Router.stackFor(AppState.Tab.Bookshelf))

        shelf.tap("管理")
        shelf.tap("全选")
        // After the first removal one book is left, so 全选 selects just that book and the button
        // still reads 删除(1).
        shelf.tap("删除(1)")
        shelf.waitUntil("the empty shelf") { shelf.shows("书架空空如也，去阅读页添加吧") }
        assertEquals(emptyList<Any?>(), shelf())
        assertFalse(shelf.shows("管理"))
    }

    @Test
    fun selectAllTurnsToDeselectAllBesideABookWithNoGuid() {
        // A book whose record has no guid can't be selected; 全选 selects the others and can be undone.
        backend.store.table("books") += mutableMapOf<String, Any?>("title" to "Untitled Draft")
        backend.store.table("book_shelf") += mutableMapOf<String, Any?>("user_guid" to "u-1001", "e_book_shelf_type" to 1)
        val shelf = openShelf()
        shelf.waitUntil("the shelf") { shelf.shows("Untitled Draft") && shelf.shows("The Little Prince") }
        shelf.tap("管理")
        shelf.tap("全选")
        // 删除(2) counts only the two books with guids; the untitled book stays unselected.
        shelf.waitUntil("all selected") { shelf.shows("取消全选") && shelf.shows("删除(2)") }
        shelf.tap("取消全选")
        shelf.waitUntil("none selected") { shelf.shows("全选") && shelf.shows("删除(0)") }
    }
}
