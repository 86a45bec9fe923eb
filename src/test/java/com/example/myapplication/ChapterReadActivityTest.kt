/*
 * Tests ChapterReadActivity against a ComicBackend on a free port, with shared preferences cleared
 * before and after each test. open() launches the reader on a chapter and waits until every page
 * row visible on screen has finished its image load, so paging and counters are stable. call()
 * turns the service's callback API into a blocking call so tests can prepare or check server
 * state. Helpers click, tap and read text on the activity; dialogs are reached through
 * ShadowDialog, and time is advanced with idle() alongside real sleeps for network threads.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterImageAdapter
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import com.hzsv.openads.SVAdsSdk
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The reader against the backend replacement: comic 1 has chapters 101, 102 (3 pages each), comic 2 has 201, 202 (2 pages each). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h150dp")
class ChapterReadActivityTest {
    private lateinit var backend: ComicBackend
    /**
     * A getter, so each use fetches the singleton for the current application.
     */
    private val prefs get() = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        // Picasso gets its context from this provider, and the reader loads every page through
        // Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        prefs.clearAll()
        // Clearing toasts means a later toast assertion cannot see one left by an earlier test.
        ToastManager.clearToast()
    }

    @After
    fun tearDown() {
        // The ad SDK's test fill is global, so a test that turned it on must not affect the next
        // one.
        SVAdsSdk.setTestFill(false)
        prefs.clearAll() // the preferences singleton outlives the test
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            idle(10)
            // Both the looper clock and wall time move 10 ms per round, so posted delays and
            // background requests both progress.
            Thread.sleep(10)
        }
    }

    private fun <T> call(request: (ok: (T) -> Unit, err: (Exception) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        // Either callback stores its outcome and opens the latch, so success and failure end the
        // wait the same way.
        request({ result = Result.success(it); latch.countDown() }, { result = Result.failure(it); latch.countDown() })
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        // getOrThrow rethrows the error passed to the error callback, failing the test with it.
        return result!!.getOrThrow()
    }

    /** Logs in as the seed's non-VIP reader, as the login screen would store it. */
    private fun login(): Pair<String, String> {
        val body = JSONObject(call<String> { ok, err -> ComicApiService().userLogin("reader", "reader123", ok, err) })
        val id = body.getJSONArray("list").getJSONObject(0).getString("id")
        val token = body.getJSONObject("data").getString("token")
        // vip "0" stores a non-VIP session, matching the seed reader.
        prefs.saveLoginStatus(true, userId = id, token = token, vip = "0")
        return id to token
    }

    private fun open(chapterId: String, comicId: String, name: String = ""): ActivityController<ChapterReadActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChapterReadActivity::class.java)
            .putExtra(ChapterReadActivity.EXTRA_CHAPTER_ID, chapterId)
            .putExtra(ChapterReadActivity.EXTRA_CHAPTER_NAME, name)
            .putExtra(ChapterReadActivity.EXTRA_COMIC_ID, comicId)
        // setup() takes the activity through create, start and resume, with the given extras.
        val controller = Robolectric.buildActivity(ChapterReadActivity::class.java, intent).setup()
        val rv = controller.get().findViewById<RecyclerView>(R.id.chapter_recycler_view)
        // every bound page has had its Picasso answer (the adapter then sets WRAP_CONTENT)
        waitUntil("pages") {
            (rv.adapter?.itemCount ?: 0) > 0 && rv.childCount > 0 &&
                (0 until rv.childCount).all { rv.getChildAt(it).layoutParams.height == -2 }
        }
        return controller
    }

    /**
     * Peels ContextWrappers off until an Activity or a plain Context remains. This lets dialogs be
     * matched to the activity that showed them.
     */
    private tailrec fun Context.activity(): Context = if (this is ContextWrapper && this !is Activity) baseContext.activity() else this
    private fun ChapterReadActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ChapterReadActivity.pages() = findViewById<RecyclerView>(R.id.chapter_recycler_view).adapter?.itemCount ?: 0
    private fun ChapterReadActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun ChapterReadActivity.tap(part: Float) {
        val rv = findViewById<RecyclerView>(R.id.chapter_recycler_view)
        // The touch height is a fraction of the screen height. For example, part 0.9 falls in the
        // bottom third and 0.5 in the middle.
        val y = resources.displayMetrics.heightPixels * part
        // A down event at 0 ms and an up event at 10 ms at the same point make a single short tap
        // at x = 100.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f, y, 0))
        // One second of looper time lets the page scroll or toolbar change started by the tap
        // finish.
        idle(1000)
    }

    @Test
    fun showsTheChapterPagesWithAPageCounter() {
        val a = open("202", "2", "最终话").get()
        assertEquals("最终话", a.text(R.id.chapter_title))
        // The chapter's progress indicator must be gone once the pages have loaded.
        assertEquals(View.GONE, a.findViewById<View>(R.id.chapter_progress).visibility)
        assertEquals(2, a.pages())
        // The counter reads current/total, and a fresh open starts at page 1 of 2.
        assertEquals("1/2", a.text(R.id.page_number_text))
    }

    @Test
    fun unknownChapterShowsTheError() {
        val a = Robolectric.buildActivity(
            ChapterReadActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChapterReadActivity::class.java).putExtra("chapter_id", "999").putExtra("comic_id", "2")
        ).setup().get()
        waitUntil("error") { a.findViewById<View>(R.id.chapter_error).visibility == View.VISIBLE }
        assertTrue(a.text(R.id.chapter_error).endsWith("章节不存在"))
    }

    @Test
    fun buttonsAndTapZonesPageAndTheLastChapterAppendsNothing() {
        val a = open("202", "2").get()
        a.click(R.id.btn_next); idle(1000)
        assertEquals("2/2", a.text(R.id.page_number_text))
        a.click(R.id.btn_previous); idle(1000)
        assertEquals("1/2", a.text(R.id.page_number_text))
        a.tap(0.9f) // bottom third
        assertEquals("2/2", a.text(R.id.page_number_text))
        a.tap(0.1f) // top third
        assertEquals("1/2", a.text(R.id.page_number_text))
        // The page count stays 2 because 202 is comic 2's last chapter, so nothing is appended at
        // the end.
        assertEquals(2, a.pages())
    }

    @Test
    fun nextChapterIsAppendedNearTheEndAndCounted() {
        val a = open("101", "1", "第1话 出发").get()
        val rv = a.findViewById<RecyclerView>(R.id.chapter_recycler_view)
        // Each round nudges the list by one pixel so the reader notices it is near the end. It
        // stops once 101's 3 pages and 102's 3 make 6.
        waitUntil("next chapter") { rv.scrollBy(0, 1); a.pages() == 6 }
        assertEquals("第2话 星门", a.text(R.id.chapter_title))
        // The title follows the appended chapter, and the counter total now covers both chapters.
        assertTrue(a.text(R.id.page_number_text).endsWith("/6"))
    }

    @Test
    fun aNextChapterThatFailsIsAskedForAgainAndTheTitleWaitsForIt() {
        val a = open("102", "1", "第2话 星门").get()
        a.click(R.id.chapter_catalog_button)
        val catalog = a.findViewById<RecyclerView>(R.id.catalog_recycler_view)
        waitUntil("catalogue") { catalog.adapter?.itemCount == 2 && catalog.childCount > 0 }
        catalog.getChildAt(0).performClick() // 第1话's pages are asked for here; the requests after it fail
        // Redirecting under /gone after the catalogue click lets 101's own request through, while
        // every later request fails.
        System.setProperty("comic.backend.url", backend.url() + "/gone")
        val rv = a.findViewById<RecyclerView>(R.id.chapter_recycler_view)
        waitUntil("chapter 101") { a.pages() == 3 && rv.childCount > 0 }
        // These scrolls would normally trigger the append of 102, which fails now.
        repeat(20) { rv.scrollBy(0, 1); idle(50); Thread.sleep(50) }
        assertEquals("第1话 出发", a.text(R.id.chapter_title))
        // A failed append must leave both the title and the page list unchanged.
        assertEquals(3, a.pages())
        System.setProperty("comic.backend.url", backend.url())
        // Once the real address is back, the same scrolling must fetch 102 again.
        waitUntil("chapter 102 once the server answers") { rv.scrollBy(0, 1); a.pages() == 6 }
        assertEquals("第2话 星门", a.text(R.id.chapter_title))
    }

    @Test
    fun recordOfAnAppendedChapterCountsItsOwnPages() {
        val c = open("101", "1", "第1话 出发")
        val rv = c.get().findViewById<RecyclerView>(R.id.chapter_recycler_view)
        waitUntil("next chapter") { rv.scrollBy(0, 1); c.get().pages() == 6 }
        // Positions 0 to 2 hold 101's pages and 3 to 5 hold 102's, so position 4 is page 2 of 102.
        rv.scrollToPosition(4); idle(1000) // 第2话's second page
        c.pause().stop().destroy()
        val record = JSONObject(prefs.getReadingRecord("1", "102")!!)
        // The record is keyed by chapter 102 and counts that chapter alone: page 2 of 3, not 5 of
        // 6.
        assertEquals(2, record.getInt("currentPage"))
        assertEquals(3, record.getInt("totalPages"))
    }

    @Test
    fun aReboundPageIsNotReplacedByTheRetryOfTheFailedOne() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(host).also { host.setContentView(it) }
        // Page 1 points at a path the backend does not serve, so it fails; page 2 is a real image.
        val adapter = ChapterImageAdapter(listOf(backend.url() + "/gone/1.png", backend.url() + "/img/2.png"))
        val holder = adapter.onCreateViewHolder(parent, 0).also { parent.addView(it.itemView) }
        adapter.onBindViewHolder(holder, 0)
        // Loading is over for page 1 (here a failure) once the height turns to WRAP_CONTENT.
        waitUntil("page 1 fails") { holder.imageView.layoutParams.height == -2 }
        adapter.onBindViewHolder(holder, 1) // the holder is reused before page 1's retry is due
        waitUntil("page 2") { holder.imageView.layoutParams.height == -2 }
        // About 3 s of looper time plus real sleeps, enough for any retry of page 1 to run and
        // land.
        repeat(30) { idle(100); Thread.sleep(50) }
        assertEquals(200, (holder.imageView.drawable as BitmapDrawable).bitmap.width) // the backend's 200 x 300 page
    }

    @Test
    fun catalogueListsTheChaptersAndSwitchesChapter() {
        val a = open("102", "1", "第2话 星门").get()
        a.click(R.id.chapter_catalog_button)
        val catalog = a.findViewById<RecyclerView>(R.id.catalog_recycler_view)
        waitUntil("catalogue") { catalog.adapter?.itemCount == 2 && catalog.childCount > 0 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.catalog_side_panel).visibility)
        assertEquals("第1话 出发", catalog.getChildAt(0).findViewById<TextView>(R.id.chapter_name).text.toString())
        catalog.getChildAt(0).performClick()
        // The title changes as soon as the row is clicked, before the pages have arrived.
        assertEquals("第1话 出发", a.text(R.id.chapter_title))
        waitUntil("chapter 101") { a.pages() >= 3 }
        idle(400)
        // The side panel is expected to close within 400 ms of looper time after the switch.
        assertEquals(View.GONE, a.findViewById<View>(R.id.catalog_side_panel).visibility)
        // the chapter after the chosen one follows it, without a scroll
        waitUntil("chapter 102 after 101") { a.pages() == 6 }
        assertEquals("第2话 星门", a.text(R.id.chapter_title))
    }

    @Test
    fun settingsSetBrightnessVolumeKeysAndReadingMode() {
        val a = open("202", "2").get()
        // Returns false while volume-key paging is off, so the key is left to the system.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        a.click(R.id.btn_settings)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<SeekBar>(R.id.brightness_seekbar)!!.progress = 80
        // Progress 80 on the seekbar gives 80 x 255 / 100 = 204, and the window brightness is
        // 204/255.
        assertEquals(204 / 255f, a.window.attributes.screenBrightness, 0.001f)
        dialog.findViewById<Switch>(R.id.volume_key_page_switch)!!.isChecked = true
        // The setting is stored as the string "true".
        assertEquals("true", prefs.getString("is_volume_key_page_enabled", ""))
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        idle(1000)
        assertEquals("2/2", a.text(R.id.page_number_text))
        // Switching the reading mode replaces the layout manager's orientation and saves
        // "horizontal".
        dialog.findViewById<RadioButton>(R.id.horizontal_reading_radio)!!.isChecked = true
        val lm = a.findViewById<RecyclerView>(R.id.chapter_recycler_view).layoutManager as LinearLayoutManager
        assertEquals(LinearLayoutManager.HORIZONTAL, lm.orientation)
        assertEquals("horizontal", prefs.getString("reading_mode", ""))
        idle(1000)
        assertEquals("2/2", a.text(R.id.page_number_text)) // the page is kept across the switch
    }

    @Test
    fun savedVolumeKeySettingPagesInTheNextReader() {
        // Only the switch is flipped here; the first reader is left open while the second one
        // starts.
        open("202", "2").get().click(R.id.btn_settings)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Switch>(R.id.volume_key_page_switch)!!.isChecked = true
        val a = open("202", "2").get()
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        idle(1000)
        assertEquals("2/2", a.text(R.id.page_number_text))
    }

    @Test
    fun nightModeSwitchesColoursAndIsKept() {
        val a = open("202", "2").get()
        assertEquals("夜间", a.text(R.id.night_mode_text))
        a.click(R.id.btn_night_mode)
        assertEquals("日间", a.text(R.id.night_mode_text))
        // Night mode paints the root layout black, and the toggle label changes to the other mode.
        assertEquals(android.graphics.Color.BLACK, (a.findViewById<View>(R.id.constraint_layout).background as ColorDrawable).color)
        // A new reader starts in night mode, which shows the setting was persisted.
        assertEquals("日间", open("202", "2").get().text(R.id.night_mode_text))
    }

    @Test
    fun autoReadScrollsUntilTurnedOff() {
        val a = open("202", "2").get()
        val rv = a.findViewById<RecyclerView>(R.id.chapter_recycler_view)
        a.click(R.id.btn_auto_read)
        assertEquals("关闭自动阅读", a.text(R.id.btn_auto_read))
        idle(1000)
        val scrolled = rv.computeVerticalScrollOffset()
        // After one second of looper time, auto-read must have moved the list.
        assertTrue(scrolled > 0)
        a.click(R.id.btn_auto_read)
        assertEquals("开启自动阅读", a.text(R.id.btn_auto_read))
        idle(1000)
        // A few pixels of drift are tolerated after auto-read is turned off, for a scroll step
        // already in progress.
        assertTrue(Math.abs(scrolled - rv.computeVerticalScrollOffset()) <= 4)
    }

    @Test
    fun toolbarsHideAfterThreeSecondsAndAMiddleTapShowsThem() {
        val a = open("202", "2").get()
        // 3.5 s is past the 3 s hide delay.
        idle(3500)
        assertEquals(View.GONE, a.findViewById<View>(R.id.top_toolbar).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottom_toolbar).visibility)
        a.tap(0.5f) // middle third
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.top_toolbar).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottom_toolbar).visibility)
    }

    private fun sendComment(a: ChapterReadActivity, text: String) {
        ToastManager.clearToast()
        // A touch down is what opens the comment dialog, not a click.
        a.findViewById<View>(R.id.comment_input).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.comment_edit_text).setText(text)
        dialog.findViewById<Button>(R.id.send_button).performClick()
        // The dialog must close on send, whether or not the user is logged in.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun commentIsSentWhenLoggedIn() {
        login()
        val a = open("202", "2").get()
        sendComment(a, "这章好看")
        // Polls the server's comments for comic "2" until the sent text appears, because the post
        // is asynchronous.
        waitUntil("comment on the server") {
            call<CommentsResponse> { ok, err -> ComicApiService().getComments("2", onSuccess = ok, onError = err) }
                .list.comments.any { it.content == "这章好看" }
        }
    }

    @Test
    fun loggedOutCommentAsksForLoginAndOpensMyActivity() {
        val a = open("202", "2").get()
        sendComment(a, "这章好看")
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals(MyActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun readingRecordIsSavedAndUploadedWhenLoggedIn() {
        val (id, token) = login()
        val c = open("202", "2")
        c.get().click(R.id.btn_next); idle(1000)
        // Tearing the activity down is what saves the record locally and starts the upload.
        c.pause().stop().destroy()
        assertEquals(2, JSONObject(prefs.getReadingRecord("2", "202")!!).getInt("currentPage"))
        waitUntil("server record") {
            // Matches the server history entry for chapter 202 at page 2.
            call<com.example.myapplication.model.ReadingHistoryResponse> { ok, err ->
                ComicApiService().getReadingHistory(id, token, onSuccess = ok, onError = err)
            }.list.readHistory.any { it.chapterId == "202" && it.getLastReadPageNumber() == 2 }
        }
    }

    @Test
    fun resumesFromTheLocalRecord() {
        // Arguments are comic, chapter, chapter name, current page 2, total pages 3.
        prefs.saveReadingRecord("1", "101", "第1话 出发", 2, 3)
        val a = open("101", "1").get()
        // Only the current page is checked, because the total may change if the next chapter is
        // appended.
        waitUntil("resume") { a.text(R.id.page_number_text).startsWith("2/") }
    }

    @Test
    fun resumesFromTheServerHistoryWhenThereIsNoLocalRecord() {
        val (id, token) = login()
        // Creates server history only, with no local record, so the reader must resume from the
        // server.
        call<Unit> { ok, err -> ComicApiService().addReadRecord(id, token, "1", "102", currentPage = 2, totalPages = 3, onSuccess = { ok(Unit) }, onError = err) }
        val a = open("102", "1").get()
        waitUntil("resume") { a.text(R.id.page_number_text) == "2/3" }
    }

    @Test
    fun bannerShowsWhenAnAdFills() {
        SVAdsSdk.setTestFill(true)
        val a = open("202", "2").get()
        val banner = a.findViewById<android.widget.FrameLayout>(R.id.banner_ad_container)
        // With test fill on, the banner container gets exactly one ad view.
        assertEquals(1, banner.childCount)
    }

    @Test
    fun withoutAdsReadingGoesOn() {
        val a = open("202", "2").get()
        // The rewarded-ad config is stored in preferences once fetched, and the dialog delay is
        // measured only after that.
        waitUntil("ad config") { prefs.getString("pref_key_rewarded_ad_config", "").isNotEmpty() }
        idle(6000) // rewarded_ad_delay is 5 s in the seed: the unlock dialog then has a close button
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Back press dismisses the unlock dialog, while the activity stays and its pages remain.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals(2, a.pages())
        assertEquals(0, a.findViewById<android.widget.FrameLayout>(R.id.banner_ad_container).childCount)
    }

    @Test
    fun leavingBeforeTheAdDelayShowsNoUnlockDialog() {
        val c = Robolectric.buildActivity(
            ChapterReadActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChapterReadActivity::class.java).putExtra("chapter_id", "202").putExtra("comic_id", "2")
        ).setup()
        // Counts only dialogs owned by this activity, so dialogs left by other tests do not count.
        val shown = { ShadowDialog.getShownDialogs().count { it.context.activity() === c.get() } }
        val shownBefore = shown() // in a full run setup() may already pass the delay; a dialog shown then is right
        c.pause().stop().destroy() // the ad config may come before or after this
        // Real sleeps let a late config response arrive after the activity is destroyed.
        repeat(20) { idle(100); Thread.sleep(100) }
        idle(6000) // rewarded_ad_delay is 5 s in the seed
        // Destroying the activity must prevent any unlock dialog that was not already shown.
        assertEquals(shownBefore, shown())
    }

    @Test
    fun rewardsThatTheConfigAsksForGiveTheDayPass() {
        SVAdsSdk.setTestFill(true)
        val a = open("202", "2").get()
        waitUntil("ad config") { prefs.getString("pref_key_rewarded_ad_config", "").isNotEmpty() }
        idle(6000)
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Three views are needed. For left = 3, 2 and 1, the stored view count becomes "1", "2"
        // and "3" (4 - left).
        for (left in 3 downTo 1) {
            // The day pass must not be granted before the last view.
            assertEquals("", prefs.getString("pref_key_ad_free_date", ""))
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("还需观看${left}个广告即可获得全天免广告", dialog.findViewById<TextView>(R.id.dialog_description).text.toString())
            dialog.findViewById<Button>(R.id.btn_all_day_ad_free).performClick()
            idle(100)
            // Views are counted under a key holding today's date.
            assertEquals("${4 - left}", prefs.getString("pref_key_rewarded_ad_views_$today", ""))
        }
        // After the third view, today's date is stored as the ad-free date.
        assertEquals(today, prefs.getString("pref_key_ad_free_date", ""))
        assertFalse(a.isFinishing)
    }
}
