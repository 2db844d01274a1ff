package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer
import cn.fenvavia.tiantiantingdu.data.DailyRecommendRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The follow square's state and actions for the handlers beside FollowSquareView, which hold its
// state objects instead of its local variables.

internal fun playingGuidOf(playingGuid: MutableState<String>): String = playingGuid.value

internal fun setPendingAppeal(pendingAppeal: MutableState<FollowItem?>, item: FollowItem?) {
    pendingAppeal.value = item
}

internal fun setAppealReason(appealReason: MutableState<String>, reason: String) {
    appealReason.value = reason
}

internal fun isSubmittingAppeal(isSubmittingAppeal: MutableState<Boolean>): Boolean = isSubmittingAppeal.value

internal fun setSubmittingAppeal(isSubmittingAppeal: MutableState<Boolean>, submitting: Boolean) {
    isSubmittingAppeal.value = submitting
}

/**
 * Tapping the playing row stops it; tapping another row stops the current audio before starting
 * the new one. An empty playingGuid means nothing is playing.
 */
internal fun togglePlay(playingGuid: MutableState<String>, item: FollowItem) {
    val audioUrl = item.audio_url
    if (audioUrl.isNullOrEmpty()) {
        ToastManager.warning("录音不可用")
        return
    }
    SimpleAudioPlayer.stop()
    if (playingGuid.value == item.guid) {
        playingGuid.value = ""
    } else {
        playingGuid.value = item.guid ?: ""
        SimpleAudioPlayer.play(audioUrl) { playingGuid.value = "" }
    }
}

/**
 * The like is flipped in the list only after the server call succeeds; the row is looked up again
 * by guid, since the list may have been reloaded meanwhile.
 */
internal fun toggleLike(scope: CoroutineScope, followList: SnapshotStateList<FollowItem>, item: FollowItem) {
    val guid = item.guid ?: return
    scope.launch {
        try {
            DailyRecommendRepository.toggleFollowLike(guid)
            val index = followList.indexOfFirst { it.guid == guid }
            if (index >= 0) {
                val f = followList[index]
                val liked = f.is_liked ?: false
                followList[index] = f.copy(is_liked = !liked, like_count = (f.like_count ?: 0) + (if (liked) -1 else 1))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToastManager.error("操作失败，请重试")
        }
    }
}

/** Toggles the like of [followItem] on the server, then its guid in [likedGuids]. */
internal fun toggleFollow(followItem: FollowItem, scope: CoroutineScope, likedGuids: SnapshotStateList<String>) {
    val guid = followItem.guid ?: return
    scope.launch {
        try {
            DailyRecommendRepository.toggleFollowLike(guid)
            if (!likedGuids.remove(guid)) likedGuids.add(guid)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToastManager.error("操作失败，请重试")
        }
    }
}
