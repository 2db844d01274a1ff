/*
 * Checks the word explanation screen on a tall Robolectric display: for word 6001 every card
 * heading and the meaning must appear, and tapping the US phonetic or the form apples must lead to
 * the matching mp3 being requested; for id 999 the server's not-found text must show.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import cn.fenvavia.tiantiantingdu.ui.screens.WordsHarness
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class WordExplanationScreenTest {
    @Test
    fun theWordsCardsShowAndItsVoicesPlay() {
        val h = WordsHarness().show { WordExplanationScreen(6001) }
        // Each waitFor block yields null until its target appears; takeIf turns a false has() into
        // that null.
        h.waitFor("the detail card") { h.has("英[/ˈæpl/]").takeIf { it } }
        listOf("单词精讲", "考频真题", "变形词", "固定搭配", "词根助记", "例句", "词源故事", "n. 苹果；苹果树").forEach { assertTrue(it, h.has(it)) }
        h.tap("美[/ˈæpəl/]")
        // The US phonetic must fetch apple_us.mp3, while the plural apples fetches its UK
        // recording, apples_uk.mp3.
        h.waitFor("the word's voice") { h.audioServed().firstOrNull { it.endsWith("/word/apple_us.mp3") } }
        h.tap("apples")
        h.waitFor("the plural's voice") { h.audioServed().firstOrNull { it.endsWith("/word/apples_uk.mp3") } }
    }

    @Test
    fun aWordNotInTheDictionaryShowsTheServersMessage() {
        val h = WordsHarness().show { WordExplanationScreen(999) }
        h.waitFor("the message") { h.texts().firstOrNull { it.contains("暂未收录该单词") } }
    }
}
