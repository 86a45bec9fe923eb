/*
 * Exercises the comic detail and catalogue screens under Robolectric against a local ComicBackend
 * seeded with comic 1 and its two chapters. Each test starts a backend, publishes its URL as a
 * system property, and resets the stored login and comic 1's reading record. openDetail builds the
 * detail screen and waits for its chapters and comments. Later checks read rows through rows,
 * which forces a layout so holders exist. Login, favourites and coin balance are checked through
 * ComicApiService directly, so the tests confirm what the backend stored, not only what the screen
 * shows. Waiting is done by waitUntil, which idles the main looper and sleeps until a condition
 * holds or 30 seconds pass.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ComicDetailActivity and ComicCatalogActivity against the backend replacement (seed comic 1: chapters 101, 102). */
@RunWith(RobolectricTestRunner::class)
class ComicDetailActivityTest {
    private lateinit var backend: ComicBackend
    /**
     * A getter, so every use asks the manager for its instance again.
     */
    private val prefs get() = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Every test starts logged out and without a reading record for comic 1, whatever the
        // preferences kept from an earlier test.
        prefs.saveLoginStatus(false)
        prefs.clearReadingRecords("1")
    }

    @After
    fun tearDown() {
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // idle runs only tasks already due without moving the clock, and the 20 ms sleep
            // leaves network threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Logs in as the seed user "reader" (100 coins) through the app's own service. */
    private fun login(): Pair<String, String> {
        val latch = CountDownLatch(1)
        var body = ""
        // The latch opens on success or failure, so the await bounds the wait at 30 seconds either
        // way.
        ComicApiService().userLogin("reader", "reader123", { body = it; latch.countDown() }, { latch.countDown() })
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        val json = JSONObject(body)
        val id = json.getJSONArray("list").getJSONObject(0).getString("id")
        val token = json.getJSONObject("data").getString("token")
        prefs.saveLoginStatus(true, userId = id, token = token)
        return id to token
    }

    /** Opens comic 1 with the extras a home list passes and waits for its chapters and comments. */
    private fun openDetail(): ComicDetailActivity {
        // These are the extras a home list passes to the detail screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity::class.java)
            .putExtra("comic_id", "1").putExtra("comic_name", "星河少年").putExtra("comic_cover", backend.url() + "/img/cover/1.png")
        val activity = Robolectric.buildActivity(ComicDetailActivity::class.java, intent).setup().get()
        // The seed comic has two chapters and at least one comment, so both lists must be filled
        // before a test goes on.
        waitUntil("chapters and comments") {
            rows(activity, R.id.chapter_list_recycler_view).size == 2 && rows(activity, R.id.comments_content).isNotEmpty()
        }
        return activity
    }

    private fun rows(root: Any, id: Int): List<View> {
        // Dialogs and activities are searched the same way, by id, from their own view trees.
        val list = (if (root is Dialog) root.findViewById(id) else (root as android.app.Activity).findViewById<RecyclerView>(id)) as RecyclerView
        list.measure(0, 0)
        // The forced measure and a 1000 by 4000 layout create holders for the visible positions.
        // Rows that fall outside that area have no holder and are dropped by mapNotNull.
        list.layout(0, 0, 1000, 4000)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun click(activity: ComicDetailActivity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun nextStarted(activity: ComicDetailActivity) = shadowOf(activity).nextStartedActivity

    @Test
    fun opensWithTheBackendsDetailTagsChaptersAndComments() {
        val a = openDetail()
        // Details and tags load apart from chapters and comments, so the test waits for them
        // separately.
        waitUntil("detail and tags") { text(a.window.decorView, R.id.comic_detail_author_top) == "林一" &&
            a.findViewById<ViewGroup>(R.id.comic_tags_container_top).childCount > 0 }
        assertEquals("连载", text(a.window.decorView, R.id.comic_detail_status_top))
        assertEquals("少年踏上星河之旅。", text(a.window.decorView, R.id.comic_detail_description))
        assertEquals(listOf("第1话 出发", "第2话 星门"), rows(a, R.id.chapter_list_recycler_view).map { text(it, R.id.chapter_name) })
        assertEquals("画风很好看", text(rows(a, R.id.comments_content)[0], R.id.comment_content))
        assertEquals("第1话 出发", text(a.window.decorView, R.id.read_button_chapter))
        // The background image gets a color filter once its blurred cover is applied, so the wait
        // ends when one is set.
        waitUntil("blurred background cover") { a.findViewById<ImageView>(R.id.top_background).colorFilter != null }
        assertTrue(a.findViewById<ImageView>(R.id.comic_detail_vertical_cover).drawable is BitmapDrawable)
    }

    @Test
    fun orderSwitchReversesTheChapters() {
        val a = openDetail()
        click(a, R.id.btn_order_switch)
        assertEquals(listOf("第2话 星门", "第1话 出发"), rows(a, R.id.chapter_list_recycler_view).map { text(it, R.id.chapter_name) })
    }

    @Test
    fun readButtonOpensTheFirstChapterThenTheRecordedOne() {
        val a = openDetail()
        click(a, R.id.read_button)
        val first = nextStarted(a)
        assertEquals(ChapterReadActivity::class.java.name, first.component?.className)
        // With no reading record, the read button opens the first chapter, 101, with its name and
        // comic id.
        assertEquals(listOf("101", "第1话 出发", "1"), listOf("chapter_id", "chapter_name", "comic_id").map { first.getStringExtra(it) })

        // The record is saved after the screen has opened, so the second tap shows that the button
        // reads it at tap time and opens chapter 102.
        prefs.saveReadingRecord("1", "102", "第2话 星门", 2, 3)
        click(a, R.id.read_button)
        assertEquals("102", nextStarted(a).getStringExtra("chapter_id"))
    }

    @Test
    fun bookshelfButtonAddsThenRemovesTheFavourite() {
        val (id, token) = login()
        val a = openDetail()
        fun favourites(): List<String> {
            val latch = CountDownLatch(1)
            var ids = emptyList<String>()
            // The favourites are read straight from the backend, page 0, so the check covers what
            // was stored, not just the button text.
            ComicApiService().getUserFavorites(id, token, 0, { c -> ids = c.map { it.id }; latch.countDown() }) { latch.countDown() }
            assertTrue(latch.await(30, TimeUnit.SECONDS))
            return ids
        }
        click(a, R.id.bookshelf_button)
        waitUntil("added") { text(a.window.decorView, R.id.bookshelf_button) == "已在书架" }
        assertEquals(listOf("1"), favourites())
        click(a, R.id.bookshelf_button)
        waitUntil("removed") { text(a.window.decorView, R.id.bookshelf_button) == "加入书架" }
        assertEquals(emptyList<String>(), favourites())
    }

    @Test
    fun giftIsSentWithQuantityAndMessage() {
        val (id, token) = login()
        val a = openDetail()
        click(a, R.id.gift_button)
        val list = ShadowDialog.getLatestDialog()
        // The gift list loads over the network and holds three gifts.
        waitUntil("gifts") { rows(list, R.id.gift_list_recycler_view).size == 3 }
        rows(list, R.id.gift_list_recycler_view)[0].performClick() // 鲜花, 10 coins
        // Idling lets the send dialog opened by the row tap appear before it is fetched as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val send = ShadowDialog.getLatestDialog()
        // One press of the increase button brings the quantity to 2.
        send.findViewById<View>(R.id.quantity_increase_button).performClick()
        send.findViewById<EditText>(R.id.message_edit_text).setText("加油")
        send.findViewById<View>(R.id.send_gift_button).performClick()
        waitUntil("sent") { ShadowToast.getTextOfLatestToast() == "赠送成功" }
        val latch = CountDownLatch(1)
        var user = ""
        ComicApiService().getUserInfo(id, token, { user = it; latch.countDown() }, { latch.countDown() })
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        // The seed user starts with 100 coins, so two gifts of 10 leave 100 − 2 × 10 = 80.
        assertEquals(80, JSONObject(user).getJSONObject("data").getJSONObject("user").getInt("cion"))
    }

    @Test
    fun postedCommentIsListed() {
        login()
        val a = openDetail()
        click(a, R.id.post_comment_button)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // This searches the dialog's views depth first and returns the first EditText it finds.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("第二话好看")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The count goes from the one seed comment to 2, and the new comment is listed first.
        waitUntil("comment listed") { text(a.window.decorView, R.id.comments_title) == "评论 (2)" }
        assertEquals("第二话好看", text(rows(a, R.id.comments_content)[0], R.id.comment_content))
    }

    @Test
    fun catalogueOpensTheReaderAtTheTappedChapter() {
        val a = openDetail()
        click(a, R.id.catalog_text)
        val intent = nextStarted(a)
        val catalog = Robolectric.buildActivity(ComicCatalogActivity::class.java, intent).setup().get()
        waitUntil("catalogue") { rows(catalog, R.id.chapters_recycler_view).size == 2 }
        assertEquals("共 2 章", catalog.findViewById<TextView>(R.id.chapters_title).text.toString())
        // Row 1 is the second chapter, 102, so the reader opens there with comic id 1.
        rows(catalog, R.id.chapters_recycler_view)[1].performClick()
        val reader = shadowOf(catalog).nextStartedActivity
        assertEquals(ChapterReadActivity::class.java.name, reader.component?.className)
        assertEquals(listOf("102", "1"), listOf("chapter_id", "comic_id").map { reader.getStringExtra(it) })
    }

    @Test
    fun loggedOutBookshelfAsksForLogin() {
        val a = openDetail()
        click(a, R.id.bookshelf_button)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        // setUp stored a logged-out state, so the bookshelf button sends the user to MyActivity
        // instead of calling the backend.
        assertEquals(MyActivity::class.java.name, nextStarted(a).component?.className)
    }
}
