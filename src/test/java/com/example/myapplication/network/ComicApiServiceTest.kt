/*
 * Calls each ComicApiService method against a real HTTP server in this JVM and checks the parsed
 * models. Most tests use the seeded backend started in @Before. withServer supplies a bare
 * HttpServer when a test needs a chosen answer or must see the raw request. Every callback-style
 * method goes through call(), which blocks on a latch and turns the success or error callback into
 * a Result. The base URL comes from comic.backend.url, which each test sets first, which
 * withServer or the 404 test may change, and which @After clears.
 */
package com.example.myapplication.network

import com.example.myapplication.model.Announcement
import com.example.myapplication.model.AppUpdateInfo
import com.example.myapplication.model.BannerResponse
import com.example.myapplication.model.ChapterImagesResponse
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicChapterResponse
import com.example.myapplication.model.ComicDetailResponse
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.model.Gift
import com.example.myapplication.model.ReadingHistoryResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import comicbackend.ComicBackend
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** ComicApiService against the backend replacement (stubs/java/comicbackend), started in this JVM. */
@RunWith(RobolectricTestRunner::class)
class ComicApiServiceTest {
    private lateinit var backend: ComicBackend
    /**
     * One instance per test. It follows changes to the base URL made during a test, because it
     * reads the property on each request, as the 404 test shows.
     */
    private val api = ComicApiService()

    @Before
    fun startBackend() {
        backend = ComicBackend.start(0)
        System.setProperty("comic.backend.url", backend.url())
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("comic.backend.url")
    }

    /** Runs one request and waits for its callback (OkHttp calls back on its own threads). */
    private fun <T> call(request: (ok: (T) -> Unit, err: (Exception) -> Unit) -> Unit): Result<T> {
        // The callbacks run on OkHttp's threads. Counting down after the write and awaiting before
        // the read makes result visible to this thread.
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        request({ result = Result.success(it); latch.countDown() }, { result = Result.failure(it); latch.countDown() })
        // Fails with "no callback" if neither callback runs within 30 s.
        assertTrue("no callback", latch.await(30, TimeUnit.SECONDS))
        return result!!
    }

    private fun login(name: String, password: String): Pair<String, String> {
        val body = JSONObject(call<String> { ok, err -> api.userLogin(name, password, ok, err) }.getOrThrow())
        // The user id comes from list[0].id and the token from data.token.
        return body.getJSONArray("list").getJSONObject(0).getString("id") to body.getJSONObject("data").getString("token")
    }

    private fun userInfo(id: String, token: String): JSONObject =
        JSONObject(call<String> { ok, err -> api.getUserInfo(id, token, ok, err) }.getOrThrow()).getJSONObject("data").getJSONObject("user")

    @Test
    fun listsSearchFilterPageAndRank() {
        // Search answers with a list of pages, so flatMap joins their comics.
        val found = call<List<ComicResponse>> { ok, err -> api.searchComics("星河", onSuccess = ok, onError = err) }.getOrThrow()
        assertEquals(listOf("星河少年"), found.flatMap { it.comicList }.map { it.name })
        // Page 1 with size 1 in category 1 gives only comic 1.
        val firstOfCategory = call<List<ComicResponse>> { ok, err ->
            api.getAllComicList(page = 1, size = 1, categoryId = "1", onSuccess = ok, onError = err)
        }.getOrThrow()
        assertEquals(listOf("1"), firstOfCategory.single().comicList.map { it.id })
        val weekly = call<List<ComicResponse>> { ok, err -> api.getWeeklyRanking(onSuccess = ok, onError = err) }.getOrThrow()
        // The weekly ranking order comes from the seed: 1, 3, 2, 4.
        assertEquals(listOf("1", "3", "2", "4"), weekly.single().comicList.map { it.id })
        val tags = call<List<ComicTag>> { ok, err -> api.getComicTags(ok, err) }.getOrThrow()
        // Looks the tag id up by name instead of hard-coding it.
        val funny = tags.first { it.name == "搞笑" }.id
        val tagged = call<List<ComicResponse>> { ok, err -> api.getComicsByTag(funny, onSuccess = ok, onError = err) }.getOrThrow()
        assertEquals(listOf("2", "4"), tagged.single().comicList.map { it.id })
    }

    @Test
    fun detailChaptersAndPages() {
        val detail = call<ComicDetailResponse> { ok, err -> api.getComicDetail("1", ok, err) }.getOrThrow()
        assertEquals("星河少年", detail.comicDetail.name)
        val chapters = call<ComicChapterResponse> { ok, err -> api.getChapterList("1", "", ok, err) }.getOrThrow()
        assertEquals(listOf("101", "102"), chapters.chapters.map { it.id })
        // Chapter 102 of comic 1 has three pages, indexed 1 to 3.
        val pages = call<ChapterImagesResponse> { ok, err -> api.getChapterImages("102", ok, err) }.getOrThrow().chapterImages
        assertEquals(listOf("1", "2", "3"), pages.map { it.imageIndex })
        assertEquals("1", pages[0].comicId)
        // Image URLs come back absolute, starting with the backend's base URL.
        assertTrue(pages[0].imageUrl.startsWith(backend.url()))
    }

    @Test
    fun registerLoginCheckinAndTitle() {
        val registered = call<String> { ok, err -> api.userRegister("neo", "pw1", "13900000000", "", "Neo", ok, err) }.getOrThrow()
        // A code of 1 marks success.
        assertEquals(1, JSONObject(registered).getInt("code"))
        val (id, token) = login("13900000000", "pw1")
        call<Unit> { ok, err -> api.checkin(id, token, { ok(Unit) }, err) }.getOrThrow()
        // One check-in gives the new account one ticket.
        assertEquals(1, userInfo(id, token).optInt("ticket"))
        // Asks for the title of user 1, not the title of the newly registered account.
        assertEquals("资深读者", call<String> { ok, err -> api.getUserTitle("1", token, ok, err) }.getOrThrow())
    }

    /** Runs [block] with the app pointed at a server on this machine that answers each request with [handle]. */
    private fun withServer(handle: (HttpExchange) -> Unit, block: () -> Unit) {
        // Binds to loopback on a free port. A backlog of 0 leaves the queue size to the system
        // default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/", handle)
        server.start()
        // Replaces the backend URL only for this test, and @After clears it afterwards.
        System.setProperty("comic.backend.url", "http://127.0.0.1:${server.address.port}")
        try {
            block()
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun loginAndUserInfoLeaveNoPasswordOrTokenInTheLog() {
        val okHttpLog = mutableListOf<String>()
        val handler = object : Handler() {
            // OkHttp publishes from its own threads, so adding and copying both lock the list.
            override fun publish(record: LogRecord) { synchronized(okHttpLog) { okHttpLog.add(record.message) } }
            override fun flush() {}
            override fun close() {}
        }
        val logger = Logger.getLogger("okhttp3.OkHttpClient") // where OkHttp's default logger writes on the JVM
        logger.addHandler(handler)
        val token = try {
            // Logs in and then fetches user info, so both the password and the returned token pass
            // through the requests.
            login("reader", "reader123").also { (id, token) -> userInfo(id, token) }.second
        } finally {
            logger.removeHandler(handler)
        }
        val okHttpLines = synchronized(okHttpLog) { okHttpLog.toList() }
        // Requires some OkHttp output to exist, so an empty log cannot make the leak check pass by
        // default.
        assertTrue(okHttpLines.isNotEmpty())
        // Also searches the Android log that Robolectric collects.
        val leaks = (okHttpLines + ShadowLog.getLogs().map { it.msg.orEmpty() }).filter { it.contains("reader123") || it.contains(token) }
        assertTrue(leaks.joinToString("\n"), leaks.isEmpty())
    }

    @Test
    fun loginAndRegisterSendThePasswordInTheBodyNotTheUrl() {
        val seen = mutableListOf<Pair<String, String>>()
        withServer({ ex ->
            synchronized(seen) { seen.add(ex.requestURI.rawQuery to ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
            // Gives both requests the same minimal success answer.
            val answer = "{\"code\":1,\"msg\":\"ok\"}".toByteArray()
            ex.sendResponseHeaders(200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }) {
            call<String> { ok, err -> api.userLogin("reader", "reader123", ok, err) }.getOrThrow()
            call<String> { ok, err -> api.userRegister("neo", "pw1", "13900000000", "", "Neo", ok, err) }.getOrThrow()
        }
        seen.forEach { (query, _) -> assertFalse(query, query.contains("password")) }
        // Both passwords must appear as the password= field of their form bodies, in call order.
        assertEquals(listOf("password=reader123", "password=pw1"), seen.map { (_, body) -> body.split("&").firstOrNull { it.startsWith("password=") } })
    }

    @Test
    fun bookshelfAndReadingHistory() {
        val (id, token) = login("reader", "reader123")
        // Adds comic 3, sees that it is the only comic on the shelf, and removes it again until
        // the shelf is empty.
        call<Unit> { ok, err -> api.addFavorite(id, token, "3", { ok(Unit) }, err) }.getOrThrow()
        val shelf = call<List<Comic>> { ok, err -> api.getUserFavorites(id, token, onSuccess = ok, onError = err) }.getOrThrow()
        assertEquals(listOf("3"), shelf.map { it.id })
        call<Unit> { ok, err -> api.removeFavorite(id, token, "3", { ok(Unit) }, err) }.getOrThrow()
        assertTrue(call<List<Comic>> { ok, err -> api.getUserFavorites(id, token, onSuccess = ok, onError = err) }.getOrThrow().isEmpty())

        call<Unit> { ok, err ->
            api.addReadRecord(id, token, "1", "102", currentPage = 2, totalPages = 3, onSuccess = { ok(Unit) }, onError = err)
        }.getOrThrow()
        val history = call<ReadingHistoryResponse> { ok, err -> api.getReadingHistory(id, token, onSuccess = ok, onError = err) }.getOrThrow()
        assertEquals(1, history.code)
        val item = history.list.readHistory.single()
        assertEquals("102", item.chapterId)
        // 2 of 3 pages is 66.7 percent, which comes back as 67. The last-read page stays 2.
        assertEquals(67, item.readProgress)
        assertEquals(2, item.getLastReadPageNumber())
    }

    @Test
    fun comicCommentsAndCirclePostsWithReplies() {
        val (id, token) = login("reader", "reader123")
        call<String> { ok, err -> api.addComment("2", id, token, "好看", ok, err) }.getOrThrow()
        val comments = call<CommentsResponse> { ok, err -> api.getComments("2", onSuccess = ok, onError = err) }.getOrThrow()
        assertEquals(listOf("好看"), comments.list.comments.map { it.content })

        val posted = call<String> { ok, err ->
            api.addAppComment(content = "新帖", resourceId = "2", userId = id, userToken = token, onSuccess = ok, onError = err)
        }.getOrThrow()
        // The new post's id is read from data.id in the raw answer.
        val post = JSONObject(posted).getJSONObject("data").getString("id")
        // sendComment reports through a two-argument callback, and only its success flag is kept.
        val sent = call<Boolean> { ok, err -> api.sendComment(post, "回复", id, token, { success, _ -> ok(success) }, err) }.getOrThrow()
        assertTrue(sent)
        val feed = call<CommentsResponse> { ok, err -> api.getAppComments(onSuccess = ok, onError = err) }.getOrThrow()
        // The new post is first in the feed, and its reply count reflects the one reply.
        assertEquals(post, feed.list.comments.first().id)
        assertEquals(1, feed.list.comments.first().replies)
        val replies = call<CommentsResponse> { ok, err ->
            api.getAppComments(isForDetail = true, targetPostId = post, onSuccess = ok, onError = err)
        }.getOrThrow()
        assertEquals(listOf("回复"), replies.list.comments.map { it.content })
    }

    @Test
    fun giftsAreListedAndPaidWithCoins() {
        val gifts = call<List<Gift>> { ok, err -> api.getGiftList(ok, err) }.getOrThrow()
        // Gift 2 costs 30 in the seed.
        assertEquals(30, gifts.first { it.id == "2" }.price)
        val (id, token) = login("reader", "reader123")
        call<Unit> { ok, err -> api.sendGift(id, token, "2", 3, "1", "加油", { ok(Unit) }, err) }.getOrThrow()
        // After the gift, the user's cion field reads 10.
        assertEquals(10, userInfo(id, token).optInt("cion"))
    }

    @Test
    fun homeBannersUpdateAnnouncementAndAdConfig() {
        val banners = call<BannerResponse> { ok, err -> api.getBanners(ok, err) }.getOrThrow().getBanners()
        // The seed's two banners link to comics 1 and 3.
        assertEquals(listOf("1", "3"), banners.map { it.linkUrl })
        assertEquals("1.0", call<AppUpdateInfo> { ok, err -> api.checkAppUpdate(onSuccess = ok, onError = err) }.getOrThrow().data?.version)
        assertEquals(1, call<List<Announcement>> { ok, err -> api.getAnnouncement(ok, err) }.getOrThrow().size)
        // The ad config comes back untyped, as nested maps.
        val ad = call<Any> { ok, err -> api.getRewardedAdConfig(ok, err) }.getOrThrow() as Map<*, *>
        assertEquals(3, (ad["config"] as Map<*, *>)["max_views_per_day"])
    }

    @Test
    fun emptyChapterImagesAnswerReachesOnError() {
        // Answers 200 with a length of -1, which means no body, and then closes the exchange. The
        // empty answer must reach onError.
        withServer({ it.sendResponseHeaders(200, -1); it.close() }) {
            assertTrue(call<ChapterImagesResponse> { ok, err -> api.getChapterImages("102", ok, err) }.isFailure)
        }
    }

    @Test
    fun refusalAndFailedStatusReachOnError() {
        // The backend refuses the bad token, and its message arrives as the exception message.
        val refused = call<List<Comic>> { ok, err -> api.getUserFavorites("1", "not-a-token", onSuccess = ok, onError = err) }
        assertEquals("token无效，请重新登录", refused.exceptionOrNull()?.message)
        // Appending /gone makes every path answer 404. The failure reaches onError as an
        // IOException whose message contains code=404.
        System.setProperty("comic.backend.url", backend.url() + "/gone")
        val failed = call<ComicDetailResponse> { ok, err -> api.getComicDetail("1", ok, err) }.exceptionOrNull()
        assertTrue(failed is IOException && failed.message!!.contains("code=404"))
    }
}
