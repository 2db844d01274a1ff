/*
 * Drives the article reading page with the ClockedAudioTrack shadow on a fixed 411×891 dp screen.
 * It reads the shared PlayerHub player to check playback, highlighting, seeking, chapter
 * switching, saved progress, full screen, the mini player, collecting, notes and word lookup.
 * besidePlay finds the buttons next to play by their position on screen, and highlighted finds the
 * current row by comparing each row with the height of the 解析 button. After each test the page is
 * replaced with empty content, and the chapter's resume position and current guid are cleared.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.MiniPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** The control-row button [offset] places right (+) or left (-) of the play button. */
internal fun besidePlay(offset: Int): SemanticsNode {
    // The button reads 暂停 while playing and 播放 while paused; either way it anchors the row.
    val play = Ui.find("暂停") ?: Ui.node("播放")
    val y = play.boundsInRoot.center.y
    // Clickable nodes whose centre lies within 8 px of the play button's centre height count as
    // one row, ordered left to right.
    val row = Ui.nodes().filter { SemanticsActions.OnClick in it.config && abs(it.boundsInRoot.center.y - y) < 8f }
        .sortedBy { it.boundsInRoot.left }
    // With the row [prev, play, next], play sits at index 1, so +1 gives next and -1 gives prev;
    // an offset past either end throws IndexOutOfBoundsException.
    return row[row.indexOfFirst { it.id == play.id } + offset]
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class], qualifiers = "w411dp-h891dp")
class ArticleReadingScreenTest {
    private val player get() = PlayerHub.player
    /**
     * The Chinese lines of the first chapter's first three sentences, in order; highlighted()
     * returns an index into this list.
     */
    private val zh = listOf("小红母鸡找到了一些种子。", "谁来帮我种下它们？", "猫说：我不去。")

    /** The row that carries the current sentence's 解析 button. */
    private fun highlighted(): Int {
        val y = Ui.node("解析").boundsInRoot.center.y
        // The list scrolls the current sentence up, so earlier rows may have left the screen.
        return zh.indices.filter { Ui.find(zh[it])?.boundsInRoot?.bottom?.let { b -> b >= y } == true }
            .minBy { Ui.node(zh[it]).boundsInRoot.bottom }
    }

    @Test
    fun playsPausesFollowsThePositionSeeksOnTapAndSwitchesChapters() {
        Ui.signIn()
        Ui.show { ArticleReadingScreen("b-2001", "c-2001-1") }
        Ui.waitFor("playback") { player.isPlaying && Ui.has("The Seeds") }
        assertEquals(0, highlighted())
        // Past 2.3 s the second sentence has begun; the extra 100 ms lets the highlight catch up.
        Ui.waitFor("the second sentence") { player.currentPosition > 2300 }
        Ui.idle(100)
        assertEquals(1, highlighted())

        Ui.tap("暂停")
        assertFalse(player.isPlaying)
        // The tap below must seek even while paused: zh[2] begins near 4.0 s.
        Ui.idle(500)
        Ui.tap(zh[2])
        assertTrue("position ${player.currentPosition}", player.currentPosition in 4000..4100)
        assertEquals(2, highlighted())
        Ui.tap("播放")
        Ui.waitFor("playing again") { player.isPlaying }

        Ui.tap(besidePlay(+1))
        Ui.waitFor("the next chapter") { Ui.has("The Wheat") && PlayerHub.currentChapterGuid == "c-2001-2" }
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("c-2001-2.mp4"))
        Ui.tap(besidePlay(-1))
        Ui.waitFor("the previous chapter") { Ui.has("The Seeds") && PlayerHub.currentChapterGuid == "c-2001-1" }
    }

    @After
    fun leave() {
        Ui.show {} // the page leaves; the next test opens its chapter afresh
        // Consuming the resume position discards what this test saved, so a later test opens the
        // chapter from the start.
        PlayInfoStore.consumeResumePosition(PlayerHub.currentChapterGuid)
        PlayerHub.setCurrentChapterGuid("")
    }

    private fun openChapter(guid: String, title: String, resumeSec: Int = 0) {
        Ui.show { ArticleReadingScreen("b-2001", guid, resumeSec) }
        Ui.waitFor("playback") { player.isPlaying && Ui.has(title) }
    }

    @Test
    fun progressIsSavedOnLeavingAndTheChapterResumesThere() {
        val backend = Ui.signIn()
        openChapter("c-2001-1", "The Seeds")
        // Playback passes 2.4 s and is saved in whole seconds, so the record holds 2 and reopening
        // resumes between 2000 and 2300 ms.
        Ui.waitFor("2.4 s") { player.currentPosition > 2400 }
        Ui.tap("暂停")
        Ui.show { BookDetailScreen("b-2001") }
        Ui.waitFor("the saved progress") {
            synchronized(backend.store) { backend.store.table("user_course_records").any { it["fk_lesson__guid"] == "c-2001-1" && it["progress_seconds"] == 2 } } &&
                ChapterProgressStore.state("b-2001", "c-2001-1") is ChapterProgressState.InProgress && Ui.has("Chapter 1 The Seeds")
        }
        Ui.tap("Chapter 1 The Seeds")
        // Tapping the row pushes the reading destination, with its 2 s resume argument, onto the
        // Read tab's stack.
        assertEquals(AppDestination.ArticleReading("b-2001", "c-2001-1", 2), Router.stackFor(AppState.Tab.Read).last())
        openChapter("c-2001-1", "The Seeds", resumeSec = 2)
        Ui.waitFor("resumed at 2 s") { player.currentPosition in 2000..2300 }
    }

    @Test
    fun aChapterWithVideoGoesFullScreenAndBack() {
        Ui.signIn()
        val activity = Ui.show { ArticleReadingScreen("b-2001", "c-2001-2") }
        Ui.waitFor("the video") { Ui.has("The Wheat") && Ui.has("全屏") }
        Ui.tap("全屏")
        assertTrue(Ui.has("退出全屏"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        Ui.tap("退出全屏")
        assertFalse(Ui.has("退出全屏"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun theMiniPlayerOpensTheChapterListOfThePlayingBookAndSwitchesChapter() {
        Ui.signIn()
        openChapter("c-2001-1", "The Seeds")
        Ui.show { MiniPlayerView() } // another tab: the article page has left
        Ui.tap("章节列表")
        Ui.waitFor("the chapter list") { Ui.has("The Little Red Hen") && Ui.has("Chapter 3 The Bread") }
        assertEquals("c-2001-1", PlayerHub.currentChapterGuid)
        Ui.tap("Chapter 3 The Bread")
        assertEquals("c-2001-3", PlayerHub.currentChapterGuid)
        // Chapter 3 is audio only (.wav), unlike the .mp4 of chapter 2.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("c-2001-3.wav"))
        assertTrue(player.playWhenReady)
    }

    @Test
    fun collectsTheCurrentSentenceAndAddsANoteToIt() {
        Ui.signIn()
        openChapter("c-2001-1", "The Seeds")
        // Paused, so the current sentence stays the first while it is collected and noted.
        Ui.tap("暂停")
        val en = "The little red hen found some seeds."
        Ui.tap("收藏句子")
        assertTrue(Ui.has("已收藏") && CollectSentenceStore.isCollected("c-2001-1", en))
        Ui.tap("笔记")
        Ui.type("Hen finds seeds")
        Ui.tap("保存")
        assertEquals("Hen finds seeds", ArticleNoteStore.noteForSentence("c-2001-1", en)?.noteContent)
    }

    @Test
    fun aDoubleTappedWordPausesShowsItsMeaningAndGoesToTheWordBook() {
        val backend = Ui.signIn()
        openChapter("c-2001-1", "The Seeds")
        Ui.tapWord("little", times = 2) // not in the app's dictionary: the outside one answers, and it can't be collected
        Ui.waitFor("the outside dictionary's meaning") { Ui.has("adj. 小的；adv. 很少") }
        assertFalse(Ui.has("加入生词本"))
        Ui.tapWord("hen", times = 2)
        Ui.waitFor("the word's popup") { Ui.has("n. 母鸡") && Ui.has("加入生词本") }
        // The double tap paused playback: playWhenReady is off once the popup is open.
        assertFalse(player.playWhenReady)
        Ui.tap("加入生词本")
        // The backend's threads write its store under its lock while the app's request is answered.
        Ui.waitFor("the word in the word book") { synchronized(backend.store) { backend.store.table("word_book_words").any { it["fk_book_unit_word_detail__id"] == 5001L } } }
    }
}
