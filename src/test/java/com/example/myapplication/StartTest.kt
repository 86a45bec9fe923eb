/*
 * Checks the app's entry point. The launcher entry named by app_name must be SplashActivity, which
 * hands off to MainActivity when no ad fills and when a filled ad closes, and never after the user
 * backs out first. Each test starts its own backend and sets comic.backend.url, then stops it and
 * clears the property. The last two tests do this cleanup in finally, so it also runs when an
 * assertion fails. Time moves only through idleFor and idle on the paused main looper.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.hzsv.openads.SVAdsSdk
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenOpensMainWhenNoAdFills() {
        val backend = ComicBackend.start(0) // the home screen's requests stay on this machine
        System.setProperty("comic.backend.url", backend.url())
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        // The manifest's application class is MainApplication.
        assertEquals(MainApplication::class.java, app.javaClass)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0)
            .first { it.loadLabel(app.packageManager) == app.getString(R.string.app_name) }.activityInfo
        // The launcher entry labelled with the app's name is the splash screen.
        assertEquals(SplashActivity::class.java.name, info.name)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals("漫画更新", splash.findViewById<TextView>(R.id.splash_app_name).text.toString())
        assertEquals("v1.0.0", splash.findViewById<TextView>(R.id.splash_version).text.toString())

        // The ad init waits 1000 ms; the stand-in then reports no fill on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Runs the work that the no-fill report posted at the end of the 1000 ms, without
        // advancing the clock any further.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The splash screen finishes itself after handing off.
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // MainActivity opens with the home tab selected.
        assertTrue(main.findViewById<android.view.View>(R.id.nav_item_home).isSelected)
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    @Test
    fun splashOpensMainWhenTheAdThatFilledCloses() {
        val backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        SVAdsSdk.setTestFill(true)
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

            // After 1000 ms the stand-in loads, presents (the splash hides its own views) and closes the ad.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            shadowOf(Looper.getMainLooper()).idle()
            // While the ad is presented, the splash screen's own texts are hidden.
            assertEquals(View.GONE, splash.findViewById<View>(R.id.splash_app_name).visibility)
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
            assertTrue(splash.isFinishing)
        } finally {
            SVAdsSdk.setTestFill(false)
            backend.stop()
            System.clearProperty("comic.backend.url")
        }
    }

    @Test
    fun backWithinTheFirstSecondLeavesTheAppClosed() {
        val backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val controller = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
            val splash = controller.get()

            splash.onBackPressedDispatcher.onBackPressed()
            // The splash screen is destroyed before its 1000 ms ad wait runs out.
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(splash.isFinishing)
            // Nothing is started when the wait ends, so the app stays closed.
            assertNull(shadowOf(splash).nextStartedActivity)
        } finally {
            backend.stop()
            System.clearProperty("comic.backend.url")
        }
    }
}
