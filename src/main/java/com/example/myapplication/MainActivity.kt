package com.example.myapplication

import android.animation.Animator
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.adapter.BannerAdapter
import com.example.myapplication.model.Banner
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicTag
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import java.util.Timer
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private val tagList = mutableListOf<ComicTag>()
    /**
     * A companion object holds this flag for the whole process rather than for one activity
     * instance. It therefore survives the activity being recreated, for example on rotation, and
     * resets only when the process restarts.
     */
    companion object {
        // 标记公告是否在当前会话中已显示过
        private var isAnnouncementShownInSession = false

    }
        /**
         * Reading any lateinit field below before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var bannerAdapter: BannerAdapter
        private lateinit var bannerIndicator: LinearLayout
        /**
         * java.util.Timer runs its tasks on its own background thread, not the main thread. Once a
         * Timer is cancelled it cannot be scheduled again.
         */
        private lateinit var bannerTimer: Timer
        private lateinit var bannerViewPager: ViewPager2
        /**
         * Unlike the other views, this one is not private, so other classes in the module can
         * reach it.
         */
        lateinit var blurBackground: ImageView
        private lateinit var categoryButton: Button
        private lateinit var categoryNavigation: LinearLayout
        private lateinit var comicApiService: ComicApiService
        private var currentBannerPosition = 0
        private var currentTagIndex = 0
        private lateinit var drawerBtnDark: LinearLayout
        private lateinit var drawerBtnFontSystem: LinearLayout
        private lateinit var drawerBtnClassic: LinearLayout
        private lateinit var drawerBtnSquareCircleFont: LinearLayout
        private lateinit var drawerBtnReadHistory: LinearLayout
        private lateinit var drawerBtnSystem: LinearLayout
        private lateinit var drawerBtnCream: LinearLayout
        private lateinit var drawerBtnAppleFont: LinearLayout
        private lateinit var drawerBtnModern: LinearLayout
        private lateinit var drawerBtnMyBookshelf: LinearLayout
        private lateinit var drawerLayout: DrawerLayout
        private lateinit var drawerTvUsername: TextView
        private lateinit var errorLayout: LinearLayout
        private lateinit var errorText: TextView
        private lateinit var hotRecyclerView: RecyclerView
        private lateinit var hottestButton: Button
        private lateinit var indicatorAnimator: Animator
        private lateinit var latestRecyclerView: RecyclerView
        private lateinit var loadingProgress: ProgressBar
        private lateinit var mainContentView: View// 主界面根布局
        private lateinit var navIconHome: ImageView
        private lateinit var navTextHome: TextView
        private lateinit var navIconCircle: ImageView
        private lateinit var navItemHome: LinearLayout
        private lateinit var navItemCircle: LinearLayout
        private lateinit var newComicButton: Button
        private lateinit var rankingButton: Button
        private lateinit var scrollViewContent: ScrollView
        private lateinit var searchEditText: EditText

        private lateinit var sharedPreferencesManager: SharedPreferencesManager
        private lateinit var tagComicRecyclerView: RecyclerView
        private lateinit var tagsContainer: LinearLayout
        private lateinit var tagsIndicator: View      // 分类底部滑块
        private lateinit var tagsScrollView: HorizontalScrollView
        private val SWIPE_THRESHOLD = 50
        private val VERTICAL_SCROLL_THRESHOLD = 100 // 垂直滚动阈值
        private var currentTagPage = 1
        private var currentTagId = ""
        private val tagComicList = mutableListOf<Comic>()
        private val PAGE_SIZE = 12
        private var currentRequestTagId = "" // 当前正在请求的标签ID
        private var ongoingRequestTagId = "" // 正在处理的请求标签ID
        // 内存缓存：标签ID -> (时间, 漫画列表)
        private val memoryCache = mutableMapOf<String, Pair<Long, List<Comic>>>()
        private val MAX_MEMORY_CACHE_SIZE = 10
        /**
         * The pool has three threads, and any further tasks wait in its queue. Its threads keep
         * running until the pool is shut down.
         */
        private val executorService = Executors.newFixedThreadPool(3)

        private var currentThemeStyle: String = "modern" // 默认当前样式

        // 滑动切换相关
        private var startX = 0f
        private var startY = 0f
        private var endX = 0f
        private var endY = 0f
    /**
     * These views are nullable rather than lateinit, so every use has to handle null.
     */
    private var refreshTip: LinearLayout? = null
    private var navItemBookshelf: LinearLayout? = null
    private var navItemMy: LinearLayout? = null
    private var navIconBookshelf: ImageView? = null
    private var navTextBookshelf: TextView? = null
    private var navIconMy: ImageView? = null
    private var navTextMy: TextView? = null
    private var navTextCircle: TextView? = null
    private var lastPreloadTime = 0L

    private lateinit var moreIconImageView: ImageView // 更多图标
    private val bannerList = mutableListOf<Banner>() // 轮播图列表

    // 预加载防抖间隔（500ms）
    private val PRELOAD_DEBOUNCE_INTERVAL = 500L

    // 防快速连续点击（500ms间隔）
    private var lastClickTime = 0L
    private val CLICK_DELAY = 500L

    // 标记是否正在加载标签漫画
    private var isLoadingTagComics = false
}
