/*
 * Drives the circle screens of the app end to end under Robolectric against a local ComicBackend,
 * covering the feed, a post's detail with its replies, paging, bottom navigation and publishing a
 * post with a related comic. Each test gets a fresh backend, and its URL is handed over through
 * the comic.backend.url system property. Tests build activities with Robolectric and reach the
 * next screen by rebuilding the intent the previous one started. Network answers arrive on other
 * threads, so every check waits through waitFor, which sleeps and advances the main looper until
 * the expected rows or state appear. Login and extra comments go through the app's own
 * ComicApiService, so the data comes from the same paths the screens use.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The circle: feed, a post with its replies, publishing a post with a related comic (against stubs/ comicbackend). */
@RunWith(RobolectricTestRunner::class)
class CircleTest {
    private lateinit var backend: ComicBackend

    @Before
    fun startBackend() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // A new backend for every test keeps comments added in one test out of the next. Its URL
        // is published before any activity is built, and stopBackend clears it again.
        backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    @Test
    fun feedShowsPostsAndOpensOneWithItsReplies() {
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        val feed = circle.findViewById<RecyclerView>(R.id.comments_recycler_view)
        waitFor { texts(feed, R.id.comic_name) == listOf("星河少年") && texts(feed, R.id.post_user_title) == listOf("资深读者") }
        assertEquals(listOf("星河少年第二话太燃了！"), texts(feed, R.id.post_content))
        // The seed post has one reply, and the detail screen below shows that reply's text.
        assertEquals(listOf("1"), texts(feed, R.id.post_replies))

        val detail = open(circle, feed, 0, CirclePostDetailActivity::class.java)
        waitFor { texts(detail.findViewById(R.id.comments_recycler_view), R.id.comment_content) == listOf("同感，期待下一话。") }
        assertEquals("星河少年第二话太燃了！", detail.findViewById<TextView>(R.id.post_content).text.toString())
    }

    @Test
    fun aPostsLaterRepliesShowAfterScrollingToTheEnd() {
        logIn()
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        val feed = circle.findViewById<RecyclerView>(R.id.comments_recycler_view)
        waitFor { texts(feed, R.id.post_content) == listOf("星河少年第二话太燃了！") }
        // The replies are added after the feed has loaded, so the feed still holds the single seed
        // post, and the detail screen fetches all the replies when it opens.
        addAppComments(21, topicId = "1")

        val replies = open(circle, feed, 0, CirclePostDetailActivity::class.java).findViewById<RecyclerView>(R.id.comments_recycler_view)
        // The first page shows 20 replies. The end scroll fetches the rest: 21 added plus the seed
        // reply make 22, newest first. So the list runs from 第21条 down to 第1条, and the seed reply
        // comes last.
        waitFor { texts(replies, R.id.comment_content).size == 20 }
        scrollToEnd(replies)
        waitFor { texts(replies, R.id.comment_content).size == 22 }
        assertEquals((21 downTo 1).map { "第${it}条" } + "同感，期待下一话。", texts(replies, R.id.comment_content))
    }

    @Test
    fun feedPagesPastAPageOfOnlyReplies() {
        logIn()
        // The 30 replies are added before the 10 posts, so the newest page is all posts and the
        // replies lie between them and the seed post. The feed lists posts only, so 11 rows means
        // the 10 added posts plus the seed post.
        addAppComments(30, topicId = "1")
        addAppComments(10)
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        val feed = circle.findViewById<RecyclerView>(R.id.comments_recycler_view)
        waitFor { texts(feed, R.id.post_content).size == 10 }
        // page 2 holds only replies: each scroll to the end asks for one more page
        waitFor { scrollToEnd(feed); texts(feed, R.id.post_content).size == 11 }
        assertEquals((10 downTo 1).map { "第${it}条" } + "星河少年第二话太燃了！", texts(feed, R.id.post_content))
    }

    @Test
    fun bottomNavigationLeavesTheCircle() {
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        circle.findViewById<View>(R.id.nav_item_bookshelf).performClick()
        // Leaving through the bottom navigation both starts the bookshelf and finishes the circle,
        // so the back stack never gains a second circle.
        assertEquals(BookshelfActivity::class.java.name, shadowOf(circle).nextStartedActivity.component!!.className)
        assertTrue(circle.isFinishing)
    }

    @Test
    @Config(shadows = [CutoutInsets::class])
    fun bottomNavigationClearsTheNavigationBarOnANotchedPhone() {
        assertEquals(48, bottomNavigationMargin(Robolectric.buildActivity(CircleActivity::class.java).setup().get()))
    }

    @Test
    @Config(shadows = [CutoutInsets::class], qualifiers = "w800dp-h360dp-land")
    fun aTallNotchedPhoneInLandscapeIsTakenForANotchedOne() {
        assertEquals(48, bottomNavigationMargin(Robolectric.buildActivity(CircleActivity::class.java).setup().get()))
    }

    @Test
    fun publishedPostWithComicShowsInFeedAndTakesAReply() {
        logIn()
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        circle.findViewById<View>(R.id.btn_publish).performClick()
        // The publish screen is built from the very intent the circle's button started, so any
        // extras the circle passes reach it.
        val publish = Robolectric.buildActivity(PublishPostActivity::class.java, shadowOf(circle).nextStartedActivity).setup().get()

        publish.findViewById<View>(R.id.btn_add_related).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_search_comic).setText("首尔")
        dialog.findViewById<View>(R.id.btn_search).performClick()
        val results = dialog.findViewById<RecyclerView>(R.id.rv_comic_list)
        // Search results come back over the network, so row 0 is tapped only once the list has
        // laid it out.
        waitFor { results.findViewHolderForAdapterPosition(0) != null }
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking a result closes the dialog and fills the related-comic title on the publish
        // screen.
        assertFalse(dialog.isShowing)
        assertEquals("首尔夜行", publish.findViewById<TextView>(R.id.tv_related_title).text.toString())

        publish.findViewById<EditText>(R.id.et_content).setText("夜行第一话看完了")
        publish.findViewById<View>(R.id.btn_confirm_publish).performClick()
        // The publish screen finishes only after a successful publish, so waiting on isFinishing
        // waits for the backend's answer.
        waitFor { publish.isFinishing }
        assertEquals("评论添加成功", ShadowToast.getTextOfLatestToast())

        // A new circle activity fetches the feed afresh, with the new post at the top.
        val again = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        val feed = again.findViewById<RecyclerView>(R.id.comments_recycler_view)
        waitFor { texts(feed, R.id.comic_name).firstOrNull() == "首尔夜行" }
        assertEquals("夜行第一话看完了", texts(feed, R.id.post_content).first())

        val detail = open(again, feed, 0, CirclePostDetailActivity::class.java)
        // The new post has no replies yet, so the empty-replies text shows before the first reply
        // is sent.
        waitFor { detail.findViewById<View>(R.id.empty_comments_text).visibility == View.VISIBLE }
        detail.findViewById<EditText>(R.id.comment_input).setText("我也在追")
        detail.findViewById<View>(R.id.send_comment_button).performClick()
        waitFor { texts(detail.findViewById(R.id.comments_recycler_view), R.id.comment_content) == listOf("我也在追") }
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun publishRefusesAnEmptyPostAndOneOver500Characters() {
        logIn()
        val publish = Robolectric.buildActivity(PublishPostActivity::class.java).setup().get()
        val content = publish.findViewById<EditText>(R.id.et_content)
        content.setText("   ")
        // Content made only of spaces counts as empty.
        publish.findViewById<View>(R.id.btn_confirm_publish).performClick()
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        // 501 characters is one more than the 500 allowed, and neither refusal finishes the
        // screen.
        content.setText("字".repeat(501))
        publish.findViewById<View>(R.id.btn_confirm_publish).performClick()
        assertEquals("评论内容不能超过500字", ShadowToast.getTextOfLatestToast())
        assertFalse(publish.isFinishing)
    }

    /** Logs in as the seed's reader through the app's service and stores the login as the app does. */
    private fun logIn() {
        var body: String? = null
        // The body stays null until the success callback runs, so waitFor below loops on that.
        ComicApiService().userLogin("reader", "reader123", { body = it }, { throw it })
        waitFor { body != null }
        val json = JSONObject(body!!)
        // The user id comes from the first entry of the list array and the token from data, as the
        // login answer nests them.
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveLoginStatus(
            true, userId = json.getJSONArray("list").getJSONObject(0).getString("id"),
            token = json.getJSONObject("data").getString("token")
        )
    }

    /** Adds [count] circle comments as the logged-in reader through the app's service, one after another: replies to [topicId], or posts. */
    private fun addAppComments(count: Int, topicId: String = "") {
        val prefs = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())
        // Each comment's text is its 1-based number, so with count 3 the texts are 第1条, 第2条 and
        // 第3条. The newest comment, shown first in newest-first lists, carries the highest number.
        repeat(count) { i ->
            var done = false
            ComicApiService().addAppComment(content = "第${i + 1}条", userId = prefs.getUserId(), userToken = prefs.getToken(),
                topicId = topicId, onSuccess = { done = true }, onError = { throw it })
            // Waiting for each comment before adding the next keeps their order fixed on the
            // backend.
            waitFor { done }
        }
    }
}

/** Taps row [position] of [list] and starts the activity that the tap asked for. */
private fun <T : Activity> open(from: Activity, list: RecyclerView, position: Int, type: Class<T>): T {
    // Unlike texts, this needs the row laid out by the list itself, because the click must reach
    // the list's own holder and its listener.
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    val intent: Intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The text of view [id] in every row of [list], each row bound afresh by its adapter. */
@Suppress("UNCHECKED_CAST")
private fun texts(list: RecyclerView, id: Int): List<String> {
    // The adapter is cast to the general holder type so that any concrete adapter can create and
    // bind holders here.
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return (0 until adapter.itemCount).map { i ->
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        holder.itemView.findViewById<TextView>(id).text.toString()
    }
}

/** Drags [list] back to its top and down to its last row, as a user looking for more rows does. */
private fun scrollToEnd(list: RecyclerView) {
    // Moving up first means the downward move always scrolls, even when the list already sits at
    // its end, so scroll listeners see fresh movement each call.
    list.scrollBy(0, -1_000_000)
    list.scrollBy(0, 1_000_000)
}

/** The bottom margin of [screen]'s bottom navigation once its window has been laid out. */
fun bottomNavigationMargin(screen: Activity): Int {
    // Advancing the main looper by a second lets posted layout and inset work run before the
    // margin is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return (screen.findViewById<View>(R.id.bottom_navigation).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
}

/** Runs the main looper until [done] holds (network callbacks arrive on OkHttp threads). */
private fun waitFor(done: () -> Boolean) {
    // The 30-second limit fails the test with "timed out" instead of hanging it. The condition is
    // checked before the first sleep, so a state that already holds costs no wait.
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // The real sleep gives network threads time to post their callbacks, and idleFor then runs
        // them on the main looper with the clock moved 20 ms.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
