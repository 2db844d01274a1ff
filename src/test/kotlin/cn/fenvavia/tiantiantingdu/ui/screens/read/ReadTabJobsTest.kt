/*
 * Drives the read tab's screens under Robolectric against a backend that each test signs in to,
 * checking both what the UI shows and the rows written to the backend's store. `setUp` empties the
 * daily-recommend and book-grid caches, the router stacks and the toast before every test, so data
 * or navigation left by an earlier test cannot satisfy a check. `tearDown` clears any audio source
 * left on `ShadowAudioRecord`. Each test composes one screen, taps it by visible text, and polls
 * with `waitUntil`, because backend answers arrive asynchronously.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.hearVoice
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ReadTabJobsTest {
    /**
     * Kept so tests can read and change the backend's store directly after UI actions.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = startSignedOutApp()
        // These caches live outside any screen, so without clearing them a new screen could render
        // data an earlier test loaded.
        DailyRecommendCache.clear()
        BookGridCache.clear()
        Router.resetAll()
        ToastManager.clear()
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun theBookGridShowsBooksByTypeAndOpensABook() {
        signIn("reader", "read123")
        val screen = ComposeScreen { ReadScreen() }
        // The tab labels appear only once the first load answers, so the test waits before
        // tapping.
        screen.waitUntil("the 听读 tab") { screen.shows("听读") }
        screen.tap("听读")
        screen.waitUntil("the picture books") { screen.shows("The Very Hungry Caterpillar") && screen.shows("桥梁书") }
        // The bridge book must be absent at first, which proves the grid filters by type rather
        // than listing every book.
        assertTrue(!screen.shows("Frog and Toad"))
        screen.tap("桥梁书")
        screen.waitUntil("the bridge books") { screen.shows("Frog and Toad") }
        screen.tap("Frog and Toad")
        // Tapping a book pushes its detail onto the Read tab's stack, so the last entry carries
        // the tapped book's id, `b-201`.
        assertEquals(AppDestination.BookDetail("b-201"), Router.stackFor(AppState.Tab.Read).last())
    }

    @Test
    fun theDailySentenceIsRecordedScoredPublishedAndOthersAreLikedAndPlayedInTheSquare() {
        signIn("reader", "read123")
        // The voice source is set before the screen is composed, so the recorder has sound from
        // its first read.
        hearVoice()
        val screen = ComposeScreen { RecommendTab() }
        // The button's label carries the follower count, so "2人" also checks that the count
        // loaded.
        screen.waitUntil("the follow button") { screen.shows("跟读·2人") }
        screen.tap("跟读·2人")
        screen.waitUntil("the follow sheet") { screen.shows("点击跟读") }
        screen.tap("点击跟读")
        // Recording runs on the wall clock, so the test waits 2.5 real seconds rather than
        // advancing the looper.
        val until = System.currentTimeMillis() + 2500
        screen.waitUntil("a recording of 2.5 s") { System.currentTimeMillis() > until }
        // The stop button is the unlabeled clickable just above "点击结束".
        val (root, label) = screen.nodes().last { it.second.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "点击结束" } == true }
        // Only clickable nodes in the same window as the label count; of those, the one whose
        // vertical center is nearest the label's is taken, and its click action is called directly
        // instead of sending touches.
        screen.nodes().filter { it.first === root }.map { it.second }.filter { SemanticsActions.OnClick in it.config }
            .minBy { abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) }.config[SemanticsActions.OnClick].action!!()
        screen.waitUntil("the score") { screen.shows("评分") }
        // The score depends on the recorded audio, so only its form is checked: digits followed by
        // 分, e.g. "85分".
        assertTrue(screen.texts().any { it.matches(Regex("\\d+分")) })
        screen.tap("发布跟读")
        // The publish result is seen only through the toast text.
        screen.waitUntil("the publish") { ToastManager.state.value?.message == "已提交审核，审核通过后发布" }
        // The new follow is the table's last row, and it must belong to the signed-in reader.
        val mine = backend.store.table("daily_follows").last()
        assertEquals("u-1001", mine["user_guid"])

        // Closes the follow sheet so the square's button can be tapped.
        screen.tap("×")
        screen.tap("跟读广场")
        // The square lists the reader's own pending record and at least one other recording with
        // the unliked icon.
        screen.waitUntil("the square") { screen.shows("我的记录") && screen.shows("审核中") && screen.shows("👍🏻") }
        screen.tap("👍🏻")
        screen.waitUntil("the like") { screen.shows("👍") }
        // A like adds the reader's guid to `df-1`'s likes list; the unlike below must leave that
        // list empty, not null.
        assertEquals(listOf("u-1001"), backend.store.find("daily_follows") { it["guid"] == "df-1" }!!["likes"])
        screen.tap("👍")
        screen.waitUntil("the unlike") { screen.shows("👍🏻") }
        assertEquals(emptyList<Any?>(), backend.store.find("daily_follows") { it["guid"] == "df-1" }!!["likes"])
        // Another's recording plays from its pill (the last one: the square comes after my records).
        screen.tap(")))")
        // The media row gets a `served` value once its file is fetched, which shows that the tap
        // requested the recording.
        screen.waitUntil("df-1's recording played") { backend.store.find("media") { it["path"] == "/media/follow/df-1.wav" }!!["served"] != null }
    }

    @Test
    fun aRestrictedAccountSeesItsRejectionAndAppealsWithAReasonOnly() {
        // This account's square holds a rejected recording, which is the one appealed below.
        signIn("listener", "listen123")
        val screen = ComposeScreen { FollowSquareView("ds-0", DailyRecommendCache.shanghaiBusinessDate, onDismiss = {}) }
        screen.waitUntil("the rejected recording") { screen.shows("审核未通过") }
        screen.tap("申诉")
        screen.waitUntil("the appeal dialog") { screen.shows("审核原因：录音含有无关内容") }
        screen.tap("提交重新审核")
        // An empty reason is refused without a request: the toast is already set right after the
        // tap, and no appeal row exists.
        assertEquals("请填写申诉理由", ToastManager.state.value?.message)
        assertTrue(backend.store.table("ugc_appeals").isEmpty())
        screen.type("请说明您的申诉理由", "这是我本人的跟读")
        screen.tap("提交重新审核")
        screen.waitUntil("the appeal") { ToastManager.state.value?.message == "已提交重新审核" }
        val appeal = backend.store.table("ugc_appeals").single()
        // The appeal row names the rejected recording `df-2` and the typed reason.
        assertEquals(listOf("df-2", "这是我本人的跟读"), listOf(appeal["target_guid"], appeal["reason"]))
    }
}
