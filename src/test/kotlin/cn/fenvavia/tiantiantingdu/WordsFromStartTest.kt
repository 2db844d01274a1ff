/*
 * Walks a word member through the word tab: choosing a textbook, studying a unit's first word
 * through its choice step, seeing it counted in the study record, and finishing the word-matching
 * game. The backend's tables are seeded before the app opens. Each step then waits on screen text,
 * a toast or a backend row before the next tap.
 */
package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Its own class (so its own JVM): the app's session outlives a test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class WordsFromStartTest {
    @Test
    fun aWordMemberChoosesATextbookLearnsAUnitsWordAndPlaysAWordMatchThrough() {
        // A fresh backend is started here, so the seeded role and split below are the only changes
        // to its data in this test.
        val backend = Backend.start()
        // A word membership, as a paid order gives it.
        backend.store.table("user_roles").add(mutableMapOf("user_guid" to "u-1002", "role" to "word", "time_expires" to "2099-01-01 00:00:00"))
        // The unit's first word gets its split, which gives it the choice step.
        backend.store.find("book_unit_word_details") { it["guid"] == "wd-hello" }!!["syllables"] =
            listOf(mapOf("letters" to "hello", "symbol" to "həˈloʊ", "phonics" to listOf(listOf("hello", "həˈloʊ", ""))))
        // openApp comes after the seeding, so the app's first requests already see the membership
        // and the split.
        val screen = openApp()
        screen.signInWithPassword("listener", "listen123")
        screen.waitUntil("the word tab") { screen.shows("单词") }
        screen.tap("单词")
        screen.waitUntil("the word tab's study button") { screen.shows("学单词") }
        // No book yet: the textbook list opens.
        screen.tap("学单词")
        screen.waitUntil("the textbooks") { screen.shows("三年级上册") }
        screen.tap("三年级上册")
        // The next tap waits until ToastManager holds no toast, as well as for the chosen book's
        // title.
        screen.waitUntil("the chosen book, its toast gone") { screen.shows("人教版-三年级上册") && ToastManager.state.value == null }
        screen.tap("学单词")
        screen.waitUntil("the unit's words") { screen.shows("hello") && screen.shows("开始学习") }
        screen.tap("开始学习")
        screen.waitUntil("word learning") { screen.shows("选义") }
        screen.tap("选义")
        screen.waitUntil("the meanings") { screen.shows("int. 你好") }
        screen.tap("int. 你好")
        screen.waitUntil("the choice logged") {
            // The log is matched on the word detail's id and on is_en_word; the id goes through
            // Number, so an Int or a Long stored there both compare to 6101.
            backend.store.table("study_record_logs").any { (it["fk_book_unit_word_detail__id"] as Number).toInt() == 6101 && it["is_en_word"] == 1 }
        }

        screen.pressBack()
        screen.waitUntil("unit study") { screen.shows("开始学习") }
        screen.pressBack()
        // The two backs return from word learning to unit study and then to the word tab, where
        // one learned word now shows.
        screen.waitUntil("the word tab, the word counted") { screen.shows("学习记录") && screen.shows("已学1") }
        screen.tap("学习记录")
        screen.waitUntil("the study record") { screen.shows("字母正序") }
        screen.tap("字母正序")
        screen.waitUntil("all words") { screen.shows("goodbye") }
        screen.tap("专项练习")
        screen.tap("单词对对碰")
        // Each word is paired with the card holding its meaning, and the loop taps them in this
        // order, so the counter reads 1 / 3, then 2 / 3, then 3 / 3.
        val meanings = mapOf("hello" to "int. 你好", "goodbye" to "int. 再见", "red" to "adj. 红色的")
        screen.waitUntil("the cards") { meanings.keys.all(screen::shows) }
        // A tap lands where a card is once the page has slid in (280 ms).
        repeat(10) { screen.idle() }
        meanings.entries.forEachIndexed { i, (word, meaning) ->
            screen.tap(word)
            screen.tap(meaning)
            screen.waitUntil("the pair taken away") { screen.shows("已消除 ${i + 1} / 3") }
        }
        // The end of the game is read from the toast's message, not from the screen.
        screen.waitUntil("the game's end") { ToastManager.state.value?.message == "恭喜你，已经全部答对了" }
    }
}
