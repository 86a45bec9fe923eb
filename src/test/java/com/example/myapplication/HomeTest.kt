/*
 * Drives the home screen end to end. Each test seeds an in-JVM backend and points the app at it
 * through the comic.backend.url property. It then walks from the splash screen to MainActivity and
 * checks lists, tags, banners, dialogs, the drawer and navigation by clicking views and reading
 * the intents they start. backend() has to run before start(), because start() waits for the hot
 * list unless no backend is running. waitFor and idle move Robolectric's paused main looper
 * forward while OkHttp's threads deliver the answers. stop() shuts the server after each test and
 * clears the property.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The home screen's jobs, from the app's start, against the backend replacement (stubs/java/comicbackend). */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Stays null until backend() runs. When it is null, start() does not wait for the hot list to
     * arrive.
     */
    private var backend: ComicBackend? = null

    /**
     * Also called in the middle of a test, before a second start(). Calling it again does no harm:
     * backend is already null, so only the property is cleared again.
     */
    @After
    fun stop() {
        backend?.stop()
        backend = null
        System.clearProperty("comic.backend.url")
    }

    /** Starts the replacement on stubs/data/seed.json, changed by [edit]. */
    private fun backend(edit: (JsonObject) -> Unit = {}) {
        // The path is relative to the working directory, so the tests expect to run from the
        // module root.
        val seed = JsonParser.parseString(File("stubs/data/seed.json").readText()).asJsonObject
        edit(seed)
        // Writing the edited seed to a temp file leaves stubs/data/seed.json unchanged for the
        // next test. deleteOnExit removes the file when the JVM ends.
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        // Port 0 lets the system pick a free port, and url() reports the port that was chosen.
        backend = ComicBackend.start(0, file.toPath())
        // The app reads its base URL from this property, so from here on every request goes to
        // this server.
        System.setProperty("comic.backend.url", backend!!.url())
    }

    /** Launcher -> splash (no ad fills) -> MainActivity, once its lists have arrived. */
    private fun start(): MainActivity {
        // Creates Picasso's provider so that Picasso has a context before any activity loads a
        // cover.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Resets the login state and the cached tags.
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).clearAll() // a process-wide singleton: no login or tag cache from an earlier test
        ToastManager.clearToast() // its 500 ms gap outlives each test too
        // Sets the static flag through reflection so the announcement dialog never covers the home
        // screen. announcementShowsOncePerProcess sets the flag back to false itself.
        MainActivity::class.java.getDeclaredField("isAnnouncementShownInSession").apply { isAccessible = true }.setBoolean(null, true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Covers the splash screen's 1000 ms ad wait. With no fill, the splash screen then starts
        // MainActivity.
        idle(1000)
        // Builds MainActivity from the exact intent the splash screen started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // With no backend the lists may never arrive, so in that case the wait ends at once.
        waitFor { main.list(R.id.hot_recycler_view).adapter != null || backend == null }
        return main
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span. The default is 50 ms.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] (OkHttp answers on its own threads). */
    private fun waitFor(done: () -> Boolean) {
        // The deadline uses wall time, not looper time. Each round costs 20 ms of real time and 50
        // ms of looper time.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Fails with "timed out" once 30 real seconds have passed without done() becoming
            // true.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
        // Runs another 400 ms of looper time after the condition holds, so work posted in
        // response, such as layout, finishes before the assertions run.
        idle(400)
    }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Throws unless every row is bound on screen: findViewHolderForAdapterPosition returns null
     * for rows that are not laid out, and the !! rejects that null.
     */
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map {
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.comic_title).text.toString()
    }
    /**
     * Needs the row to be laid out, just as titles() does.
     */
    private fun RecyclerView.tap(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    /**
     * Takes the next started intent off Robolectric's queue. Each call consumes one intent, so
     * tests read it once per click.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
    /**
     * Child 0 is the leading entry that takes the screen back home, and the seed's tags follow it.
     * So tag(1) is the first seed tag.
     */
    private fun MainActivity.tag(index: Int) = findViewById<LinearLayout>(R.id.tags_container).getChildAt(index) as LinearLayout
    private fun MainActivity.tagText(index: Int) = tag(index).getChildAt(0) as TextView
    private fun MainActivity.tagList() = list(R.id.tag_comic_recycler_view)
    /**
     * Builds a seed comic with the given id and tag. Its name is 漫画 followed by the id, its hits
     * equal the id, and its cover path is /img/cover/<id>.png.
     */
    private fun comic(id: Int, tag: String) = JsonParser.parseString(
        """{"id":"$id","name":"漫画$id","cid":"1","tags":["$tag"],"author":"作者","hits":$id,"uptime":"2020-01-01 00:00:00","pic":"/img/cover/$id.png"}"""
    ).asJsonObject

    /** A left swipe below the category buttons (dx -150, dy 30). */
    private fun MainActivity.swipe(dx: Float) {
        // Measures from the category buttons so the gesture lands on the content below them,
        // whatever the screen layout is.
        val loc = IntArray(2).also { findViewById<View>(R.id.category_navigation).getLocationOnScreen(it) }
        val y = loc[1] + findViewById<View>(R.id.category_navigation).height + 50f
        // Sends only DOWN and then UP, 10 ms apart, with no MOVE events in between. Both go
        // through the activity's dispatchTouchEvent.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400f + dx, y + 30, 0))
    }

    /**
     * Under CutoutInsets, the bottom bar's margin must equal the 48 px bottom system-bar inset,
     * not the 80 px cutout at the top.
     */
    @Test
    @Config(shadows = [CutoutInsets::class])
    fun bottomNavigationClearsTheNavigationBarOnANotchedPhone() {
        backend()
        assertEquals(48, bottomNavigationMargin(start()))
    }

    /**
     * The seed has two banners. Clicking the first must start the detail screen for comic 1 with
     * its name.
     */
    @Test
    fun bannersFromTheBackendOpenTheirComic() {
        backend()
        val main = start()
        val pager = main.findViewById<ViewPager2>(R.id.banner_viewpager)
        waitFor { pager.adapter!!.itemCount == 2 }
        // The indicator holds one dot per banner.
        assertEquals(2, main.findViewById<LinearLayout>(R.id.banner_indicator).childCount)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // ViewPager2 keeps its pages in an inner RecyclerView, its child 0, which is why the
        // banner is clicked through that view.
        val detail = main.next()
        assertEquals(ComicDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1", detail.getStringExtra("comic_id"))
        assertEquals("星河少年 新话上线", detail.getStringExtra("comic_name"))
    }

    /**
     * An empty banner list and an unreachable backend must both fall back to the same three
     * built-in banners.
     */
    @Test
    fun threeDefaultBannersWhenTheListIsEmptyOrTheCallFails() {
        backend { it.add("banners", JsonArray()) }
        val pager = start().findViewById<ViewPager2>(R.id.banner_viewpager)
        waitFor { pager.adapter!!.itemCount == 3 }
        // Stops the server and sets backend to null, so the next start() does not wait for lists
        // that will never come.
        stop()
        // Points the app at a loopback port where no server is running, so the banner request
        // fails.
        System.setProperty("comic.backend.url", "http://127.0.0.1:1")
        val failed = start().findViewById<ViewPager2>(R.id.banner_viewpager)
        waitFor { failed.adapter!!.itemCount == 3 }
    }

    @Test
    fun latestAndHotListsOpenTheDetailAndShowTheRefreshTip() {
        backend()
        val main = start()
        waitFor { main.list(R.id.latest_recycler_view).adapter != null }
        // These orders come from the seed. The latest list and the hot list order the same four
        // comics differently.
        assertEquals(listOf("首尔夜行", "星河少年", "樱花便利店", "笑料大师"), main.list(R.id.latest_recycler_view).titles())
        assertEquals(listOf("樱花便利店", "星河少年", "首尔夜行", "笑料大师"), main.list(R.id.hot_recycler_view).titles())
        assertEquals("已为您刷新内容", main.findViewById<TextView>(R.id.refresh_text).text.toString())
        main.list(R.id.hot_recycler_view).tap(0)
        val detail = main.next()
        assertEquals(ComicDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("2", detail.getStringExtra("comic_id"))
        assertEquals("樱花便利店", detail.getStringExtra("comic_name"))
        // Only the end of the URL is checked, because its start carries the backend's randomly
        // chosen port.
        assertTrue(detail.getStringExtra("comic_cover")!!.endsWith("/img/cover/2.png"))
    }

    @Test
    fun shortcutsAndMoreOpenTheirScreens() {
        backend()
        val main = start()
        main.click(R.id.category_button)
        assertEquals(CategoryActivity::class.java.name, main.next().component!!.className)
        main.click(R.id.ranking_button)
        assertEquals(RankingActivity::class.java.name, main.next().component!!.className)
        main.click(R.id.new_comic_button)
        // Each shortcut's intent is taken right after its click, so it is read before the next
        // click adds another.
        assertEquals("recent", main.next().getStringExtra("list_type"))
        main.click(R.id.hottest_button)
        val hottest = main.next()
        assertEquals(ComicListActivity::class.java.name, hottest.component!!.className)
        assertEquals("hottest", hottest.getStringExtra("list_type"))

        // Builds the list screen from the captured intent to check what that screen shows.
        val list = Robolectric.buildActivity(ComicListActivity::class.java, hottest).setup().get()
        // The seed holds four comics.
        waitFor { list.list(R.id.comic_list_recycler_view).adapter!!.itemCount == 4 }
        assertEquals("最热漫画", list.findViewById<TextView>(R.id.page_title).text.toString())
        assertEquals("樱花便利店", list.list(R.id.comic_list_recycler_view).titles().first())
        list.list(R.id.comic_list_recycler_view).tap(0)
        assertEquals("2", list.next().getStringExtra("comic_id"))
    }

    @Test
    fun comicListPagesToTheEnd() {
        // With 15 comics, the first page holds 12, and reaching the end must fetch the remaining
        // 3.
        backend { seed -> seed.add("comics", JsonArray().apply { (1..15).forEach { add(comic(it, "1")) } }) }
        // Runs start() only to reset the shared preferences, the toasts and the announcement flag.
        // The MainActivity it returns is not used.
        start()
        val intent = Intent(RuntimeEnvironment.getApplication(), ComicListActivity::class.java).putExtra("list_type", "recent")
        val rv = Robolectric.buildActivity(ComicListActivity::class.java, intent).setup().get().list(R.id.comic_list_recycler_view)
        waitFor { rv.adapter!!.itemCount == 12 }
        // Jumps to the last row of the first page, then flings further so that the end of the list
        // is reached.
        rv.scrollToPosition(11)
        rv.smoothScrollBy(0, 10_000)
        waitFor { rv.adapter!!.itemCount == 15 }
    }

    @Test
    fun tagBarShowsComicsByTagAndFeaturedGoesHome() {
        backend()
        val main = start()
        // Five entries: the home entry plus the four seed tags.
        waitFor { main.findViewById<LinearLayout>(R.id.tags_container).childCount == 5 }
        assertEquals("热血", main.tagText(1).text.toString())
        main.tag(1).performClick()
        // The first seed tag has two comics.
        waitFor { main.tagList().adapter?.itemCount == 2 }
        // The tag list replaces the home sections instead of appearing beside them.
        assertEquals(View.GONE, main.findViewById<View>(R.id.scroll_view_content).visibility)
        assertEquals(View.VISIBLE, main.tagList().visibility)
        assertEquals(listOf("星河少年", "首尔夜行"), main.tagList().titles())
        main.tag(0).performClick()
        waitFor { main.tagList().visibility == View.GONE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.scroll_view_content).visibility)
    }

    @Test
    fun featuredAfterAnEmptyTagShowsTheHomeAsAtStart() {
        // The added tag has no comic, so picking it, as tag(5), ends on the error layout.
        backend { seed -> seed.getAsJsonArray("tags").add(JsonParser.parseString("""{"id":"9","name":"科幻"}""")) }
        val main = start()
        waitFor { main.findViewById<LinearLayout>(R.id.tags_container).childCount == 6 }
        main.tag(1).performClick()
        waitFor { main.tagList().adapter?.itemCount == 2 }
        main.tag(5).performClick()
        waitFor { main.findViewById<View>(R.id.error_layout).visibility == View.VISIBLE }
        main.tag(0).performClick()
        // Gives the return home a full second of looper time before the layout is checked.
        idle(1000)
        assertEquals(View.GONE, main.findViewById<View>(R.id.error_layout).visibility)
        // Walks down the page and checks that each section is shown, at rest with translationX 0,
        // and filled. It also checks that each heading sits below the view above it and each list
        // sits below its heading.
        var above = main.findViewById<View>(R.id.category_navigation)
        for ((title, list) in listOf(R.id.latest_updates_title to R.id.latest_recycler_view, R.id.hot_comics_title to R.id.hot_recycler_view)) {
            val heading = main.findViewById<View>(title)
            assertTrue(main.list(list).isShown && main.list(list).translationX == 0f && main.list(list).adapter!!.itemCount > 0)
            assertTrue(heading.top >= above.bottom && main.list(list).top >= heading.bottom)
            above = main.list(list)
        }
    }

    @Test
    fun tagListLoadsTheNextPageAtItsEnd() {
        // Fifteen comics, all with tag id 1, so the tag list's first page holds 12 and its second
        // page holds 3.
        backend { seed -> seed.add("comics", JsonArray().apply { (1..15).forEach { add(comic(it, "1")) } }) }
        val main = start()
        waitFor { main.findViewById<LinearLayout>(R.id.tags_container).childCount == 5 }
        main.tag(1).performClick()
        waitFor { main.tagList().adapter?.itemCount == 12 }
        // Scrolls to the last loaded row and flings past it, in the same way
        // comicListPagesToTheEnd does.
        main.tagList().scrollToPosition(11)
        main.tagList().smoothScrollBy(0, 10_000)
        waitFor { main.tagList().adapter!!.itemCount == 15 }
    }

    @Test
    fun swipingMovesBetweenNeighbouringTags() {
        backend()
        val main = start()
        waitFor { main.findViewById<LinearLayout>(R.id.tags_container).childCount == 5 }
        // A 150 px left swipe on the home entry moves to the first seed tag, which is then drawn
        // in purple_500.
        main.swipe(-150f)
        waitFor { main.tagList().adapter?.itemCount == 2 }
        assertEquals(main.getColor(R.color.purple_500), main.tagText(1).currentTextColor)
        main.swipe(-150f)
        // The next tag to the right has a single comic.
        waitFor { main.tagList().titles() == listOf("樱花便利店") }
        // A right swipe goes back one tag.
        main.swipe(150f)
        waitFor { main.tagList().titles() == listOf("星河少年", "首尔夜行") }
        main.swipe(-100f) // not past the threshold
        idle(500)
        // After the short swipe, the same tag is still the selected one.
        assertEquals(main.getColor(R.color.purple_500), main.tagText(1).currentTextColor)
    }

    @Test
    fun allTagsDialogPicksATagAndCloses() {
        backend()
        val main = start()
        waitFor { main.findViewById<LinearLayout>(R.id.tags_container).childCount == 5 }
        main.click(R.id.tags_icon)
        // Robolectric keeps the most recently created dialog, which here is the all-tags dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val buttons = mutableListOf<Button>()
        // Walks the dialog's view tree depth first and gathers every Button in it.
        fun collect(v: View) { if (v is Button) buttons.add(v) else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(dialog.window!!.decorView)
        // Keeps only buttons that have a label.
        buttons.retainAll { it.text.isNotEmpty() }
        // The dialog lists the four seed tags in seed order, without the home entry.
        assertEquals(listOf("热血", "恋爱", "搞笑", "冒险"), buttons.map { it.text.toString() })
        // Picks the third tag. In the bar that tag is at index 3, because the home entry comes
        // first.
        buttons[2].performClick()
        waitFor { main.tagList().adapter?.itemCount == 2 }
        assertFalse(dialog.isShowing)
        assertEquals(listOf("樱花便利店", "笑料大师"), main.tagList().titles())
        assertEquals(main.getColor(R.color.purple_500), main.tagText(3).currentTextColor)
        main.swipe(-150f) // from the picked tag to the next one
        // The swipe starts from the tag picked in the dialog, so it moves on to the tag after it,
        // which has one comic.
        waitFor { main.tagList().titles() == listOf("星河少年") }
    }

    @Test
    fun searchFindsAComicAndOpensIt() {
        backend()
        val main = start()
        // The search field on the home screen opens SearchActivity instead of accepting text.
        main.click(R.id.search_edit_text)
        val intent = main.next()
        assertEquals(SearchActivity::class.java.name, intent.component!!.className)
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        search.findViewById<EditText>(R.id.search_edit_text).setText("星河")
        search.click(R.id.btn_search)
        waitFor { search.list(R.id.search_recycler_view).adapter!!.itemCount == 1 }
        // The result line reports how many comics matched the query.
        assertEquals("找到1部漫画", search.findViewById<TextView>(R.id.search_result_text).text.toString())
        search.list(R.id.search_recycler_view).tap(0)
        val detail = search.next()
        assertEquals("1", detail.getStringExtra("comic_id"))
        assertEquals("星河少年", detail.getStringExtra("comic_name"))
        assertTrue(detail.getStringExtra("comic_cover")!!.endsWith("/img/cover/1.png"))
    }

    @Test
    fun drawerOptions() {
        backend()
        val main = start()
        val states = mutableListOf<Int>() // the drawer starts sliding open (Robolectric draws no frames)
        main.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { states.add(newState) }
        })
        main.click(R.id.more_icon_imageview)
        // Exactly one state change, to SETTLING.
        assertEquals(listOf(DrawerLayout.STATE_SETTLING), states)
        main.click(R.id.drawer_btn_read_history)
        assertEquals(ReadingHistoryActivity::class.java.name, main.next().component!!.className)
        main.click(R.id.drawer_btn_my_bookshelf)
        assertEquals(BookshelfActivity::class.java.name, main.next().component!!.className)
        main.click(R.id.drawer_btn_classic)
        // The classic theme hides the tag bar.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tags_scroll_view).visibility)
        assertEquals("已切换到经典简约主题", ShadowToast.getTextOfLatestToast())
        // Drawables loaded from the same resource share one constant state, so comparing constant
        // states shows which option has the selected border.
        val selected = main.getDrawable(R.drawable.icon_border_selected)!!.constantState
        val border = { id: Int -> (main.findViewById<LinearLayout>(id).getChildAt(0)).background.constantState }
        assertEquals(selected, border(R.id.drawer_btn_classic))
        ToastManager.clearToast() // ToastManager drops a toast within 500 ms of the last
        main.click(R.id.drawer_btn_square_circle_font)
        assertEquals("已切换到方圆体字体", ShadowToast.getTextOfLatestToast())
        assertEquals(selected, border(R.id.drawer_btn_square_circle_font))
        main.click(R.id.drawer_btn_dark)
        // The dark choice is saved as MODE_NIGHT_YES in the shared preferences.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SharedPreferencesManager.getInstance(main).getThemeMode())
    }

    @Test
    fun newerVersionShowsTheUpdateDialog() {
        // Raises the backend's advertised version to 1.1.0, above the v1.0.0 that the splash
        // screen shows.
        backend { it.getAsJsonObject("app_update").getAsJsonObject("android").addProperty("version", "1.1.0") }
        val main = start()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("发现新版本1.1.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("当前已是最新版本", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button must open the APK download link in a VIEW intent.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val view = main.next()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.endsWith("/download/app.apk"))
    }

    /**
     * Skips start() so the announcement flag can be set to false before MainActivity is created.
     */
    @Test
    fun announcementShowsOncePerProcess() {
        backend()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveLoginStatus(false) // a process-wide singleton
        // Clears the static flag so that the first MainActivity shows the announcement.
        MainActivity::class.java.getDeclaredField("isAnnouncementShownInSession").apply { isAccessible = true }.setBoolean(null, false)
        // Built without an intent, so no splash screen runs before it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        assertEquals("本站为演示数据，祝阅读愉快。", first.findViewById<TextView>(android.R.id.message).text.toString())
        first.dismiss()
        // A second MainActivity in the same process sees the flag already set and opens no dialog.
        // The latest dialog is therefore still the first one, which was dismissed.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(1000)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Each pass needs a fresh start(), because tapping another tab finishes MainActivity.
     */
    @Test
    fun bottomNavigationOpensItsScreensAndFinishes() {
        backend()
        for ((id, target) in listOf(R.id.nav_item_bookshelf to BookshelfActivity::class.java,
                R.id.nav_item_circle to CircleActivity::class.java, R.id.nav_item_my to MyActivity::class.java)) {
            val main = start()
            main.click(id)
            assertTrue(main.findViewById<View>(id).isSelected)
            // The target's intent is read only after 400 ms of looper time has passed.
            idle(400)
            assertEquals(target.name, main.next().component!!.className)
            assertTrue(main.isFinishing)
        }
        val main = start()
        // Tapping the home tab while already home keeps it selected and does not finish the
        // activity.
        main.click(R.id.nav_item_home)
        idle(400)
        assertTrue(main.findViewById<View>(R.id.nav_item_home).isSelected)
        assertFalse(main.isFinishing)
    }
}
