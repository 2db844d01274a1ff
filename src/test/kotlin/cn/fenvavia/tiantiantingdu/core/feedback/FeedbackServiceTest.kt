/*
 * Checks FeedbackService against the in-process backend with a signed-in reader. Feedback a user
 * sends arrives as one report whose payload carries FeedbackLogger's breadcrumbs. A task the
 * backend queues is answered once however often tasks are polled. Each test starts from a fresh
 * signed-out app and signs in before it runs.
 */
package cn.fenvavia.tiantiantingdu.core.feedback

import backend.Backend
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackServiceTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startSignedOutApp()
        signIn("reader", "read123")
    }

    @Test
    fun aUsersFeedbackWithItsLogIsReceivedByTheFeedbackService() = runBlocking {
        // The breadcrumb recorded before the submission reappears inside the payload's breadcrumbs
        // string.
        FeedbackLogger.addBreadcrumb("action", "open_settings")
        assertTrue(FeedbackService.submitUserFeedback("功能建议", "希望增加夜间模式"))
        val report = backend.store.table("feedback_reports").single()
        assertEquals("u-1001", report["user_guid"])
        @Suppress("UNCHECKED_CAST")
        val payload = report["payload"] as Map<String, String>
        assertEquals("user_feedback", payload["source"])
        assertEquals("功能建议", payload["feedback_type"])
        assertEquals("希望增加夜间模式", payload["user_content"])
        assertTrue(payload.getValue("breadcrumbs").contains("open_settings"))
        // Once the report is sent, its client id no longer appears among FeedbackLogger's pending
        // reports.
        assertTrue(FeedbackLogger.pendingReports().none { it.id == payload["client_id"] })
    }

    @Test
    fun aSnapshotTaskFromTheHeartbeatIsAnsweredOnce() = runBlocking {
        backend.store.table("feedback_tasks").add(mutableMapOf("guid" to "t-1", "user_guid" to "u-1001", "done" to false))
        // Polling twice still yields a single report: the first poll answers the task and marks it
        // done, and the done flag is checked at the end.
        FeedbackService.pollTasks()
        FeedbackService.pollTasks()
        val report = backend.store.table("feedback_reports").single()
        assertEquals("t-1", report["task_guid"])
        @Suppress("UNCHECKED_CAST")
        assertEquals("task_snapshot", (report["payload"] as Map<String, String>)["sub_type"])
        assertEquals(true, backend.store.find("feedback_tasks") { it["guid"] == "t-1" }!!["done"])
    }
}
