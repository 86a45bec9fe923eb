/*
 * Exercises CategoryActivity and RankingActivity against a ComicBackend started from a seed copy
 * that each test may edit first. startBackend reads stubs/data/seed.json, lets the test change it,
 * writes it to a temp file and points comic.backend.url at the new server. holdAnswers can insert
 * a local proxy in front of the backend that delays one action's responses, which lets tests check
 * that late answers are ignored. The file-level texts and waitFor helpers read every list item and
 * poll while advancing both real time and the main looper.
 */
package com.example.myapplication

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import comicbackend.ComicBackend
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Category and ranking screens against stubs/ comicbackend, started on a changed copy of its seed. */
@RunWith(RobolectricTestRunner::class)
class CategoryRankingTest {
    /**
     * Nullable because each test starts its own backend with its own seed; the proxy exists only
     * in tests that call holdAnswers.
     */
    private var backend: ComicBackend? = null
    private var proxy: HttpServer? = null

    @Before
    fun picasso() {
        // Picasso finds its context through this provider, so image loading in the list rows works
        // under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopBackend() {
        // The proxy goes first because it forwards to the backend.
        proxy?.stop(0)
        backend?.stop()
        System.clearProperty("comic.backend.url")
    }

    private fun startBackend(change: (JSONObject) -> Unit) {
        // The path is relative to the working directory the tests run from.
        val seed = JSONObject(File("stubs/data/seed.json").readText())
        change(seed)
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        // Starts on any free port with the edited seed file in place of the default data.
        backend = ComicBackend.start(0, file.toPath())
        System.setProperty("comic.backend.url", backend!!.url())
    }

    @Test
    fun switchingRegionShowsItsComicsAndLoadsASecondPage() {
        // 13 more comics in category 1 (国漫): 15 in all, so 12 on page one and 3 on page two
        startBackend { seed ->
            val comics = seed.getJSONArray("comics")
            // With the two seeded comics of category 1, that makes 15. With 12 per page, 15 = 12 +
            // 3, so the second page adds exactly three.
            for (i in 1..13) comics.put(JSONObject().put("id", "${500 + i}").put("name", "国漫$i").put("cid", "1").put("pic", "/img/cover/$i.png"))
        }
        val screen = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val regions = screen.findViewById<RecyclerView>(R.id.region_filter_tabs)
        val comics = screen.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        waitFor { texts(regions, R.id.tab_text) == listOf("全部", "国漫", "日漫", "韩漫") && comics.adapter!!.itemCount == 12 }

        regions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Only the first two titles are checked, because the 13 added comics follow the seeded
        // ones.
        waitFor { texts(comics, R.id.comic_title).take(2) == listOf("星河少年", "笑料大师") }
        assertEquals(12, comics.adapter!!.itemCount)

        // Scrolling to index 11, the last item of page one, should trigger the request for page
        // two.
        comics.smoothScrollToPosition(11)
        waitFor { comics.adapter!!.itemCount == 15 }
        assertEquals(listOf("星河少年", "笑料大师") + (1..13).map { "国漫$it" }, texts(comics, R.id.comic_title))

        comics.scrollToPosition(0)
        waitFor { comics.findViewHolderForAdapterPosition(0) != null }
        comics.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, detail.component!!.className)
        // The first row is a seeded comic whose id is "1", and that id must reach the detail
        // screen as the comic_id extra.
        assertEquals("1", detail.getStringExtra("comic_id"))
    }

    /** Puts a proxy before the backend that holds answers to [action] until [release] opens; the latch returned opens once one is sent. */
    private fun holdAnswers(action: String, release: CountDownLatch): CountDownLatch {
        val sent = CountDownLatch(1)
        val target = backend!!.url()
        // Binds to loopback on a free port; the backlog of 0 leaves the system default.
        proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A cached pool lets a held request wait without blocking others, and daemon threads
            // keep a hung request from stopping the JVM.
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { ex ->
                val held = ex.requestURI.rawQuery.orEmpty().contains("action=$action&")
                if (held) release.await(30, TimeUnit.SECONDS)
                // requestURI carries both the path and the query, so the request is replayed
                // unchanged against the real backend.
                val body = URL(target + ex.requestURI).readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
                // Counted only after the body is written, so a waiter knows the late answer has
                // reached the app.
                if (held) sent.countDown()
            }
            start()
        }
        // Replaces the backend address set by startBackend, so the activity built afterwards talks
        // to the proxy.
        System.setProperty("comic.backend.url", "http://127.0.0.1:${proxy!!.address.port}")
        return sent
    }

    @Test
    fun aRegionTappedWhileTheListStillLoadsShowsItsOwnComics() {
        startBackend {}
        val screen = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val regions = screen.findViewById<RecyclerView>(R.id.region_filter_tabs)
        val comics = screen.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        // The unedited seed has four comics, all of which fit on page one of 全部.
        waitFor { texts(regions, R.id.tab_text) == listOf("全部", "国漫", "日漫", "韩漫") && comics.adapter!!.itemCount == 4 }
        regions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { texts(comics, R.id.comic_title) == listOf("星河少年", "笑料大师") }

        // 连载中 loads 国漫 again, and 日漫 is tapped before that answer is taken in
        screen.findViewById<RecyclerView>(R.id.status_filter_tabs).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapped straight after the status tab, before the looper is idled, so the 国漫 request from
        // that tab is still outstanding.
        regions.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor { comics.adapter!!.itemCount > 0 }
        // Only 樱花便利店 may show, which means the earlier 国漫 answer did not overwrite the 日漫 list.
        assertEquals(listOf("樱花便利店"), texts(comics, R.id.comic_title))
    }

    @Test
    fun aTabsLateAnswerDoesNotReplaceTheNextTabsRanking() {
        startBackend {}
        val release = CountDownLatch(1)
        // Holds the completed tab's answer at the proxy until release opens.
        val sent = holdAnswers("comic_completed_ranking", release)
        val screen = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.comic_recycler_view)
        waitFor { list.adapter != null && list.adapter!!.itemCount > 0 }

        screen.findViewById<TextView>(R.id.tab_completed).performClick()
        screen.findViewById<TextView>(R.id.tab_serial).performClick()
        // The serial list arrives while the completed answer is still held.
        waitFor { texts(list, R.id.comic_title) == listOf("星河少年", "首尔夜行") }
        release.countDown()
        // Waits until the held answer has really been delivered to the app.
        assertTrue(sent.await(30, TimeUnit.SECONDS))
        // Real sleeps let the network thread finish, while looper time lets any callback posted
        // for the late answer run.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertEquals(listOf("星河少年", "首尔夜行"), texts(list, R.id.comic_title))
    }

    @Test
    fun eachRankingTabShowsItsOwnOrder() {
        // month tickets and favourites changed so that no two tabs share an order
        startBackend { seed ->
            seed.getJSONArray("comics").getJSONObject(3).put("monthticket", 100)
            // Comic 1 gets two favourites and comic 4 gets one, so the favourites tab starts 星河少年
            // then 笑料大师.
            seed.put("favorites", JSONArray("""[{"uid":"1","mid":"1"},{"uid":"2","mid":"1"},{"uid":"3","mid":"4"}]"""))
        }
        val screen = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.comic_recycler_view)
        // linkedMapOf keeps insertion order, so the tabs are clicked in this sequence and the
        // month-ticket tab is clicked last.
        val orders = linkedMapOf(
            R.id.tab_total to listOf("樱花便利店", "星河少年", "首尔夜行", "笑料大师"),
            R.id.tab_daily to listOf("首尔夜行", "星河少年", "樱花便利店", "笑料大师"),
            R.id.tab_weekly to listOf("星河少年", "首尔夜行", "樱花便利店", "笑料大师"),
            R.id.tab_completed to listOf("樱花便利店", "笑料大师"),
            R.id.tab_serial to listOf("星河少年", "首尔夜行"),
            R.id.tab_favorites to listOf("星河少年", "笑料大师", "樱花便利店", "首尔夜行"),
            R.id.tab_monthly_ticket to listOf("笑料大师", "首尔夜行", "星河少年", "樱花便利店")
        )
        for ((tab, order) in orders) {
            screen.findViewById<TextView>(tab).performClick()
            waitFor { list.adapter != null && texts(list, R.id.comic_title) == order }
        }

        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // After the last tab, month tickets, the first row is 笑料大师, which the seed edit raised to
        // 100 tickets; its id is "4".
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("4", detail.getStringExtra("comic_id"))
        assertEquals("笑料大师", detail.getStringExtra("comic_name"))
    }
}

/**
 * The adapter's generic type is unknown here, and the cast is needed to call createViewHolder and
 * bindViewHolder.
 */
@Suppress("UNCHECKED_CAST")
private fun texts(list: RecyclerView, id: Int): List<String> {
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // A fresh holder is built and bound for every position, so every item's text is read,
    // including ones not on screen.
    return (0 until adapter.itemCount).map { i ->
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        holder.itemView.findViewById<TextView>(id).text.toString()
    }
}

/**
 * Real sleep gives background requests time, and idleFor moves the paused main looper clock
 * forward by the same 20 ms, so delayed posts run as well.
 */
private fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        // Fails after 30 s of wall-clock time, not looper time.
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
