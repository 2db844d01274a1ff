/*
 * Tests the scanned-textbook screens as the signed-in reader: adding a textbook from a picked
 * image, renaming it, deleting a sentence, and, for a rejected textbook, appealing, changing its
 * cover and deleting it. `pickImage` draws a PNG with Java2D, registers it with Robolectric's
 * content resolver, and answers the picker activity the screen launched. Assertions read the
 * backend's store, polling with `waitUntil` because requests complete off the main thread.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import android.app.Activity
import android.content.Intent
import android.net.Uri
import backend.Backend
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.scan.ScanScreen
import cn.fenvavia.tiantiantingdu.ui.screens.scan.TextbookContentScreen
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannedTextbookTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = signInReader()
    }

    /**
     * Finds a book row by title, or null when none has it.
     */
    private fun book(title: String) = backend.store.find("books") { it["title"] == title }

    /** Answers the photo picker the screen opened with a PNG showing [text], drawn here by Java2D. */
    private fun pickImage(screen: TextbookScreen, text: String) {
        // Headless mode lets Java2D draw without a display.
        System.setProperty("java.awt.headless", "true")
        // A 900×160 white canvas, with 72-point bold black text drawn at x=30 on baseline y=110.
        val image = BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 900, 160)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 72); drawString(text, 30, 110)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // The nanoTime suffix gives every call its own URI, so a second picture in one test does
        // not reuse the first.
        val uri = Uri.parse("content://media/picked/${System.nanoTime()}.png")
        shadowOf(screen.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // Precondition: the screen must already have started the picker, otherwise there is no
        // started activity to answer.
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        // Replies `RESULT_OK` with the picture's URI as data, as a real picker would.
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aTextbookAddedFromAnImageIsRenamedAndLosesASentence() {
        val scan = TextbookScreen { ScanScreen() }
        scan.waitFor("My Story")
        scan.tap("新增文章")
        scan.tap("拍照识别文章")
        pickImage(scan, "HELLO WORLD")
        // The recognized text must come back from the drawn image.
        scan.waitFor("HELLO WORLD")

        scan.tap("我的文章 1")
        // A name of three spaces is refused with the 1-10 length toast, and the default name
        // stays.
        scan.type("我的文章 1", "   ")
        scan.tap("确定")
        assertEquals("名称长度在1-10之间", ToastManager.state.value?.message)
        assertTrue("我的文章 1" in scan.texts())
        scan.tap("我的文章 1")
        scan.type("我的文章 1", "Scan Book")
        scan.tap("确定")
        scan.type("请输入单元名", "U1")
        scan.type("请输入页码名", "P1")
        scan.tap("提交")
        // The textbook is created on submit; polling the store waits for it.
        waitUntil("the added textbook") { book("Scan Book") != null }
        val added = book("Scan Book")!!
        // The new textbook belongs to the signed-in reader.
        assertEquals("u-1001", added["owner_guid"])

        val content = TextbookScreen { TextbookContentScreen(added["guid"] as String, added["id"].toString()) }
        content.waitFor("HELLO WORLD")
        content.tap("Scan Book")
        content.type("Scan Book", "Page Book")
        content.tap("确定")
        // `added` is the row map returned from the store, so this sees the rename only if the
        // store updates that row in place.
        waitUntil("the new title") { added["title"] == "Page Book" }
        content.tap("删除句子")
        content.tap("确定")
        waitUntil("the sentence deleted") { backend.store.find("textbook_uint_page_sentences") { it["name_en"] == "HELLO WORLD" } == null }
        waitUntil("the delete's toast") { ToastManager.state.value?.message == "删除成功" }
    }

    @Test
    fun aRejectedTextbookIsAppealedGetsACoverAndIsDeleted() {
        val scan = TextbookScreen { ScanScreen() }
        // The seeded rejected textbook shows its rejection with an appeal button.
        scan.waitFor("审核未通过")
        scan.tap("申诉")
        scan.type("申诉原因", "这是课文原文")
        scan.tap("提交")
        waitUntil("the appeal") { backend.store.find("ugc_appeals") { it["target_guid"] == "tb-mine-rejected" } != null }

        scan.tap("编辑")
        scan.tap("换封面")
        pickImage(scan, "COVER")
        // The cover path points under `/uploads/` once the new image is uploaded.
        waitUntil("the new cover") { (book("My Story")!!["cover_url_filepath"] as String?)?.contains("/uploads/") == true }

        // The delete icon has no label: it ends the edit bar, 16 dp inside the card, itself 16 dp inside the screen.
        val density = scan.activity.resources.displayMetrics.density
        val width = scan.activity.window.decorView.width
        // The tap lands (16+16+11) dp left of the window's right edge at the cover button's
        // height; e.g. density 2, width 822 and center x 200 give dx = 822 − 86 − 200 = 536.
        scan.tap("换封面", dx = width - (16 + 16 + 11) * density - scan.bounds("换封面").center.x)
        scan.tap("删除")
        waitUntil("the textbook deleted") { book("My Story") == null }
        // Deleting the book also removes its units, which reference book id 901.
        assertTrue(backend.store.table("textbook_uints").none { it["fk_book__id"] == 901L })
    }
}
