/*
 * These Robolectric tests drive the real account activities against a ComicBackend started fresh
 * for each test and published through the comic.backend.url property. Responses arrive on OkHttp
 * threads, so every check polls with waitUntil, which also drains the main looper so that posted
 * UI updates run. Robolectric does not launch the intents an activity starts, so tests read them
 * with nextStarted and build the next activity themselves with open. logIn is the shared first
 * step: it logs in through MyActivity and asserts that UserProfileActivity is started.
 */
package com.example.myapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import com.squareup.picasso.PicassoProvider
import comicbackend.ComicBackend
import java.util.Date
import okhttp3.Request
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The account screens from MyActivity on, against the backend replacement (stubs/java/comicbackend). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var backend: ComicBackend
    private val prefs get() = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        // The backend is started before the property is set so that its url() is known. stop shuts
        // it down and clears the property after every test.
        backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
        // Registers Picasso's content provider, which gives Picasso.get() its context. Without it,
        // the adapters' Picasso calls would fail under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        prefs.clearAll() // the manager is a process-wide singleton and outlives each test's application
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    /** Runs the main looper until cond holds (OkHttp answers on its own threads). */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        // The wait is capped at 30 s, and the assert names the awaited condition when it times
        // out. Each round sleeps 20 ms and then runs pending main-thread work.
        val deadline = System.currentTimeMillis() + 30_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** ToastManager drops a toast within 500 ms of the last one, so a toast checked here clears that first. */
    private fun toastAfter(action: () -> Unit): String {
        ToastManager.clearToast()
        action()
        // Idling lets a toast posted to the main looper be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun nextStarted(): Intent {
        lateinit var next: Intent
        // nextStartedActivity removes the intent from the shadow application's queue, so each
        // started intent is returned once. Polling covers activities started from network
        // callbacks.
        waitUntil("an activity is started") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it } != null }
        return next
    }

    private fun logIn(phone: String, password: String) {
        val my = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        my.type(R.id.et_username, phone)
        my.type(R.id.et_password, password)
        my.findViewById<View>(R.id.btn_login).performClick()
        waitUntil("logged in") { prefs.isLoggedIn() }
        // The !! also asserts that the started intent is explicit.
        assertEquals(UserProfileActivity::class.java.name, nextStarted().component!!.className)
    }

    /**
     * By default the activity gets a plain explicit intent. Callers pass an intent captured by
     * nextStarted when its extras matter.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun profile(phone: String, password: String): UserProfileActivity {
        logIn(phone, password)
        return open(UserProfileActivity::class.java)
    }

    private fun latestDialogPositive() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the dialog's positive button posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerThenLogIn() {
        val my = open(MyActivity::class.java)
        // The register link switches MyActivity to its registration form, and the same btn_login
        // then submits the registration.
        my.findViewById<View>(R.id.tv_register).performClick()
        my.type(R.id.et_reg_username, "newbie")
        my.type(R.id.et_username, "13900000009")
        my.type(R.id.et_email, "newbie@example.org")
        my.type(R.id.et_password, "secret1")
        my.type(R.id.et_confirm_password, "secret1")
        my.type(R.id.et_nichen, "新人")
        my.findViewById<View>(R.id.btn_login).performClick()
        // A successful registration shows as the form's title returning to "登录".
        waitUntil("back in login mode") { my.findViewById<TextView>(R.id.tv_title).text == "登录" }

        // The phone and password fields are not retyped, so this click logs in with the new
        // account.
        my.findViewById<View>(R.id.btn_login).performClick()
        waitUntil("logged in") { prefs.isLoggedIn() }
        val next = nextStarted()
        assertEquals(UserProfileActivity::class.java.name, next.component!!.className)
        assertEquals("新人", next.getStringExtra("nichen"))
        assertEquals("newbie", prefs.getUsername())
        // MyActivity finishes itself once it has started the profile screen.
        assertTrue(my.isFinishing)
    }

    @Test
    fun emptyLoginFieldIsRefused() {
        val my = open(MyActivity::class.java)
        my.type(R.id.et_username, "13800000001")
        // Only the phone is typed, so the empty password is refused with a toast and nothing is
        // stored.
        assertEquals("请输入手机号和密码", toastAfter { my.findViewById<View>(R.id.btn_login).performClick() })
        assertFalse(prefs.isLoggedIn())
    }

    @Test
    fun profileShowsTitleVipAndOpensCertification() {
        val p = profile("13800000002", "author123")
        // Both texts are filled asynchronously, so the wait checks both before the tests below
        // read the profile.
        waitUntil("title and tickets") {
            p.findViewById<TextView>(R.id.tv_user_title).text == "签约作者" && p.findViewById<TextView>(R.id.tv_ticket).text == "3"
        }
        assertEquals("林一", p.findViewById<TextView>(R.id.tv_username).text)
        val vip = p.findViewById<TextView>(R.id.tv_vip_tag)
        assertEquals(View.VISIBLE, vip.visibility)
        assertEquals("VIP · 2024-12-31", vip.text)

        // the title leads to the author certification, which shows the approved status
        p.findViewById<View>(R.id.tv_user_title).performClick()
        // The intent started by the title click is reused, so its extras reach the certification
        // screen.
        val cert = open(CertifiedAuthorActivity::class.java, nextStarted())
        waitUntil("verified status") { cert.findViewById<View>(R.id.form_layout).visibility == View.GONE }
        val content = cert.findViewById<LinearLayout>(R.id.content_layout)
        // Once the form is hidden, child 1 of content_layout holds the status sentence.
        assertEquals("个人认证 成功 请下载作者端app 创作发布作品吧", (content.getChildAt(1) as TextView).text)
    }

    @Test
    fun checkInOncePerDay() {
        val p = profile("13800000001", "reader123")
        // A ticket count of "0" shows that the profile has loaded, so the check-in click cannot
        // race that fetch.
        waitUntil("profile fetched") { p.findViewById<TextView>(R.id.tv_ticket).text == "0" }
        p.findViewById<View>(R.id.floating_window).performClick()
        waitUntil("ticket added") { p.findViewById<TextView>(R.id.tv_ticket).text == "1" }
        // The stored date is today's in yyyy-MM-dd form, and this is what makes a second click on
        // the same day be refused.
        assertEquals(DateFormat.format("yyyy-MM-dd", Date()).toString(), prefs.getLastCheckinDate())

        assertEquals("今天已经签到过了", toastAfter { p.findViewById<View>(R.id.floating_window).performClick() })
    }

    @Test
    fun shareUsesTheServersLink() {
        val p = profile("13800000001", "reader123")
        p.findViewById<View>(R.id.ll_share_button).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT, and its text must be the link
        // returned by this backend.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(backend.url() + "/share", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun logOutClearsTheUserAndReturnsToLogin() {
        val p = profile("13800000001", "reader123")
        waitUntil("profile fetched") { p.findViewById<TextView>(R.id.tv_ticket).text == "0" }
        p.findViewById<View>(R.id.btn_logout).performClick()
        // Confirms the logout dialog.
        latestDialogPositive()
        assertFalse(prefs.isLoggedIn())
        assertEquals(null, prefs.getToken())
        val next = nextStarted()
        assertEquals(MyActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK removes the earlier screens, so Back cannot return to the
        // profile.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun bookshelfListsOpensAndRemovesFavourites() {
        logIn("13800000002", "author123")
        val shelf = open(BookshelfActivity::class.java)
        val rv = shelf.findViewById<RecyclerView>(R.id.bookshelf_recycler_view)
        // The wait requires both a visible list and a laid-out first row, so the row's views can
        // be read.
        waitUntil("favourites shown") { rv.visibility == View.VISIBLE && rv.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, rv.adapter!!.itemCount)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("樱花便利店", row.findViewById<TextView>(R.id.comic_name).text)

        row.performClick()
        // A tap opens the comic and passes its id "2" in the comic_id extra.
        assertEquals("2", nextStarted().getStringExtra("comic_id"))

        // A long press asks for confirmation. After the positive click, the empty state shows once
        // the removal has gone through.
        row.performLongClick()
        latestDialogPositive()
        waitUntil("shelf empty") { shelf.findViewById<View>(R.id.bookshelf_empty_state).visibility == View.VISIBLE }
    }

    @Test
    @Config(shadows = [CutoutInsets::class])
    fun bookshelfBottomNavigationClearsTheNavigationBarOnANotchedPhone() {
        // Runs under the CutoutInsets shadow, and BookshelfActivity's bottom navigation margin
        // must come out as 48.
        assertEquals(48, bottomNavigationMargin(open(BookshelfActivity::class.java)))
    }

    @Test
    fun historyShowsStoredRecordAndOpensTheChapter() {
        logIn("13800000001", "reader123")
        var stored = false
        // The record is stored straight through the API, so the history has exactly one entry:
        // chapter 102 of comic 1 at page 3 of 3, which the row shows as 100%.
        ComicApiService().addReadRecord(prefs.getUserId()!!, prefs.getToken()!!, "1", "102", currentPage = 3, totalPages = 3,
            onSuccess = { stored = true }, onError = {})
        // onError is empty, so a failed store shows up only as this wait timing out.
        waitUntil("record stored") { stored }

        val history = open(ReadingHistoryActivity::class.java)
        val rv = history.findViewById<RecyclerView>(R.id.rv_reading_history)
        waitUntil("history shown") { rv.findViewHolderForAdapterPosition(0) != null }
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("星河少年", row.findViewById<TextView>(R.id.tv_comic_name).text)
        assertEquals("最近阅读: 第2话 星门", row.findViewById<TextView>(R.id.tv_chapter_name).text)
        assertEquals("100%", row.findViewById<TextView>(R.id.tv_progress_percent).text)

        row.performClick()
        val next = nextStarted()
        assertEquals(ChapterReadActivity::class.java.name, next.component!!.className)
        assertEquals("102", next.getStringExtra("chapter_id"))
    }

    @Test
    fun certificationSubmitNeedsEveryField() {
        logIn("13800000003", "studio123")
        val cert = open(CertifiedAuthorActivity::class.java)
        cert.type(R.id.et_realname, "王五")
        cert.type(R.id.et_idcard, "110000000000000000")
        cert.type(R.id.et_bank, "示例银行")
        cert.type(R.id.et_card, "6200000000000000")
        // Every field except the bank city is filled, so the refusal must name that field.
        assertEquals("请输入开户行地址", toastAfter { cert.findViewById<View>(R.id.btn_submit).performClick() })

        cert.type(R.id.et_bankcity, "北京")
        cert.findViewById<View>(R.id.btn_submit).performClick()
        // The status URL is built with the app's own helper and polled directly, because the
        // activity shows nothing about the stored application that the test asserts.
        val status = ComicApiService.buildApiUrl("check_author_verification_status",
            mapOf("user_id" to prefs.getUserId()!!, "user_token" to prefs.getToken()!!))
        waitUntil("application stored") {
            // execute blocks on this thread, and use closes each response. The wait repeats until
            // the server reports "认证审核中".
            ComicApiService().client.newCall(Request.Builder().url(status).build()).execute()
                .use { JSONObject(it.body!!.string()).optString("msg") } == "认证审核中"
        }
    }
}
