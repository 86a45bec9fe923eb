/*
 * Drives the author screens end to end against a ComicBackend started on a free port, with the app
 * pointed at it through the comic.backend.url system property. Each test logs in through the real
 * ComicApiService, stores the session the way the app expects, and moves from screen to screen by
 * catching each started Intent and building the next activity from it. Gallery picks are answered
 * with content Uris from TestImages, which serves PNGs written to a temporary folder. The last
 * test reads the backend's JSON directly to confirm what was uploaded.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.os.ParcelFileDescriptor
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import comicbackend.ComicBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The author side (PublishComicActivity and the screens it opens) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AuthorSideTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var backend: ComicBackend

    @Before
    fun startBackend() {
        // Port 0 lets the backend take any free port; url() then reports the real one.
        backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Must be registered before a pick is answered, so the Uris built by image() resolve when
        // the activity opens them.
        Robolectric.setupContentProvider(TestImages::class.java, "author.test.images")
    }

    @After
    fun stopBackend() {
        // Stopping the backend and clearing the property keeps one test's server from being
        // reached by the next.
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) { // about 10 s (Robolectric's clock stands still, so count the sleeps)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun login(name: String, password: String) {
        var body: String? = null
        // The error callback rethrows, so a failed login surfaces as that exception rather than as
        // a timeout in waitFor.
        ComicApiService().userLogin(name, password, { body = it }, { throw it })
        waitFor("login") { body != null }
        // The session is read from the login response: the user id comes from list[0].id and the
        // token from data.token.
        val json = JSONObject(body!!)
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveLoginStatus(true,
            userId = json.getJSONArray("list").getJSONObject(0).getString("id"), token = json.getJSONObject("data").getString("token"))
    }

    /** A PNG of the given width in the test's temp dir, handed back as the gallery would: a content Uri. */
    private fun image(name: String, width: Int): Uri = Uri.parse("content://author.test.images" +
        File(tmp.root, name).also { ImageIO.write(BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.absolutePath)

    /**
     * Queries the backend over plain OkHttp rather than through the app, so assertions see the
     * server's stored state; the query string is appended after action=, for example
     * "chapter_images&cid=7".
     */
    private fun get(query: String) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder()
        .url(backend.url() + "/app_management_api.php?action=" + query).build()).execute().use { JSONObject(it.body!!.string()) }

    private inline fun <reified T : AppCompatActivity> next(from: Activity): T {
        // nextStartedActivity pops the recorded Intent. Each call therefore consumes one launch,
        // and the class-name check fails if the click started nothing or started another screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        // Building from the captured Intent carries its extras over, which
        // ChapterManagementActivity relies on later for comicId.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Clicks the view, then answers the gallery pick it starts with [result]. */
    private fun pick(activity: Activity, viewId: Int, result: Intent) {
        activity.findViewById<View>(viewId).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // Only a gallery pick is accepted; anything else fails before a result is delivered.
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    private fun chooseFirst(activity: Activity, viewId: Int) {
        activity.findViewById<View>(viewId).performClick()
        // The list dialog may appear only after an asynchronous load, so the test polls for it
        // instead of expecting it right after the click.
        waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, 0, 0)
    }

    private fun firstRow(list: RecyclerView): View {
        // A detached RecyclerView has no children until it is measured and laid out; the 1000 x
        // 2000 bounds give room for at least the first row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.getChildAt(0)
    }

    private fun myWorks(): PublishComicActivity {
        val activity = Robolectric.buildActivity(PublishComicActivity::class.java).setup().get()
        // && binds tighter than ||, so this waits for either the empty-state view, or a visible
        // list that already holds at least one item.
        waitFor("my works") { activity.findViewById<View>(R.id.ll_no_works).visibility == View.VISIBLE ||
            activity.findViewById<View>(R.id.rv_my_works).visibility == View.VISIBLE &&
            activity.findViewById<RecyclerView>(R.id.rv_my_works).adapter!!.itemCount > 0 }
        return activity
    }

    @Test
    fun noWorksShowsTheEmptyState() {
        login("reader", "reader123")
        val activity = myWorks()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_no_works).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_my_works).visibility)
    }

    @Test
    fun newComicWithCoverAndTwoImageChapterShowsInMyWorksAndChapterManagement() {
        login("reader", "reader123")
        val start = myWorks()
        start.findViewById<View>(R.id.ll_publish_button).performClick()
        val publish = next<PublishNewComicActivity>(start)
        publish.findViewById<EditText>(R.id.et_comic_name).setText("新作")
        publish.findViewById<EditText>(R.id.et_comic_description).setText("简介")
        chooseFirst(publish, R.id.ll_category_selection)
        chooseFirst(publish, R.id.ll_tag_selection)
        // The cover is 6 pixels wide, unlike the pages (3 and 5), so no page can be mistaken for
        // it.
        pick(publish, R.id.iv_cover_image, Intent().setData(image("cover.png", 6)))
        publish.findViewById<View>(R.id.btn_publish).performClick()
        waitFor("published") { publish.isFinishing }

        val works = myWorks()
        val row = firstRow(works.findViewById(R.id.rv_my_works))
        assertEquals("新作", row.findViewById<android.widget.TextView>(R.id.tv_work_name).text.toString())

        row.findViewById<View>(R.id.ll_edit_work).performClick()
        val chapter = next<AddChapterActivity>(works)
        chapter.findViewById<EditText>(R.id.et_chapter_name).setText("第1话")
        pick(chapter, R.id.ll_image_selection, Intent().apply {
            // Two Uris in one ClipData stand for a multi-select pick. Their widths of 3 and 5 are
            // what the final assertion reads back to tell the two pages apart.
            clipData = ClipData.newRawUri("", image("p1.png", 3)).apply { addItem(ClipData.Item(image("p2.png", 5))) }
        })
        assertEquals(2, chapter.findViewById<android.widget.LinearLayout>(R.id.ll_image_previews).childCount)
        // Clearing first ensures the toast checked afterwards comes from this submit.
        ToastManager.clearToast()
        chapter.findViewById<View>(R.id.btn_submit).performClick()
        waitFor("chapter and images uploaded") { chapter.isFinishing }
        assertEquals("章节和图片添加成功", ShadowToast.getTextOfLatestToast())

        // The same row's ll_delete_work view is expected to open ChapterManagementActivity, and
        // next() asserts that.
        row.findViewById<View>(R.id.ll_delete_work).performClick()
        val manage = next<ChapterManagementActivity>(works)
        val chapters = manage.findViewById<RecyclerView>(R.id.chapter_list_recycler_view)
        waitFor("chapter list") { (chapters.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, chapters.adapter!!.itemCount)
        assertEquals("第1话", firstRow(chapters).findViewById<android.widget.TextView>(R.id.chapter_name).text.toString())

        // the cover and both pages reached the server, each page with its own picture
        val comicId = manage.intent.getStringExtra("comicId")
        // A pic path under /uploads/ shows the cover was stored by the upload, not left as a seed
        // value.
        assertTrue(get("comic_intro&id=$comicId").getJSONObject("list").getString("pic").contains("/uploads/"))
        val cid = get("comic_chapters&id=$comicId").getJSONArray("list").getJSONObject(0).getString("id")
        val pages = get("chapter_images&cid=$cid").getJSONArray("list")
        // A set is compared because page order is not asserted; {"3","5"} holds only if each page
        // kept its own image.
        assertEquals(setOf("3", "5"), (0 until pages.length()).map { pages.getJSONObject(it).getString("width") }.toSet())
    }

    @Test
    fun emptyComicNameIsRejected() {
        // No login or backend data is involved: an empty name is expected to stop the publish
        // locally with a toast, and the screen stays open.
        val publish = Robolectric.buildActivity(PublishNewComicActivity::class.java).setup().get()
        ToastManager.clearToast()
        publish.findViewById<View>(R.id.btn_publish).performClick()
        assertEquals("请输入漫画名称", ShadowToast.getTextOfLatestToast())
        assertTrue(!publish.isFinishing)
    }
}

/** The test's gallery: serves files by path; no type, so image views do not decode them (Robolectric cannot). */
class TestImages : ContentProvider() {
    /**
     * Nothing needs setting up, because every file is opened on demand from its path.
     */
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    /**
     * The remaining ContentProvider operations are not needed by the tests and return null or 0.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
