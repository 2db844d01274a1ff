/*
 * Runs the same flow as collecting, but for likes: one FollowReadApi call, then a copy of the
 * current work with the like fields merged in.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

internal suspend fun toggleLikeWork(
    workGuid: String,
    work: MutableState<ShowcaseWork?>,
    isLiking: MutableState<Boolean>
) {
    try {
        val response = FollowReadApi.toggleLike(workGuid)
        if (response != null) {
            // A null is_liked flips the current flag and a null like_count keeps the old count;
            // nothing changes while work is null.
            work.value?.let { current ->
                work.value = current.copy(
                    is_liked = response.is_liked ?: !current.is_liked,
                    like_count = response.like_count ?: current.like_count
                )
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "操作失败，请重试")
    } finally {
        isLiking.value = false
    }
}
