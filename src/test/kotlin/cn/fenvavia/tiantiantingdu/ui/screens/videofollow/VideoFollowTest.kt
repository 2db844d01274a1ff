/*
 * Exercises video follow-reading and dubbing as the signed-in reader: recording and scoring a
 * sentence, looking up and collecting a word, previewing and publishing a dub, the work detail
 * actions, appeals, the showcase, and paging of my works. `setUp` gives the microphone a voice
 * before any screen is composed. `show` keeps every composed screen so `tearDown` can close them
 * all. `record` taps a start button, waits on the wall clock, then taps "停止录音". Assertions read
 * and sometimes edit the backend's store.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import android.content.Intent
import android.os.Looper
import cn.fenvavia.tiantiantingdu.hearVoice
import java.time.Duration
import androidx.compose.runtime.Composable
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.BookDetailScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VideoFollowTest {
    private lateinit var backend: Backend
    /**
     * The video URL is passed to the screen and must also appear in the pushed destination.
     */
    private val video = "https://audio.example/media/book/c-dub-1.mp4"

    @Before
    fun setUp() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
        Router.resetAll()
        // The microphone hears a voiced tone, delivered in real time.
        hearVoice()
    }

    private val screens = mutableListOf<ComposeScreen>()

    private fun show(content: @Composable () -> Unit) = ComposeScreen(content).also { screens += it }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        // Every screen composed by `show` is closed, not only the last one.
        screens.forEach { it.close() }
        // Compose's main dispatcher outlives the test: nothing may stay queued for it when the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * `last()` throws when the active tab's stack is empty.
     */
    private fun top() = Router.stackFor(Router.activeTab).last()

    private fun record(screen: ComposeScreen, start: String, ms: Long) {
        screen.tap(start)
        val until = System.currentTimeMillis() + ms
        // Recording length is real time, so `ms` must pass on the wall clock.
        screen.waitUntil("a recording of $ms ms") { System.currentTimeMillis() > until }
        screen.tap("停止录音")
    }

    /**
     * Composes the follow screen for chapter `c-dub-1` and waits until its first sentence shows.
     */
    private fun follow(): ComposeScreen = show { VideoFollowScreen("b-dub", "c-dub-1", "The Fox and the Grapes", video) }
        .apply { waitUntil("the sentences") { shows("狐狸看见一只母鸡。") } }

    @Test
    fun aSentenceIsPlayedRecordedScoredAndReRecordedThenAWordIsLookedUpAndCollected() {
        val book = show { BookDetailScreen("b-dub") }
        book.waitUntil("the book") { book.shows("视频跟读") }
        book.tap("视频跟读")
        assertEquals(AppDestination.VideoFollow("b-dub", "c-dub-1", "The Fox and the Grapes", video), top())

        val screen = follow()
        screen.tap("狐狸看见一只母鸡。")
        // Plays the original audio before recording.
        screen.tap("原音")
        record(screen, "录音", 1500)
        // The sentence score reads "得分 N", and each word gets its own "hen N" style score.
        screen.waitUntil("the score") { screen.texts().any { it.matches(Regex("得分 \\d+")) } }
        assertTrue(screen.texts().any { it.matches(Regex("hen \\d+")) })
        record(screen, "重录", 1500)
        // A re-recording uploads again, so two uploads exist once the second score shows.
        screen.waitUntil("the second take's score") { backend.store.table("uploads").size == 2 && screen.texts().any { it.startsWith("得分 ") } }

        screen.tap("hen.")
        // The word is tapped twice before the dictionary entry appears.
        screen.tap("hen.")
        screen.waitUntil("the dictionary") { screen.shows("n. 母鸡") }
        screen.tap("加入生词本")
        // Collecting adds a word-book row for detail id 5001.
        screen.waitUntil("the word book") { backend.store.table("word_book_words").any { it["fk_book_unit_word_detail__id"] == 5001L } }

        // Scrolling brings the second sentence into the lazy list so it can be tapped; it then
        // offers recording too.
        screen.scrollToIndex(1)
        screen.tap("我够不着葡萄。")
        assertTrue(screen.shows("录音"))
    }

    @Test
    fun aRecordingUnderHalfASecondIsNotScored() {
        val screen = follow()
        screen.tap("狐狸看见一只母鸡。")
        record(screen, "录音", 100)
        // A 100 ms take is below half a second: only a toast, and nothing uploaded.
        assertEquals("录音时间太短,请再试一次", ToastManager.state.value?.message)
        assertTrue(backend.store.table("uploads").isEmpty())
    }

    @Test
    fun aDubIsPreviewedPublishedFoundLikedCollectedSharedEvaluatedAndDeleted() {
        val screen = follow()
        // Switches to dub mode before recording.
        screen.tap("配音")
        screen.tap("狐狸看见一只母鸡。")
        record(screen, "录音", 1500)
        screen.waitUntil("the score") { screen.texts().any { it.startsWith("得分 ") } }
        // Scrolls so the "生成作品" button is composed.
        screen.scrollToIndex(3)
        screen.tap("生成作品")
        assertEquals(AppDestination.WorkPreview, top())

        val preview = show { WorkPreviewScreen() }
        // The preview is ready when a `dub_previews` row exists and the "正在合成" text is gone.
        preview.waitUntil("the preview") { backend.store.table("dub_previews").isNotEmpty() && !preview.shows("正在合成") }
        preview.tap("发布到配音广场")
        preview.waitUntil("the work") { top() is AppDestination.FollowWorkDetail }
        val guid = (top() as AppDestination.FollowWorkDetail).workGuid
        val work = backend.store.find("follow_works") { it["guid"] == guid }!!
        // A newly published work starts unaudited, status 0; the test sets 1 directly in the
        // store.
        assertEquals(0, work["e_audit_status"])
        // The review is done by people: it passes.
        work["e_audit_status"] = 1

        val evaluation = show { DetailedEvaluationScreen(guid) }
        evaluation.waitUntil("the evaluation") { evaluation.shows("第1句") && evaluation.shows("hen ") }
        evaluation.tap("hen ")
        // Tapping a word opens its per-sound detail, listing h and n.
        assertTrue(evaluation.shows("发音详情") && evaluation.shows("h") && evaluation.shows("n"))
        val mine = show { MyFollowWorksScreen() }
        // My works lists the file with the published state, since the audit now passes.
        mine.waitUntil("my works") { mine.shows("The Fox and the Grapes 配音作品.mp4") && mine.shows("已发布") }
        val showcase = show { DubShowcaseScreen() }
        showcase.waitUntil("the showcase") { showcase.shows("The Fox and the Grapes 配音作品") }

        // A dialog's window belongs to the screen composed last: the detail comes last.
        val detail = show { FollowWorkDetailScreen(guid) }
        // The like and collect buttons carry their counts in the label, so taps are found by "…
        // 0".
        detail.waitUntil("the detail") { detail.shows("点赞 0") }
        detail.tap("点赞 0")
        detail.waitUntil("the like") { detail.shows("已赞 1") }
        detail.tap("收藏 0")
        detail.waitUntil("the collection") { detail.shows("已收藏 1") }
        detail.tap("分享")
        // Sharing starts a chooser whose wrapped intent, under `EXTRA_INTENT`, carries the text.
        detail.waitUntil("the share sheet") { shadowOf(detail.activity).peekNextStartedActivity() != null }
        val shared = shadowOf(detail.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text ends with this work's share link.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://api.example/share/work/$guid"))
        detail.tap("详细评测")
        assertEquals(AppDestination.DetailedEvaluation(guid), top())
        detail.tap("删除")
        detail.tap("确定")
        // Deleting removes the work row from the store.
        detail.waitUntil("the delete") { backend.store.find("follow_works") { it["guid"] == guid } == null }
    }

    @Test
    fun aRejectedWorkIsAppealedWithAReasonOnly() {
        val detail = show { FollowWorkDetailScreen("fw-rejected") }
        detail.waitUntil("the work") { detail.shows("审核原因：画面含有不当内容") }
        // Only a published work can be liked: the server's refusal is shown.
        detail.tap("点赞 0")
        // The like request reaches the server, and its refusal shows as the toast.
        detail.waitUntil("the refusal") { ToastManager.state.value?.message == "作品尚未发布" }
        detail.tap("申诉")
        detail.tap("提交")
        // An empty reason is refused on the spot: the toast is set right after the tap.
        assertEquals("请填写申诉理由", ToastManager.state.value?.message)
        detail.type("申诉理由", "画面是课文原视频")
        detail.tap("提交")
        detail.waitUntil("the appeal") { backend.store.table("ugc_appeals").any { it["target_guid"] == "fw-rejected" && it["reason"] == "画面是课文原视频" } }
    }

    @Test
    fun showcaseWorksWithNoGuidEachGetARow() {
        // Adds two public, approved works without a guid; the showcase must still show a row for
        // each.
        listOf("狐狸配音一", "狐狸配音二").forEach { title ->
            backend.store.table("follow_works") += mutableMapOf<String, Any?>(
                "user_guid" to "u-1001", "title" to title, "is_public" to true, "e_audit_status" to 1, "time_create" to backend.store.now(),
            )
        }
        val showcase = show { DubShowcaseScreen() }
        showcase.waitUntil("both works") { showcase.shows("狐狸配音一") && showcase.shows("狐狸配音二") }
    }

    @Test
    fun myWorksLoadTheNextPageAtTheListsEnd() {
        val seed = backend.store.find("follow_works") { it["guid"] == "fw-rejected" }!!
        (1..20).forEach { i ->
            backend.store.table("follow_works") += seed.toMutableMap().apply { this["guid"] = "fw-p$i"; this["title"] = "作品$i"; this["time_create"] = backend.store.now() }
        }
        val mine = show { MyFollowWorksScreen() }
        mine.waitUntil("the first page") { mine.shows("作品1.mp4") }
        // Scrolling to the list's end requests the next page, where the older work appears.
        mine.scrollToIndex(20)
        mine.waitUntil("the second page") { mine.shows("The Fox and the Grapes 配音作品.mp4") }
    }
}
