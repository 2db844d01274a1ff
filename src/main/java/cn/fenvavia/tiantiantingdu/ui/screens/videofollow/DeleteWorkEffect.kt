/*
 * Deletes a work through the API, shows a toast with the result and leaves the current screen only
 * when the delete succeeds.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

    internal suspend fun DeleteWorkEffect(workGuid: String, isDeleting: MutableState<Boolean>) {
        try{
            // If this throws, the success toast and the pop are skipped and the user stays on the
            // screen.
            FollowReadApi.deleteWork(workGuid)
            ToastManager.success("已删除")
            Router.pop()
        } catch (e: CancellationException) {
            // 协程取消需继续抛出
            throw e
        } catch (e: Exception) {
            ToastManager.error(e.message ?: "删除失败，请重试")
        } finally {
            // Clears the flag in every outcome, cancellation included, so the delete label goes
            // back to its idle text.
            isDeleting.value = false
        }
    }
