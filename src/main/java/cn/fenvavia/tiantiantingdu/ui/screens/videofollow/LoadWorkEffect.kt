/*
 * Suspend entry point that passes its work id and the loading, error and result states unchanged
 * to loadWork.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

    internal suspend fun LoadWorkEffect(
        workGuid: String,
        isLoading: MutableState<Boolean>,
        loadError: MutableState<String?>,
        work: MutableState<ShowcaseWork?>,
    ) {
        loadWork(workGuid, isLoading, loadError, work)
    }
