/*
 * Hands the shared PlayerHub.player to media controllers through one MediaSession, but only after
 * privacy consent. onCreate builds the session only when PrivacyConsentStore reports the current
 * version as accepted. onGetSession checks consent again on every request. onTaskRemoved stops the
 * service when playback is idle, and onDestroy releases the session.
 */
package cn.fenvavia.tiantiantingdu.core.playback

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

/**
 * 播放服务，负责加载会话和绑定到 MediaSessionService。
 *
 * 主要功能：
 * - 在合规前拒绝引入播放会话。
 * - 绑定单一的播放器到服务。
 * - 在任务移除时，决定是否停止服务。
 *
 * 实现细节：
 * - 使用 PrivacyConsentStore 来检查用户是否接受了隐私政策。
 * - 通过 MediaSession.Builder 创建媒体会话，并管理其生命周期。
 */
@androidx.media3.common.util.UnstableApi
class PlaybackService : MediaSessionService() {

    /** 媒体播放会话，控制播放逻辑和状态。 */
    private var session: MediaSession? = null

    /**
     * 服务启动时的初始化方法。
     * 在隐私同意前拒绝引入播放会话，确保用户同意后才能进行播放操作。
     */
    override fun onCreate() {
        super.onCreate()
        // When consent is missing, the session stays null and stopSelf ends the service, so
        // onGetSession would also have nothing to return.
        if (!PrivacyConsentStore.hasAcceptedCurrentVersion(this)) {
            stopSelf()
            return
        }
        // 用单一 player 创建会话。
        session = MediaSession.Builder(this, PlayerHub.player).build()
    }

    /**
     * 当有控制器请求时返回会话。
     *
     * @param controllerInfo 请求控制器的信息。
     * @return 如果用户同意了隐私政策，返回会话；否则返回 null。
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return if (PrivacyConsentStore.hasAcceptedCurrentVersion(this)) session else null
    }

    /**
     * 当任务被移除时决定是否停止服务。
     *
     * @param rootIntent 根意图。
     */
    override fun onTaskRemoved(rootIntent: android.content.Intent?) {
        val s = session
        // A null session, as after a refused consent, gives a null player and therefore also leads
        // to stopSelf.
        val p = s?.player
        // 用户没在播或播放队列为空时停止服务
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * 服务销毁时的清理操作。
     * 释放会话资源。
     */
    override fun onDestroy() {
        // Nulling the field after release means any later read sees no session rather than a
        // released one.
        session?.release()
        session = null
        super.onDestroy()
    }
}
