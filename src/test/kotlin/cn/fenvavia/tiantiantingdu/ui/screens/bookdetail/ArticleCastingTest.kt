/*
 * Casts a chapter's video to a UPnP renderer started for the test, then drives it from the reading
 * page. The test pauses before searching, picks the TV in the picker, and checks that the TV got
 * the player's URI and title while the phone stays muted. It then pauses and seeks the TV by
 * tapping a sentence, and stops casting from the picker so the phone plays again at full volume.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import renderer.Renderer

/** Its own class (so its own JVM): the casting manager's engines outlive a test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class], qualifiers = "w411dp-h891dp")
class ArticleCastingTest {
    /**
     * A getter, so each read fetches the player PlayerHub holds at that moment rather than one
     * captured when the class is built.
     */
    private val player get() = PlayerHub.player

    @Test
    fun theVideoChapterIsCastFromThePickerControlledFromThePageAndTakenBackByThePhone() {
        Renderer().start().use { tv ->
            System.setProperty("upnp.ssdp.address", tv.ssdpAddress)
            Ui.signIn()
            Ui.show { ArticleReadingScreen("b-2001", "c-2001-2") }
            Ui.waitFor("the video playing") { Ui.has("暂停") && Ui.has("投屏") }
            Ui.tap("暂停") // the chapter is short: it would end while the TV is searched for
            Ui.tap("投屏")
            Ui.waitFor("the TV in the picker") { Ui.has(tv.friendlyName) }
            Ui.tap(tv.friendlyName)
            Ui.waitFor("the chapter on the TV") { tv.transportState == "PLAYING" && !Ui.has("重新搜索") }
            assertEquals(player.currentMediaItem!!.localConfiguration!!.uri.toString(), tv.uri)
            assertEquals("The Wheat", tv.title)
            assertEquals(0f, player.volume) // the phone follows silently

            Ui.tap("播放")
            Ui.tap("暂停")
            Ui.waitFor("the TV paused") { tv.transportState == "PAUSED_PLAYBACK" }
            Ui.tap("谁来帮我割麦子？")
            Ui.waitFor("the TV at the tapped sentence") { tv.positionSec() in 2..3 }

            Ui.tap("投屏")
            Ui.waitFor("the picker") { Ui.has("停止投屏") }
            Ui.tap("停止投屏")
            Ui.waitFor("the phone playing again") { !CastingManager.isCasting.value && player.isPlaying }
            assertEquals("STOPPED", tv.transportState)
            assertEquals(1f, player.volume)
        }
    }
}
