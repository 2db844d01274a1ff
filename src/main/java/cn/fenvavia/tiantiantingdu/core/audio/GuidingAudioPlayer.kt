/*
 * Plays short answer-feedback sounds from raw resources on its own MediaPlayer, one sound at a
 * time.
 */
package cn.fenvavia.tiantiantingdu.core.audio

import android.media.MediaPlayer
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp

/**
 * 答题引导音效：`play("right")` 答对、`play("wrong")` 答错，播放 res/raw 下的同名短音。
 * 自带一个播放器，不打断 [AudioPlayerManager] 正在播放的单词音频；新音效会替换上一个。
 */
object GuidingAudioPlayer {

    private var player: MediaPlayer? = null

    /** 未知名称不播放。 */
    fun play(name: String) {
        val resId = when (name) {
            "right" -> R.raw.right
            "wrong" -> R.raw.wrong
            else -> return
        }
        // Releasing the previous player first cuts off a sound still playing. runCatching lets the
        // new sound start even if that release throws.
        runCatching { player?.release() }
        player = MediaPlayer.create(TianTianTingDuApp.instance, resId)?.apply {
            setOnCompletionListener { mp ->
                mp.release()
                // The identity check keeps an older sound's completion from clearing a newer
                // player.
                if (player === mp) player = null
            }
            start()
        }
    }
}
