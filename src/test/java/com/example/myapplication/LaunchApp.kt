/*
 * Follows the chain of activity starts from one launcher entry until an activity starts nothing
 * more. It then prints that screen's visible texts and renders its decor view to a PNG. Each step
 * builds the class named by the last intent, lets it settle, and takes the next intent that
 * activity started. A null intent ends the loop. The backend runs on a free port with its default
 * data for the whole walk and is stopped at the end.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Not a test: README's start command. Runs the app in Robolectric, its host, from the launcher activity
 * on to the screen it settles on, against the backend replacement, prints that screen's texts and saves
 * its picture to target/screen.png. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class LaunchApp {
    @Test
    fun run() {
        // Port 0 lets the system pick a free port. No seed file is passed here.
        val backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        // The launcher that bears the app's name, or the one -Dlaunch.label names ("发布漫画": the author side).
        val label = System.getProperty("launch.label") ?: app.getString(R.string.app_name)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first throws if no launcher entry has the wanted label.
        val entry = app.packageManager.queryIntentActivities(launcher, 0).first { it.loadLabel(app.packageManager) == label }
        // Copies the launcher's action and category, then pins the intent to the matching
        // activity.
        var intent = Intent(launcher).setClassName(app, entry.activityInfo.name)
        var activity: AppCompatActivity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            println("started ${cls.simpleName}")
            settle()
            // A null intent means the current activity started nothing, so it is the screen to
            // report.
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("screen ${activity.javaClass.simpleName} shows:")
        texts.forEach { println("  $it") }
        // At 360x720 dp and xhdpi's 2x density, a full-screen decor view gives a 720x1440 px
        // bitmap. NATIVE graphics mode makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/screen.png")
        backend.stop()
    }

    /** Lets posted work, delays and the replacement's answers run for a few seconds. */
    private fun settle() {
        // Forty rounds add up to 4 s of looper time and about 2 s of real time, during which the
        // backend's threads answer.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // A view that is not shown contributes nothing, and neither does any of its children.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
