/*
 * Walks the app from the launcher through every screen it opens, saving each as a PNG. The loop
 * follows each next intent; intents without a component are only printed, and the walk ends when a
 * screen starts nothing more.
 */
package com.braderel.douyaorg

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.braderel.douyaorg.views.ActivityLauncher
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (see README): the REST stand-in, then ActivityLauncher as the system
 * starts it, with the app's own timers and navigation running; it prints each screen it comes to
 * and writes a PNG of each under target/screens/. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRun : AppTest() {
    private fun shoot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // Sizes are held at 1 or more, since createBitmap rejects zero and a view never laid out
        // has width 0.
        val bmp = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // A dialog has its own window, so a showing one is drawn again on top, centred over the
        // screen image.
        Ui.runCatching { latestDialog() }.getOrNull()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            val c = Canvas(bmp)
            // A 1080 by 1920 image with a 900 by 600 dialog places it at (90, 660).
            c.translate(((bmp.width - d.width) / 2).toFloat(), ((bmp.height - d.height) / 2).toFloat())
            d.draw(c)
        }
        val out = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${activity.javaClass.simpleName} -> ${out.path}")
    }

    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        println("REST stand-in at ${StandIn.url}")
        var current: Activity = Robolectric.buildActivity(ActivityLauncher::class.java).setup().get()
        shoot(current, "1-splash")
        runFor(1500)
        val consent = Ui.latestDialog()
        // The walk goes on the same way whether or not the consent dialog showed.
        if (consent.isShowing) {
            println("consent dialog shown")
            shoot(current, "2-consent")
            Ui.clickInDialog("同意")
        }
        var step = 3
        while (true) {
            val next = Ui.next(current) ?: break
            if (next.component == null) {
                println("intent: ${next.action} ${next.data ?: ""}")
                continue
            }
            current = Ui.start(next)
            // The screen's replies, then a second for its pictures to load.
            awaitReplies()
            // Fifty rounds of 20 ms advance both the main looper and real time, about a second, so
            // work off the main thread can finish.
            repeat(50) { runFor(20); Thread.sleep(20) }
            println("activity: ${current.javaClass.simpleName}")
            shoot(current, "${step++}-${current.javaClass.simpleName}")
            val pager = current.findViewById<ViewPager>(R.id.mViewPager)
            // A screen with this pager is moved to its second page and submitted, so the walk can
            // move past it.
            if (pager != null) {
                pager.currentItem = 1
                Ui.click(current.findViewById<View>(R.id.btn_submit))
            }
            runFor(1500)
        }
    }
}
