/*
 * Wraps the comic and user HTTP backend in callback-style methods. Each public method gathers its
 * arguments into query parameters, and buildApiUrl turns them into a URL on one of two hosts,
 * which the comic.backend.url system property can rewrite. The shared OkHttp client then enqueues
 * the request, and results come back on OkHttp's dispatcher threads through the caller's onSuccess
 * and onError lambdas. Most methods hand the outcome to a named callback object that receives this
 * service; searchComics and checkAuthorVerificationStatus parse inline with the shared json
 * instance. Login and registration send the password in a POST form body, and every other call is
 * a GET.
 */
package com.example.myapplication.network

import android.content.Context

import com.example.myapplication.model.Announcement
import com.example.myapplication.model.AppUpdateInfo
import com.example.myapplication.model.BannerResponse
import com.example.myapplication.model.ChapterImagesResponse
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicCategoriesResponse
import com.example.myapplication.model.ComicChapterResponse
import com.example.myapplication.model.ComicDetailResponse
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.model.Gift
import com.example.myapplication.model.ReadingHistoryResponse

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The context is optional and is read only by sendComment and addAppComment, to fill in missing
 * credentials from stored preferences. With a null context those two methods send whatever they
 * were given, with user id "0" when none was passed.
 */
class ComicApiService(private val context: Context? = null) {
    /**
     * buildApiUrl and backendUrl live in the companion, so they can be used without an instance;
     * the instance methods call them unqualified.
     */
    companion object {
        private const val DOMAIN = "https://comic-api.example"
        private const val USER_API_DOMAIN = "https://user-api.example"
        /**
         * Every endpoint on both hosts is this same script path, and the action query parameter
         * selects the operation.
         */
        private const val API_PATH = "/app_management_api.php"
        
        // 日志中需要隐藏取值的查询参数
        private val SENSITIVE_QUERY_PARAM = Regex("([?&](?:password|user_token|token|idcard|card)=)[^&\\s]*")
        
        /**
         * 构建API URL
         * @param action API操作
         * @param params 请求参数
         * @param useUserDomain 是否使用用户API域名
         */
        fun buildApiUrl(action: String, params: Map<String, String> = emptyMap(), useUserDomain: Boolean = false): String {
            // backendUrl applies to both hosts. When the comic.backend.url property is set, the
            // scheme-and-host prefix matched by ^https?://[^/]+ is swapped for the property value
            // with trailing slashes trimmed, so the path that follows never gets a double slash.
            // escapeReplacement keeps any $ or \ in the value literal instead of treating it as a
            // group reference. When the property is unset, the URL passes through unchanged.
            val domain = backendUrl(if (useUserDomain) USER_API_DOMAIN else DOMAIN)
            // Only parameter values are URL-encoded; the action and the keys are appended raw, so
            // they must already be query-safe.
            val url = StringBuilder("$domain$API_PATH?action=$action")
            // Parameters keep their map order, because mapOf and mutableMapOf preserve insertion
            // order; an empty map yields just the action. For example, keyword "a&b c" is appended
            // as "&keyword=a%26b+c", since URLEncoder uses form encoding and turns the space into
            // "+".
            params.forEach { (key, value) ->
                // 参数值需编码，避免 & # 等字符破坏查询串
                url.append("&$key=${URLEncoder.encode(value, "UTF-8")}")
            }
            return url.toString()
        }
        
        /**
         * 后端地址：系统属性 comic.backend.url（如 http://127.0.0.1:8080）设置时，代替网址中的协议和域名
         */
        fun backendUrl(url: String): String = System.getProperty("comic.backend.url")
            ?.let { Regex("^https?://[^/]+").replaceFirst(url, Regex.escapeReplacement(it.trimEnd('/'))) } ?: url
    }
    
    /**
     * Each service instance builds its own client, so separate instances do not share connection
     * pools. A call can wait 30 seconds to connect and 60 seconds on each read or write before
     * onFailure fires with a timeout.
     */
    val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                // Group 1 keeps the "?name=" or "&name=" prefix, and the value up to the next & or
                // whitespace becomes ***. For example, "...&user_token=abc&page=1" logs as
                // "...&user_token=***&page=1". A name must directly follow ? or &, so
                // "&bankcity=x" is not masked by the card alternative.
                HttpLoggingInterceptor.Logger.DEFAULT.log(SENSITIVE_QUERY_PARAM.replace(message, "\$1***"))
            }
        }).apply {
            // 只记录请求行和响应行：正文里有密码、token 和个人资料
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    
    /**
     * ignoreUnknownKeys lets response objects carry fields the models don't declare, and isLenient
     * accepts non-strict JSON such as unquoted strings. The internal visibility makes this one
     * instance reachable across the module.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    
    /**
     * 搜索漫画
     */
    fun searchComics(
        keyword: String,
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Page and size go out as decimal strings, e.g. page 2 and size 20 become
        // "&page=2&size=20" after the keyword.
        val params = mapOf(
            "keyword" to keyword,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_search", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // Both overrides run on an OkHttp dispatcher thread, not the caller's, so the lambdas must
        // switch threads themselves before touching UI.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            // Covers connection errors, timeouts and cancellation; no response exists here, so
            // there is nothing to close.
            override fun onFailure(call: Call, e: IOException) {
                onError(e)
            }
            
            // The try wraps both parse attempts and the onSuccess call. An exception thrown by
            // onSuccess is therefore also delivered to onError.
            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body
                    // Only exactly 200 counts as success, so a 201 or 204 takes the error branch
                    // as well.
                    if (response.code == 200 && body != null) {
                        // string() reads the whole body into memory and closes the response, which
                        // is why only the else branch closes explicitly.
                        val jsonString = body.string()
                        // 移除可能的 BOM 字符（\ufeff）
                        val cleanedJson = jsonString.removePrefix("\uFEFF")
                        // 接口返回的可能是数组格式，也可能是对象格式
                        val comics: List<ComicResponse> = try {
                            // An array is tried first. If that throws, the text is decoded as a
                            // single object and wrapped, so {"id":...} gives a one-element list.
                            // "[]" gives an empty list to onSuccess, and if both decodes fail, the
                            // second exception reaches onError.
                            json.decodeFromString<List<ComicResponse>>(cleanedJson)
                        } catch (e: Exception) {
                            // 如果解析数组失败，尝试解析对象格式
                            listOf(json.decodeFromString<ComicResponse>(cleanedJson))
                        }
                        onSuccess(comics)
                    } else {
                        // Closing here releases the connection, because this branch never consumes
                        // the body.
                        response.close()
                        // The message carries the status, e.g. a 404 reply produces "Search comics
                        // failed with code: 404".
                        onError(IOException("Search comics failed with code: ${response.code}"))
                    }
                } catch (e: Exception) {
                    onError(e)
                }
            }
        })
    }
    
    /**
     * 移除 JSON 字符串中的 BOM 字符
     */
    internal fun removeBom(jsonString: String): String {
        // Every U+FEFF anywhere in the text is removed, whereas the removePrefix in searchComics
        // strips only a single leading one.
        return jsonString.replace("\uFEFF", "")
    }
    
    /**
     * 获取热门漫画
     */
    fun getHotComics(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Same request shape as the search, minus the keyword: page and size only.
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_hot", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // The outcome is handed to HotComicsCallback, together with this service and the caller's
        // two lambdas.
        client.newCall(request).enqueue(HotComicsCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取每日推荐（随机页）
     */
    fun getDailyComics(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The page sent is drawn uniformly from 1 to 10 on every call, so two calls may fetch page
        // 3 and then page 7 regardless of the page argument.
        val params = mapOf(
            "page" to (1..10).random().toString(), // 随机1-10页
            "size" to size.toString()
        )
        // This action is shared with getComicListByCategory and getAllComicList, which add
        // category and tag filters to it.
        val url = buildApiUrl("comic_list", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(DailyComicsCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取最近更新漫画
     */
    fun getRecentComics(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // Same page and size pattern as the hot list, under a different action.
        val url = buildApiUrl("comic_recent", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(RecentComicsCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取漫画封面（缩略图片）
     */
    fun getComicCover(
        comicId: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The comic id travels under the key "id", as in the tag and detail lookups below.
        val params = mapOf("id" to comicId)
        val url = buildApiUrl("comic_cover", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // Named arguments let this call list onError first; the order has no effect on the
        // constructor.
        client.newCall(request).enqueue(ComicCoverCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取漫画标签（通过ID）
     */
    fun getComicTagsById(
        comicId: String,
        onSuccess: (List<String>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf("id" to comicId)
        val url = buildApiUrl("comic_tags_by_id", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ComicTagsByIdCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取漫画详细信息
     */
    fun getComicDetail(
        comicId: String,
        onSuccess: (ComicDetailResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf("id" to comicId)
        // Detail is requested through the comic_intro action with the same "id" key.
        val url = buildApiUrl("comic_intro", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ComicDetailCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取章节图片列表
     */
    fun getChapterImages(
        chapterId: String,
        onSuccess: (ChapterImagesResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Chapter ids use the key "cid", the same key addReadRecord uses for its chapter.
        val params = mapOf("cid" to chapterId)
        val url = buildApiUrl("chapter_images", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ChapterImagesCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取章节列表
     */
    fun getChapterList(
        comicId: String,
        sort: String,
        onSuccess: (ComicChapterResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mutableMapOf("id" to comicId)
        // An empty sort leaves the key out entirely, so the server receives only the id; any other
        // value is sent as given.
        if (sort.isNotEmpty()) {
            params["sort"] = sort
        }
        val url = buildApiUrl("comic_chapters", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ChapterListCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取漫画分类
     */
    fun getComicCategories(
        onSuccess: (ComicCategoriesResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // With no params, the URL holds only the action after the path.
        val url = buildApiUrl("comic_categories")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ComicCategoriesCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取推荐状态列表（轮播图/Banner）
     */
    fun getBanners(
        onSuccess: (BannerResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Banners come from the comic_recommend_status action, which also takes no parameters.
        val url = buildApiUrl("comic_recommend_status")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(BannersCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取分类下的漫画列表
     */
    fun getComicListByCategory(
        categoryId: String,
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The category id is sent under "category", the same key getAllComicList uses for its
        // optional filter.
        val params = mapOf(
            "category" to categoryId,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_list", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ComicListByCategoryCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取全部分类下所有漫画的聚合结果
     */
    fun getAllComicList(
        page: Int = 1,
        size: Int = 20,
        categoryId: String = "",
        tagId: String = "",
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Page and size are always sent, while category and tag are added only when non-empty. For
        // example, page 1, size 20 and tag "5" with no category produce "&page=1&size=20&tag=5".
        val params = mutableMapOf<String, String>().apply {
            put("page", page.toString())
            put("size", size.toString())
            if (categoryId.isNotEmpty()) {
                put("category", categoryId)
            }
            if (tagId.isNotEmpty()) {
                put("tag", tagId)
            }
        }
        val url = buildApiUrl("comic_list", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // The arguments are positional here, so their order must match GetAllComicListCallback's
        // constructor. The callback also receives the filters and paging values used for this
        // request.
        client.newCall(request).enqueue(GetAllComicListCallback(onError, this, categoryId, tagId, page, size, onSuccess))
    }
    
    /**
     * 获取总排行榜
     */
    fun getTotalRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // The total ranking uses the comic_daily action, which differs from comic_daily_ranking
        // used by getDailyRanking.
        val url = buildApiUrl("comic_daily", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(TotalRankingCallback(service = this, onSuccess = onSuccess, onError = onError))
    }
    
    /**
     * 获取日榜
     */
    fun getDailyRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // Each ranking method below differs only in its action name and callback class.
        val url = buildApiUrl("comic_daily_ranking", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(DailyRankingCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取周榜
     */
    fun getWeeklyRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_weekly_ranking", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(WeeklyRankingCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取完结榜
     */
    fun getCompletedRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // Finished-series ranking: same page and size parameters, own action.
        val url = buildApiUrl("comic_completed_ranking", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(CompletedRankingCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取连载榜
     */
    fun getSerialRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_serial_ranking", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(SerialRankingCallback(service = this, onSuccess = onSuccess, onError = onError))
    }
    
    /**
     * 获取收藏榜
     */
    fun getFavoritesRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // Favorites ranking: same page and size parameters, own action.
        val url = buildApiUrl("comic_favorites_ranking", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(FavoritesRankingCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取月票榜
     */
    fun getMonthlyTicketRanking(
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // Monthly-ticket ranking: same page and size parameters, own action.
        val url = buildApiUrl("comic_monthly_ticket_ranking", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(MonthlyTicketRankingCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 用户登录
     */
    fun userLogin(
        username: String,
        password: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "username" to username
        )
        // Only the username is in the query string, so it appears in the BASIC log line while the
        // password does not.
        val url = buildApiUrl("user_login", params)
        
        // Calling post() makes this a POST with a form-encoded body. The password stays out of the
        // URL and therefore out of the logged request line.
        val request = Request.Builder()
            .url(url)
            .post(FormBody.Builder().add("password", password).build())
            .build()
        
        client.newCall(request).enqueue(UserLoginCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取分享页面配置参数
     */
    fun getShareConfig(
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // This action is on the user host, chosen by useUserDomain.
        val url = buildApiUrl("get_share_config", emptyMap(), useUserDomain = true)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ShareConfigCallback(service = this, onSuccess = onSuccess, onError = onError))
    }
    
    /**
     * 每日签到
     */
    fun checkin(
        userId: String,
        userToken: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The ticket count is fixed at "1" for every check-in.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "ticket" to "1"
        )
        // The token travels in the query string; the logger masks its value through the user_token
        // alternative.
        val url = buildApiUrl("add_user_ticket", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(CheckinCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取用户信息
     */
    fun getUserInfo(
        userId: String,
        userToken: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken
        )
        // The user info lookup goes to the comic host with user_id and user_token, unlike
        // getUserTitle below.
        val url = buildApiUrl("user_info", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(UserInfoCallback(service = this, onSuccess = onSuccess, onError = onError))
    }
    
    /**
     * 获取用户称号
     */
    fun getUserTitle(
        userId: String,
        userToken: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // This endpoint takes the token under "token" rather than "user_token". The logging regex
        // has an alternative for each name.
        val params = mapOf(
            "user_id" to userId,
            "token" to userToken
        )
        // The title lookup goes to the user host.
        val url = buildApiUrl("get_user_title", params, useUserDomain = true)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(UserTitleCallback(onError = onError, onSuccess = onSuccess, service = this))
    }
    
    /**
     * 发送评论（使用 add_app_comment API）
     */
    fun sendComment(
        postId: String,
        content: String,
        userId: String? = null,
        userToken: String? = null,
        onSuccess: (Boolean, String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // 如果未提供token和userId，尝试从SharedPreferencesManager获取
        var actualUserId = userId ?: "0"
        // Fallback values: a missing user id becomes "0" and a missing token becomes empty, which
        // then triggers the stored-preferences lookup below.
        var actualUserToken = userToken ?: ""
        
        // The lookup runs when either credential is missing. It then overwrites both with stored
        // values whenever those are non-null, so a token passed with a null userId is replaced by
        // the stored token.
        if ((actualUserId == "0" || actualUserToken.isEmpty()) && context != null) {
            try {
                // The manager is reached through its fully qualified name.
                val prefsManager = com.example.myapplication.util.SharedPreferencesManager.getInstance(context)
                actualUserId = prefsManager.getUserId() ?: actualUserId
                actualUserToken = prefsManager.getToken() ?: actualUserToken
            } catch (e: Exception) {
                android.util.Log.w("ComicApiService", "获取用户信息失败: ${e.message}")
            }
        }
        
        // The post id is sent as topic_id, and resource_id is always "0"; the type is fixed to
        // "comic".
        val params = mapOf(
            "type" to "comic",
            "content" to content,
            "resource_id" to "0", // 默认值为0
            "user_id" to actualUserId,
            "user_token" to actualUserToken,
            "topic_id" to postId
        )
        val url = buildApiUrl("add_app_comment", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // The success lambda takes a Boolean and a String, which SendCommentCallback receives as
        // given.
        client.newCall(request).enqueue(SendCommentCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取公告列表
     */
    fun getAnnouncement(
        onSuccess: (List<Announcement>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Announcements come from the user host with no parameters.
        val url = buildApiUrl("get_announcement", useUserDomain = true)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(AnnouncementCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取漫画标签列表
     */
    fun getComicTags(
        onSuccess: (List<ComicTag>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val url = buildApiUrl("comic_tags")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ComicTagsCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取激励广告配置
     */
    fun getRewardedAdConfig(
        onSuccess: (Any) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // onSuccess is typed Any, so the caller must cast whatever the callback delivers.
        val url = buildApiUrl("get_rewarded_ad_config", useUserDomain = true)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(RewardedAdConfigCallback(service = this, onSuccess = onSuccess, onError = onError))
    }
    
    /**
     * 根据标签ID获取漫画列表
     */
    fun getComicsByTag(
        tagId: String,
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The tag id is sent under "id", not "tag" as in getAllComicList.
        val params = mapOf(
            "id" to tagId,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_by_tag", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ComicsByTagCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 提交应用评论（add_app_comment）
     */
    fun addAppComment(
        type: String = "comic",
        content: String,
        resourceId: String = "",
        userId: String? = null,
        userToken: String? = null,
        topicId: String = "",
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // 如果未提供token和userId，尝试从SharedPreferencesManager获取
        var actualUserId = userId ?: "0"
        var actualUserToken = userToken ?: ""
        
        // Same credential fallback as sendComment: when either value is missing and a context
        // exists, non-null stored values replace both.
        if ((actualUserId == "0" || actualUserToken.isEmpty()) && context != null) {
            try {
                val prefsManager = com.example.myapplication.util.SharedPreferencesManager.getInstance(context)
                actualUserId = prefsManager.getUserId() ?: actualUserId
                actualUserToken = prefsManager.getToken() ?: actualUserToken
            } catch (e: Exception) {
                android.util.Log.w("ComicApiService", "获取用户信息失败: ${e.message}")
            }
        }
        
        // Unlike getChapterList, empty values are still sent, so the defaults produce
        // "&resource_id=&topic_id=" in the URL.
        val params = mapOf(
            "type" to type,
            "content" to content,
            "resource_id" to resourceId,
            "user_id" to actualUserId,
            "user_token" to actualUserToken,
            "topic_id" to topicId
        )
        val url = buildApiUrl("add_app_comment", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(AddAppCommentCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 用户注册
     */
    fun userRegister(
        username: String,
        password: String,
        tel: String,
        email: String,
        nichen: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Username, phone, email and nichen go in the query string, and the password alone goes in
        // the POST body.
        val params = mapOf(
            "username" to username,
            "tel" to tel,
            "email" to email,
            "nichen" to nichen
        )
        val url = buildApiUrl("user_register", params)
        
        val request = Request.Builder()
            .url(url)
            .post(FormBody.Builder().add("password", password).build())
            .build()
        
        client.newCall(request).enqueue(UserRegisterCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取阅读历史列表
     */
    fun getReadingHistory(
        userId: String,
        userToken: String,
        type: String = "comic",
        page: String = "",
        size: String = "",
        onSuccess: (ReadingHistoryResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // A mutable map is used so that page and size can be added conditionally below.
        val params = mutableMapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "type" to type
        )
        // Page and size are strings here; when empty they are omitted rather than sent as blank
        // values.
        if (page.isNotEmpty()) {
            params["page"] = page
        }
        if (size.isNotEmpty()) {
            params["size"] = size
        }
        val url = buildApiUrl("get_read_history", params)
        
        // Map minus a key returns a new map without it, so this debug URL is rebuilt without
        // user_token. The request itself still uses the full url built above.
        android.util.Log.d("ComicApiService", "请求URL: ${buildApiUrl("get_read_history", params - "user_token")}")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(ReadingHistoryCallback(onSuccess, onError, this))
    }
    
    /**
     * 添加阅读记录
     */
    fun addReadRecord(
        userId: String,
        userToken: String,
        comicId: String,
        chapterId: String,
        type: String = "comic",
        currentPage: Int = 0,
        totalPages: Int = 0,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The comic id goes out as "did" and the chapter as "cid". The page defaults to "0" and
        // total_pages to "0" when not given.
        val params = mutableMapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "type" to type,
            "did" to comicId,
            "cid" to chapterId,
            "page" to currentPage.toString(),
            "total_pages" to totalPages.toString()
        )
        val url = buildApiUrl("add_read_record", params)
        
        // As in getReadingHistory, the logged URL drops only user_token.
        android.util.Log.d("ComicApiService", "请求URL: ${buildApiUrl("add_read_record", params - "user_token")}")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(AddReadRecordCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取用户收藏列表
     */
    fun getUserFavorites(
        userId: String,
        userToken: String,
        page: Int = 0,
        onSuccess: (List<Comic>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Page defaults to 0 here, while most list methods default to 1.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "page" to page.toString()
        )
        val url = buildApiUrl("user_favorites", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // The arguments are positional: the service first, then the success and error lambdas.
        client.newCall(request).enqueue(UserFavoritesCallback(this, onSuccess, onError))
    }
    
    /**
     * 提交作者认证申请
     */
    fun submitAuthorVerification(
        userId: String,
        userToken: String,
        realname: String,
        idcard: String,
        authType: Int,
        bank: String,
        card: String,
        bankcity: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The authType Int is sent as its decimal string under rz_type.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "realname" to realname,
            "idcard" to idcard,
            "rz_type" to authType.toString(),
            "bank" to bank,
            "card" to card,
            "bankcity" to bankcity
        )
        val url = buildApiUrl("submit_author_verification", params)
        
        // Subtracting a list removes all three keys from the logged copy; realname, bank and
        // bankcity still appear in the debug log.
        android.util.Log.d("ComicApiService", "提交作者认证请求URL: ${buildApiUrl("submit_author_verification", params - listOf("user_token", "idcard", "card"))}")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(SubmitAuthorVerificationCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 检查作者认证状态
     */
    fun checkAuthorVerificationStatus(
        userId: String,
        userToken: String,
        onSuccess: (Boolean) -> Unit, // true=允许提交(状态为拒绝或没找到), false=不允许提交(状态为待审核)
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken
        )
        // Only user_id and user_token are sent, and the decision is made from the response body
        // below.
        val url = buildApiUrl("check_author_verification_status", params)
        
        android.util.Log.d("ComicApiService", "检查作者认证状态请求URL: ${buildApiUrl("check_author_verification_status", params - "user_token")}")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // This method parses inline instead of using a named callback. onError is reached only
        // from onFailure; every other outcome ends in onSuccess with a verdict.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            // A network failure is the one case reported as an error rather than turned into a
            // verdict.
            override fun onFailure(call: Call, e: IOException) {
                android.util.Log.e("ComicApiService", "检查作者认证状态失败: ${e.message}", e)
                onError(e)
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body
                    // Any non-200 status, or a missing body, resolves to true in the else branch
                    // below.
                    if (response.code == 200 && body != null) {
                        val jsonString = body.string()
                        android.util.Log.d("ComicApiService", "检查作者认证状态响应: $jsonString")
                        
                        // 解析JSON响应
                        val root = json.parseToJsonElement(jsonString).jsonObject
                        // A missing top-level status gives null, which fails the "success" check
                        // and yields true.
                        val status = root["status"]?.jsonPrimitive?.content
                        
                        if (status != "success") {
                            android.util.Log.w("ComicApiService", "API返回状态不是success: $status")
                            onSuccess(true) // 如果API调用失败，默认允许提交
                            return
                        }
                        
                        // An absent user_auth_info key yields true. A JSON null value is present,
                        // so it fails in jsonObject below and reaches the catch.
                        val userAuthInfo = root["user_auth_info"]
                        if (userAuthInfo == null) {
                            android.util.Log.d("ComicApiService", "用户认证信息为空，允许提交")
                            onSuccess(true) // 如果用户认证信息为空，允许提交
                            return
                        }
                        
                        // 优先使用user_auth_info中的status字段（审核状态：0=待审核, 1=通过, 2=拒绝）
                        val userAuthInfoObj = userAuthInfo.jsonObject
                        // A missing status becomes "", which falls to the else branch. A
                        // non-primitive status throws and ends in the catch with true.
                        val authStatus = userAuthInfoObj["status"]?.jsonPrimitive?.content ?: ""
                        
                        android.util.Log.d("ComicApiService", "用户认证状态: $authStatus (0=待审核, 1=通过, 2=拒绝)")
                        
                        // 如果状态为0（待审核），则不允许提交
                        // 如果状态为1（通过）或2（拒绝），则允许提交
                        when (authStatus) {
                            "0" -> {
                                android.util.Log.d("ComicApiService", "状态为待审核，不允许提交")
                                // Only "0" blocks resubmission through this first check.
                                onSuccess(false)
                            }
                            "1", "2" -> {
                                android.util.Log.d("ComicApiService", "状态为${if (authStatus == "1") "通过" else "拒绝"}，允许提交")
                                onSuccess(true)
                            }
                            else -> {
                                // 如果状态为空或其他值，检查review_status_map
                                val reviewStatusMap = userAuthInfoObj["review_status_map"]?.jsonArray
                                // The review map is consulted only when user_auth_info.status is
                                // neither "0", "1" nor "2".
                                if (reviewStatusMap != null && reviewStatusMap.isNotEmpty()) {
                                    // 检查最新的审核状态（最后一个）
                                    val lastReview = reviewStatusMap.last().jsonObject
                                    // Only the last entry matters. For example,
                                    // [{"review_status":"x"},{"review_status":"审核中"}] yields false
                                    // because the final entry matches.
                                    val reviewStatus = lastReview["review_status"]?.jsonPrimitive?.content ?: ""
                                    
                                    // This matches "审核中" exactly or any text containing "待审核";
                                    // everything else falls through to true.
                                    if (reviewStatus == "审核中" || reviewStatus.contains("待审核")) {
                                        android.util.Log.d("ComicApiService", "review_status为待审核，不允许提交")
                                        onSuccess(false)
                                        return
                                    }
                                }
                                
                                // 默认允许提交
                                android.util.Log.d("ComicApiService", "状态未知，默认允许提交")
                                // Reached when the review map is missing or empty, or its last
                                // entry doesn't match.
                                onSuccess(true)
                            }
                        }
                    } else {
                        // A non-200 reply is logged with its code, e.g. 500, before the verdict
                        // defaults to true.
                        android.util.Log.e("ComicApiService", "检查作者认证状态失败，响应码: ${response.code}")
                        // 如果检查失败，默认允许提交（避免阻塞用户）
                        onSuccess(true)
                    }
                } catch (e: Exception) {
                    // Parse errors, such as a body that isn't a JSON object, are logged and
                    // resolve to true rather than to onError.
                    android.util.Log.e("ComicApiService", "处理检查作者认证状态响应异常: ${e.message}", e)
                    // 如果解析失败，默认允许提交
                    onSuccess(true)
                }
            }
        })
    }
    
    /**
     * 收藏漫画
     */
    fun addFavorite(
        userId: String,
        userToken: String,
        comicId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Favorites identify the comic under "comic_id", while the comment methods below use
        // "mid".
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "comic_id" to comicId
        )
        val url = buildApiUrl("add_favorite", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(AddFavoriteCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 取消收藏漫画
     */
    fun removeFavorite(
        userId: String,
        userToken: String,
        comicId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "comic_id" to comicId
        )
        // Removal sends the same three parameters as addFavorite, under a different action.
        val url = buildApiUrl("remove_favorite", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(RemoveFavoriteCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 发表评论
     */
    fun addComment(
        comicId: String,
        userId: String,
        userToken: String,
        text: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The comic id is sent as "mid" and the comment body as "text".
        val params = mapOf(
            "mid" to comicId,
            "user_id" to userId,
            "user_token" to userToken,
            "text" to text
        )
        val url = buildApiUrl("add_comment", params)
        
        // The logged copy drops user_token but keeps the comment text.
        android.util.Log.d("ComicApiService", "添加评论请求URL: ${buildApiUrl("add_comment", params - "user_token")}")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(AddCommentCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 获取评论列表
     * GET /app_management_api.php?action=get_comments
     */
    fun getComments(
        comicId: String,
        page: Int = 1,
        size: Int = 20,
        onSuccess: (CommentsResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Comments are paged by page and size, keyed to the comic through "mid".
        val params = mapOf(
            "mid" to comicId,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("get_comments", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(CommentsCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取应用评论列表（支持topic_id参数获取帖子评论）
     */
    fun getAppComments(
        page: Int = 1,
        size: Int = 20,
        isForDetail: Boolean = false,
        targetPostId: String? = null,
        onSuccess: (CommentsResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // A mutable map is used so that topic_id can be added conditionally below.
        val params = mutableMapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        
        // 如果是获取帖子评论，添加topic_id参数
        if (isForDetail && targetPostId != null) {
            params["topic_id"] = targetPostId
        }
        
        val url = buildApiUrl("app_comments", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // Both flags are passed to AppCommentsCallback positionally, together with the caller's
        // lambdas.
        client.newCall(request).enqueue(AppCommentsCallback(onError, this, isForDetail, targetPostId, onSuccess))
    }
    
    /**
     * 检查应用更新
     */
    fun checkAppUpdate(
        device: String = "android",
        onSuccess: (AppUpdateInfo) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The device defaults to "android" and is the only parameter.
        val params = mapOf("device" to device)
        val url = buildApiUrl("app_update_info", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(CheckAppUpdateCallback(onError = onError, service = this, onSuccess = onSuccess))
    }
    
    /**
     * 更新应用更新配置
     */
    fun updateAppUpdateConfig(
        userId: String,
        userToken: String,
        device: String = "android",
        version: String,
        downloadUrl: String,
        forceUpdate: Boolean,
        updateContent: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Boolean toString produces "true" or "false" for force_update. The version, download URL
        // and update text are sent URL-encoded.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "device" to device,
            "version" to version,
            "download_url" to downloadUrl,
            "force_update" to forceUpdate.toString(),
            "update_content" to updateContent
        )
        val url = buildApiUrl("update_app_update_config", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(UpdateAppUpdateConfigCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
    
    /**
     * 获取礼物列表
     */
    fun getGiftList(
        onSuccess: (List<Gift>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The gift list takes no parameters and uses the comic host.
        val url = buildApiUrl("gift_list")
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // The arguments are positional: the lambdas first, then the service.
        client.newCall(request).enqueue(GiftListCallback(onSuccess, onError, this))
    }
    
    /**
     * 赠送礼物
     */
    fun sendGift(
        userId: String,
        userToken: String,
        giftId: String,
        num: Int,
        mid: String,
        text: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // num is sent as its decimal string, e.g. 3 becomes "&num=3", and mid identifies the
        // target as in the comment methods.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "gift_id" to giftId,
            "num" to num.toString(),
            "mid" to mid,
            "text" to text
        )
        val url = buildApiUrl("send_gift", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        client.newCall(request).enqueue(SendGiftCallback(onSuccess = onSuccess, onError = onError, service = this))
    }
}
