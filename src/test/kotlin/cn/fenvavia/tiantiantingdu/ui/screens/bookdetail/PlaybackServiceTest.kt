/*
 * Checks under Robolectric that the playback service gives a connecting media controller a session
 * built on the app's shared player, so outside controllers drive the same playback as the screens.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.os.Bundle
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import cn.fenvavia.tiantiantingdu.core.playback.PlaybackService
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @androidx.annotation.OptIn(UnstableApi::class)
    @Test
    fun thePlaybackServicePublishesTheSharedPlayer() {
        Ui.signIn()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("cn.test", 1, 1, 1, 1, false, Bundle.EMPTY)
        // assertSame compares identity, not equality: the session must wrap the very instance held
        // in PlayerHub.player.
        assertSame(PlayerHub.player, service.onGetSession(controller)!!.player)
    }
}
