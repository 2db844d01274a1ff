/*
 * Runs an end-to-end casting flow under Robolectric against the Backend and a local Renderer that
 * acts as the TV. The renderer's SSDP address goes into a system property before the app opens, so
 * device discovery finds it. The test signs in, opens a video chapter of a book on the shelf and
 * pauses it through the activity's media controller. It then casts the chapter to the renderer and
 * checks the renderer's title and state. It also checks that the phone player follows muted, that
 * leaving the page stops the TV, and that the achievements page opens.
 */
package cn.fenvavia.tiantiantingdu

import androidx.media3.session.MediaController
import backend.Backend
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ClockedAudioTrack
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import renderer.Renderer
import java.util.concurrent.Future

/** Its own class (so its own JVM): the app's session, players and casting engines outlive a test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [ClockedAudioTrack::class])
class CastFromStartTest {
    @Test
    fun aShelfBooksVideoChapterIsCastToTheTvLeavingItStopsTheTvAndAchievementsOpen() {
        Backend.start()
        // use closes the renderer when the test ends, whether it passes or fails.
        Renderer().start().use { tv ->
            System.setProperty("upnp.ssdp.address", tv.ssdpAddress)
            val screen = openApp()
            screen.signInWithPassword("listener", "listen123")
            screen.waitUntil("the main tabs") { screen.shows("收藏") }
            screen.tap("收藏")
            screen.waitUntil("the shelf") { screen.shows("The Little Red Hen") }
            screen.tap("The Little Red Hen")
            screen.waitUntil("the book") { screen.shows("Chapter 2 The Wheat") }
            screen.tap("Chapter 2 The Wheat")
            screen.waitUntil("the video playing") { screen.shows("暂停") && screen.shows("投屏") }
            // The activity's media controller reaches the playback service's session, which pauses the app's player.
            val future = MainActivity::class.java.getDeclaredField("mediaControllerFuture").apply { isAccessible = true }.get(screen.activity) as Future<*>
            // Waits for the controller to connect, so the get below doesn't block.
            screen.waitUntil("the media controller") { future.isDone }
            (future.get() as MediaController).pause()
            // The page switching to 播放 shows that the pause reached the app's player.
            screen.waitUntil("the page paused") { screen.shows("播放") }
            screen.tap("投屏")
            screen.waitUntil("the TV in the picker") { screen.shows(tv.friendlyName) }
            screen.tap(tv.friendlyName)
            // Both conditions are needed: the renderer playing proves the cast worked, and the
            // missing 重新搜索 button shows that the picker closed.
            screen.waitUntil("the chapter on the TV, the picker closed") { tv.transportState == "PLAYING" && !screen.shows("重新搜索") }
            // The renderer gets the chapter's title without the chapter-number prefix shown in the
            // list.
            assertEquals("The Wheat", tv.title)
            screen.tap("播放") // the phone follows the TV, muted
            // A volume of 0 marks the phone as muted while it follows the TV.
            screen.waitUntil("both playing") { PlayerHub.player.isPlaying && PlayerHub.player.volume == 0f }
            screen.pressBack()
            // Leaving the player page has to stop the renderer, not just pause the phone.
            screen.waitUntil("the book again, the TV stopped") { screen.shows("Chapter 2 The Wheat") && tv.transportState == "STOPPED" }
            screen.pressBack()
            screen.waitUntil("the shelf again") { screen.shows("我的") }
            screen.tap("我的")
            screen.waitUntil("the profile") { screen.shows("学习成就") }
            screen.tap("学习成就")
            screen.waitUntil("the week's chart") { screen.shows("本周收听总时长") && screen.shows("章节观看记录") }
        }
    }
}
