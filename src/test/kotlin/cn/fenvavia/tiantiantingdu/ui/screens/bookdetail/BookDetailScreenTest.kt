/*
 * Opens the detail page of book b-2001 for the signed-in reader and checks its title, chapters and
 * badges. It adds the book to the shelf, then taps a chapter, which pushes that chapter's reading
 * destination and fills the chapter list used for playback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookDetailScreenTest {
    @Test
    fun showsTheBookAndItsChaptersAddsItToTheShelfAndOpensAChapter() {
        val backend = Ui.signIn()
        Ui.show { BookDetailScreen("b-2001") }
        Ui.waitFor("the book") { Ui.has("The Little Red Hen") && Ui.has("Chapter 3 The Bread") }
        assertTrue(Ui.has("共3讲") && Ui.has("实时热门榜第3名") && Ui.has("视频跟读"))

        Ui.tap("加入收藏")
        // Waits on the backend's own table, so the request must have reached the server, not just
        // changed the screen.
        Ui.waitFor("the shelf") { backend.store.table("book_shelf").any { it["fk_book__guid"] == "b-2001" && it["user_guid"] == "u-1001" } }

        Ui.tap("Chapter 2 The Wheat")
        assertEquals(AppDestination.ArticleReading("b-2001", "c-2001-2", 0), Router.stackFor(AppState.Tab.Read).last())
        assertEquals(listOf("c-2001-1", "c-2001-2", "c-2001-3"), PlayInfoStore.chapterList.value.map { it.guid })
        // The chapter reports where it stopped as it closes: its row shows it at once.
        ChapterProgressStore.upsertProgressDetached("b-2001", "c-2001-2", 3, 4)
        // Progress of 3 out of 4 shows as 75%.
        Ui.waitFor("the chapter's progress") { Ui.has("上次播放 75%") }
    }
}
