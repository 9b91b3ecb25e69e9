package com.taltenia.dev

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.taltenia.dev.data.DevStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The README's start command: runs the real MainActivity under Robolectric with the stand-ins of
 * stubs/ up, and writes the screen it shows to target/start.png (or -Ddev.start.png=PATH).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Stubs.ai()
        DevStore(RuntimeEnvironment.getApplication()).authServer.update(Stubs.account())
        // The orb animates for ever: frames come only as the clock is moved on below.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Splash first; the update check and sign-in check answer from the stand-in.
        repeat(12) { Thread.sleep(250); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        val root = activity.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        val out = File(System.getProperty("dev.start.png", "target/start.png")).absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $out")
    }
}
