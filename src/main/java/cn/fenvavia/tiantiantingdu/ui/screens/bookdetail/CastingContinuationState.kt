/*
 * A three-phase machine (Idle, Loading, Recasting) serializes loading the next chapter after
 * remote playback ends. Results that carry a stale token or arrive in the wrong phase yield Ignore
 * or false.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/** 串行处理投屏 EOF 与下一章的异步加载，避免重复投放或覆盖较新章节。 */
class CastingContinuationState {
    private var generation = 0L
    private var activeToken = 0L
    private var phase = Phase.Idle

    @Synchronized
    fun onRemoteEnded(nextChapterGuid: String?): Decision {
        // A second end event while a load or recast is in flight is ignored.
        if (phase != Phase.Idle) return Decision.Ignore
        if (nextChapterGuid.isNullOrEmpty()) return Decision.Finish
        // Each load gets a fresh token. For example, after token 3 the next load gets 4, so late
        // results for 3 are ignored.
        generation++
        activeToken = generation
        phase = Phase.Loading
        return Decision.Load(activeToken, nextChapterGuid)
    }

    @Synchronized
    fun onLoadSucceeded(token: Long): Boolean {
        if (token != activeToken || phase != Phase.Loading) return false
        phase = Phase.Recasting
        return true
    }

    @Synchronized
    fun onLoadFailed(token: Long): Decision {
        if (token != activeToken || phase != Phase.Loading) return Decision.Ignore
        phase = Phase.Idle
        return Decision.RestoreLocal
    }

    /** 投放失败且 [safeToResumeLocal] 为 true 时返回 [Decision.RestoreLocal]。 */
    @Synchronized
    fun onRecastFinished(token: Long, success: Boolean, safeToResumeLocal: Boolean = true): Decision {
        if (token != activeToken || phase != Phase.Recasting) return Decision.Ignore
        phase = Phase.Idle
        return if (!success && safeToResumeLocal) Decision.RestoreLocal else Decision.Ignore
    }

    @Synchronized
    fun cancel() {
        // Bumping the token invalidates any in-flight load or recast, so their later callbacks
        // return Ignore or false.
        generation++
        activeToken = generation
        phase = Phase.Idle
    }

    sealed class Decision {
        data object Finish : Decision()
        data object Ignore : Decision()
        data object RestoreLocal : Decision()
        data class Load(val token: Long, val chapterGuid: String) : Decision()
    }

    private enum class Phase { Idle, Loading, Recasting }
}
