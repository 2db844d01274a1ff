package cn.fenvavia.tiantiantingdu.ui.screens.vocabulary

import androidx.lifecycle.ViewModelProvider
import backend.Backend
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h680dp")
class VocabularyScreenTest {
    private lateinit var backend: Backend
    // The reader's seed words are apple, banana (words.json), cherry; w01 … w22 are collected after them, and the newest shows first.
    private val collected = (1..22).map { "w%02d".format(it) }

    @Before
    fun setUp() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
        collected.forEachIndexed { i, word ->
            backend.store.table("book_unit_word_details").add(mutableMapOf("id" to 200L + i, "guid" to "wd-x$i", "name" to word, "translation" to "n. $word"))
            // Collected as the word pages collect a word.
            runBlocking { ApiClient.post<Map<String, Any?>>("/word_book_word/CollectWord", mapOf("fk_book_unit_word_detail__id" to 200 + i)) }
        }
    }

    private fun open(): Pair<ComposeScreen, VocabularyViewModel> {
        val screen = ComposeScreen { VocabularyScreen() }
        val vm = ViewModelProvider(screen.activity)[VocabularyViewModel::class.java]
        // Pages of ten are read while the list's end is near: two fill this screen.
        screen.waitUntil("the words") { !vm.isLoading.value && !vm.isRestoring.value && vm.wordList.value.size >= 20 }
        return screen to vm
    }

    private fun ComposeScreen.wordsShown() = (collected + listOf("cherry", "banana", "apple")).filter { shows(it) }

    @Test
    fun showsTheWordsPageByPageAndChangesThePageSize() {
        val (screen, vm) = open()
        assertTrue(screen.shows("w22"))

        screen.scrollToIndex(20)
        screen.waitUntil("the last page") { vm.wordList.value.size == 25 && !vm.isLoading.value }
        screen.scrollToIndex(25)
        assertTrue(screen.shows("没有更多了") && screen.shows("apple"))

        screen.tap("20")
        screen.waitUntil("pages of twenty") { vm.pageSize.value == 20 && !vm.isLoading.value && vm.wordList.value.isNotEmpty() }
        // The size is the account's: the next visit reads pages of twenty.
        assertEquals(20, open().second.pageSize.value)
    }

    @Test
    fun remembersThePositionForTheNextVisit() {
        val (screen, _) = open()
        screen.scrollToIndex(10)
        val shown = screen.wordsShown()
        assertFalse("w22" in shown)

        // The remembered word is on the second page: the visit reads up to it, then scrolls there.
        val (again, _) = open()
        again.waitUntil("the remembered position") { again.wordsShown() == shown }
    }

    @Test
    fun deletesTheSelectedWords() {
        val (screen, vm) = open()
        screen.tap("管理")
        screen.tap("w22")
        screen.tap("w20")
        screen.tap("删除")
        screen.waitUntil("the list read again") { !screen.shows("w22") && !vm.isLoading.value && vm.wordList.value.isNotEmpty() }
        assertFalse(screen.shows("w20"))
        assertTrue(screen.shows("w21"))
        assertEquals(23, backend.store.table("word_book_words").count { it["user_guid"] == "u-1001" })
    }

    @Test
    fun anEmptyWordBookShowsItsEmptyState() {
        signIn("listener", "listen123")
        val screen = ComposeScreen { VocabularyScreen() }
        screen.waitUntil("the empty state") { screen.shows("生词本还是空的，学习时收藏单词吧") }
        assertFalse(screen.shows("管理"))
    }
}
