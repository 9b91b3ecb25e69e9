/*
 * Tests the Creative Studio image tab and the saved websites through the app's real screens under
 * Robolectric. The first test checks that an empty prompt is refused and that a prompt yields one
 * PNG in cacheDir/studio. It then checks that, once a photo is picked, the same tab describes that
 * photo or changes it into a second PNG. The second test checks that a website asked for in chat
 * is saved and shown in a WebView. It is then shared as plain text and as a zip through the app's
 * content provider, and finally deleted.
 */
package com.taltenia.dev.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.taltenia.dev.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Creative Studio's image tab and the saved websites, against the AI stand-in. */
@RunWith(RobolectricTestRunner::class)
class StudioSiteTest {

    @Test
    fun studioMakesAnImageFromAPromptAndDescribesOrRemakesAPickedPhoto() {
        val ui = Ui()
        ui.click("✨", exact = true)
        ui.click("Image banao")
        // The first press comes before any prompt is typed, so the tab must ask for one instead of
        // generating.
        assertTrue(ui.shows("Pehle likho kaisi image chahiye"))
        ui.type("Kaisi image chahiye", "Neela samundar, sunset")
        ui.click("Image banao")
        ui.waitFor("the image") { ui.shows("Save ho gayi") }
        assertTrue(ui.shows("Image banayi: Neela samundar, sunset"))
        // single() fails unless exactly one file exists in cacheDir/studio, so one generation must
        // write exactly one file.
        val saved = File(ui.activity.cacheDir, "studio").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        // Decoding the file and reading width 96 proves it is a real bitmap, not just a file named
        // .png.
        assertEquals(96, BitmapFactory.decodeFile(saved.path).width)

        ui.pickPhoto("beach.jpg", 80, 60)
        ui.waitFor("the photo") { ui.shows("📷 Photo chuni") }
        assertFalse(ui.shows("Save ho gayi"))
        ui.type("Neela samundar", "")
        ui.click("Photo/video samjhao")
        // The description must report the picked photo's MIME type and the 80x60 size passed to
        // pickPhoto.
        ui.waitFor("the description") { ui.shows("image/jpeg mila (80x60") }
        // With a photo picked, the prompt changes that photo.
        ui.type("Kaisi image chahiye", "Isse raat bana do")
        ui.click("Image banao")
        ui.waitFor("the changed image") { ui.shows("Image badli: Isse raat bana do") }
        // Two PNGs means the change was saved as a new image beside the first; counting only .png
        // lets other files share the folder.
        assertEquals(2, File(ui.activity.cacheDir, "studio").listFiles()!!.count { it.name.endsWith(".png") })
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun aWebsiteAskedForInChatOpensAndIsSharedAndDeleted() {
        val ui = Ui()
        ui.type("Ya yaha likho", "Mere liye ek website banao chai ki dukaan, adrak chai, samosa")
        ui.click("➤")
        ui.waitFor("the site") { ui.shows("My websites") }
        val site = ui.core.sites().single()
        assertTrue(ui.shows("1 saved"))
        val html = site.readText()
        assertTrue(html.contains("<title>") && html.contains("samosa"))
        // Robolectric's WebView shadow keeps the last loadDataWithBaseURL call, so equality shows
        // the page on screen is the saved file's text unchanged.
        assertEquals(html, shadowOf(webView(ui.activity.window.decorView)!!).lastLoadDataWithBaseURL.data)

        ui.click("📤 Share code")
        // The started activity is a chooser whose EXTRA_INTENT wraps the real send intent;
        // nextStartedActivity consumes it, so the Zip share below is read next.
        val code = shadowOf(ui.activity.application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(html, code.getStringExtra(Intent.EXTRA_TEXT))
        ui.click("🗜 Zip")
        val zip = shadowOf(ui.activity.application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = zip.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The zip goes out as a content Uri under the app's provider; the test finds the file by
        // the Uri's last segment in cacheDir/studio.
        assertEquals("com.taltenia.dev.files", shared.authority)
        val file = File(File(ui.activity.cacheDir, "studio"), shared.lastPathSegment!!)
        // Only the first entry is read; its name and bytes must be index.html and the exact saved
        // HTML.
        val entry = java.util.zip.ZipInputStream(file.inputStream()).use { z -> z.nextEntry!!.name to z.readBytes() }
        assertEquals("index.html", entry.first)
        assertEquals(html, String(entry.second))

        ui.click("🗑 Delete")
        // Delete must remove the file on disk and leave the list showing its empty text.
        assertFalse(site.exists())
        assertTrue(ui.shows("Abhi koi website nahi banayi."))
    }
}
