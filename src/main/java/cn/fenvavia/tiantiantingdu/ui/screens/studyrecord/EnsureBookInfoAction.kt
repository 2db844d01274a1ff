/*
 * Packages a view-model and nullable book id as a launchable suspend block.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import kotlinx.coroutines.CoroutineScope

/**
 * 在协程中确保词书信息并加载学习记录（bookId 可为空）
 */
internal class EnsureBookInfoAction(
    private val vm: StudyRecordViewModel,
    private val bookId: Int?,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every launch passes autoFetch = true along with the stored view-model and book id.
        ensureBookInfoAndLoad(vm, bookId, autoFetch = true)
    }
}
