/*
 * Checks that a textbook picked by grade becomes the study book in `StudyBookStore` and that
 * `UnitStudyViewModel` loads its units. It also checks that entering a unit queues its words and
 * that unit study plays a page sentence with its audio. `setUp` signs the reader in, resets the
 * router and clears the study book, so each test starts with no book chosen.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.StudyStore
import cn.fenvavia.tiantiantingdu.data.StudyBookStore
import cn.fenvavia.tiantiantingdu.ui.screens.unitselection.UnitSelectionScreen
import cn.fenvavia.tiantiantingdu.ui.screens.unitselection.UnitSelectionViewModel
import cn.fenvavia.tiantiantingdu.ui.screens.unitstudy.UnitStudyScreen
import cn.fenvavia.tiantiantingdu.ui.screens.unitstudy.UnitStudyViewModel
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.WordLearningScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextbookStudyTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = signInReader()
        Router.resetAll()
        StudyBookStore.clearOnSignOut()
    }

    @Test
    fun aTextbookChosenByGradeBecomesTheStudyBookThatUnitStudyReads() {
        // The select screen is pushed first so that choosing a book has an entry to pop.
        Router.push(AppDestination.TextbookSelect())
        val screen = TextbookScreen { TextbookSelectScreen(model = TextbookSelectViewModel()) }
        screen.waitFor("三年级上册")
        // Switching to 四年级 and back checks that the grade tabs reload their list.
        screen.tap("四年级")
        screen.waitFor("四年级上册")
        screen.tap("三年级")
        screen.waitFor("三年级上册")
        screen.tap("三年级上册")
        // The study book is set asynchronously, so the test polls for id 301.
        waitUntil("the study book") { StudyBookStore.bookInfo.value?.id == 301 }
        assertEquals("人教版-三年级上册", StudyBookStore.bookInfo.value?.title)
        // Choosing a book pops the select screen, leaving the Read stack empty.
        assertEquals(emptyList<AppDestination>(), Router.stackFor(AppState.Tab.Read))

        val study = UnitStudyViewModel()
        study.loadData()
        // The chosen book has three units, the first titled "Unit 1 Hello".
        waitUntil("the study book's units") { study.unitTabList.value.size == 3 }
        assertEquals("Unit 1 Hello", study.unitTabList.value[0].title)
    }

    @Test
    fun enteringAUnitQueuesItsWordsAndUnitStudyReadsAPageWithItsAudio() {
        val screen = TextbookScreen { UnitSelectionScreen(301, "三年级上册", UnitSelectionViewModel()) }
        // The unit list shows no words learned out of two.
        screen.waitFor("已学 0/2 词")
        screen.tap("Unit 1 Hello")
        // The unit's two words are queued in order.
        waitUntil("the unit's word queue") { StudyStore.wordGuidList.value == listOf("uw-1", "uw-2") }
        assertEquals(AppDestination.WordLearning("uw-1", "unit", "301"), Router.stackFor(AppState.Tab.Read).last())
        // Word learning finds the queued unit word's data.
        TextbookScreen { WordLearningScreen("uw-1", "unit", "301") }.waitFor("int. 你好")

        // Sets the study book directly: book 301's response and identity, together with the value
        // returned by `beginSelectionRequest` just before.
        StudyBookStore.setFromUpdateResponse(
            cn.fenvavia.tiantiantingdu.data.StudyBookFullResponse(book = cn.fenvavia.tiantiantingdu.data.WordTabBookInfo(id = 301, guid = "tb-g3-up")),
            cn.fenvavia.tiantiantingdu.data.StudyBookSelectionIdentity(301, "tb-g3-up", null, null),
            StudyBookStore.beginSelectionRequest(),
        )
        val model = UnitStudyViewModel()
        val study = TextbookScreen { UnitStudyScreen(model) }
        study.waitFor("goodbye")
        study.waitFor("读课文")
        study.tap("读课文")
        study.waitFor("Hello! I'm Mike.")
        // Switches to page 3, which holds the "Goodbye!" sentence.
        study.tap("P3")
        study.waitFor("Goodbye!")
        study.tap("Goodbye!")
        // Tapping a sentence sets the playing guid and flag by the time the tap's idle returns.
        assertEquals("ts-3", model.currentPlayingGuid.value)
        assertTrue(model.isReadPlaying.value)
        waitUntil("the sentence's audio fetched") { backend.store.find("textbook_uint_page_sentences") { it["guid"] == "ts-3" }!!["served"] != null }
    }
}
