/*
 * Shows PronunciationScreen for each accent in a WordsHarness and checks the phonetic lists and
 * their videos. The British list has long vowels and plays its first long vowel's video once
 * shown; the American list has no long vowels. Tapping a phonetic makes the harness serve that
 * phonetic's video, which waitFor finds by the end of its path.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

import cn.fenvavia.tiantiantingdu.ui.screens.WordsHarness
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PronunciationScreenTest {
    @Test
    fun britishPhoneticsAreListedAndPlayTheirVideos() {
        val h = WordsHarness().show { PronunciationScreen(PronunciationAccent.UK) }
        // The vowel heading carries its count in brackets, and the wait ends when the count of 3
        // shows.
        h.waitFor("the vowels") { h.has("元音（3）").takeIf { it } }
        // Each expected text is also the assertion message, so a failure names what is missing.
        listOf("/iː/", "/ɪ/", "/aɪ/", "/p/", "/m/", "长元音", "鼻音").forEach { assertTrue(it, h.has(it)) }
        // The first long vowel's video plays at once; a tapped phonetic's video next.
        h.waitFor("the first video") { h.audioServed().firstOrNull { it.endsWith("/video/uk-ii.mp4") } }
        h.tap("/m/")
        h.waitFor("the tapped video") { h.audioServed().firstOrNull { it.endsWith("/video/uk-m.mp4") } }
    }

    @Test
    fun americanPhoneticsHaveNoLongVowels() {
        val h = WordsHarness().show { PronunciationScreen(PronunciationAccent.US) }
        // The consonant heading's count of 2 marks the American list as loaded.
        h.waitFor("the consonants") { h.has("辅音（2）").takeIf { it } }
        assertTrue(h.has("/æ/") && h.has("/w/"))
        assertFalse(h.has("长元音"))
        h.tap("/b/")
        h.waitFor("the tapped video") { h.audioServed().firstOrNull { it.endsWith("/video/us-b.mp4") } }
    }
}
