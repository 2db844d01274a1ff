/*
 * Runs a delayed recovery for a session token with at most one tracked job at a time. request
 * starts a job only when none is active and otherwise just sets a rerun flag. The completion
 * handler launches one follow-up run if that flag was set and the token is still current. cancel
 * clears both fields and cancels the job.
 */
package cn.fenvavia.tiantiantingdu.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 网络恢复重试器：[delayBeforeRun] 是每次执行 [recover] 前的等待。
 *
 * 合并/抑制全靠"运行中请求不受重入"：[request] 只有在没有 in-flight
 * Job 时才排队新 job，in-flight 期间到来的任意多个 request
 * 全部合并为"结束后只额外重跑一次"的 rerun 标记。
 */
class CoalescingNetworkRecoveryRunner(
    /** 拥有本协程生命周期的外部 scope。 */
    private val scope: CoroutineScope,
    /** 每次真正执行前读取：token 已不是当前会话时丢弃本次恢复。 */
    private val isSessionCurrent: (String) -> Boolean,
    /** 收到请求到开始恢复之间的等待。 */
    private val delayBeforeRun: suspend () -> Unit,
    /** 执行恢复，传入请求时的 session token。 */
    private val recover: suspend (expectedToken: String) -> Unit,
    /** 恢复失败（非取消）时回调。 */
    private val onFailure: (Throwable) -> Unit = {}
) {
    private var activeJob: Job? = null
    private var rerunRequested = false

    @Synchronized
    fun request(expectedToken: String) {
        if (activeJob != null) {
            rerunRequested = true
            return
        }
        if (!isSessionCurrent(expectedToken)) return
        scheduleLocked(expectedToken)
    }

    @Synchronized
    fun cancel() {
        val job = activeJob
        activeJob = null
        rerunRequested = false
        job?.cancel()
    }

    private fun scheduleLocked(expectedToken: String) {
        // The job starts lazily so activeJob is assigned and the completion handler is attached
        // before the body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                delayBeforeRun()
                if (!isSessionCurrent(expectedToken)) return@launch
                recover(expectedToken)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                onFailure(error)
            }
        }
        activeJob = job
        job.invokeOnCompletion {
            synchronized(this) {
                // The identity check ignores completions of jobs that cancel has already detached,
                // so they cannot clear or reschedule a newer job.
                if (activeJob === job) {
                    activeJob = null
                    val rerun = rerunRequested
                    rerunRequested = false
                    if (rerun && isSessionCurrent(expectedToken)) {
                        scheduleLocked(expectedToken)
                    }
                }
            }
        }
        job.start()
    }
}
