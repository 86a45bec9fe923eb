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
import android.widget.Toast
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
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import androidx.recyclerview.widget.GridLayoutManager
import com.example.myapplication.util.FontManager
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import com.example.myapplication.util.ToastManager
import android.graphics.Outline
import android.view.ViewOutlineProvider
import android.graphics.Rect
import android.widget.GridLayout
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.ExecutorService
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.ComicResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import android.graphics.Bitmap
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.MotionEvent
import com.squareup.picasso.Picasso
import android.view.ViewGroup
import com.example.myapplication.util.ScreenAdapter

/**
 * Most fields below are bound in onCreate and read later from listeners and callbacks. Network
 * callbacks post back with runOnUiThread, while most SharedPreferences cache work runs on
 * executorService, the fixed pool of three threads.
 */
class MainActivity : AppCompatActivity() {

    // 标签列表缓存，用于对话框显示
    private val tagList = mutableListOf<ComicTag>()
    /**
     * Companion state belongs to the class, not to an instance. isAnnouncementShownInSession
     * therefore stays true for every later MainActivity in the same process, including ones
     * created after the bottom tabs finish this screen or after a night-mode change recreates it.
     */
    companion object {
        // 标记公告是否在当前会话中已显示过
        private var isAnnouncementShownInSession = false
        // 日志标签
        private const val TAG_MAIN_ACTIVITY = "MainActivity"

    }
        /**
         * Wraps bannerList itself, so fetchBannerData and addDefaultBanners change the carousel by
         * mutating that list and calling notifyDataSetChanged. initBanner runs before
         * fetchBannerData in onCreate, so the adapter exists before any banner callback arrives.
         */
        private lateinit var bannerAdapter: BannerAdapter
        private lateinit var bannerIndicator: LinearLayout
        /**
         * Non-null only while auto-advance is scheduled. startBannerTimer cancels any earlier
         * timer before creating a new one, so at most one schedule runs, and onDestroy cancels it
         * for good.
         */
        private var bannerTimer: Timer? = null
        private lateinit var bannerViewPager: ViewPager2
        /**
         * Not private, unlike the other views. The scroll listener in onCreate resizes this same
         * view by looking it up again through its id.
         */
        lateinit var blurBackground: ImageView
        private lateinit var categoryButton: Button
        private lateinit var categoryNavigation: LinearLayout
    // 漫画API服务实例
        private lateinit var comicApiService: ComicApiService
        /**
         * Shared between onPageSelected, which copies the pager's page after a user swipe, and the
         * timer, which adds one and wraps at bannerList.size. With three banners it cycles 0, 1,
         * 2, 0.
         */
        private var currentBannerPosition = 0
    // 当前选中标签在标签列表中的序号（从1开始）
    /**
     * This is an index into tagsContainer's children. It is range-checked before use because the
     * container may still be empty.
     * Stays within 0 until tagsContainer.childCount - 1. Index 0 is the featured tab, whose id is
     * the empty string.
     */
        private var currentTagIndex = 0
        /**
         * Each drawer option is an outer LinearLayout whose first child is an inner LinearLayout.
         * The selected look is only that inner child's background, switched between icon_border
         * and icon_border_selected by the reset helpers and setButtonSelected.
         */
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
    // 标签动画
        private var indicatorAnimator: Animator? = null
        private lateinit var latestRecyclerView: RecyclerView
        private lateinit var loadingProgress: ProgressBar
        /**
         * Target of the drawer transform in onDrawerSlide, onDrawerOpened and onDrawerClosed
         * (translation, Y rotation, vertical scale and a rounded outline). It is also the root
         * handed to FontManager when a font is chosen.
         */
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

        /**
         * Holds the per-tag comic cache under tag_comic_<id> plus a matching _timestamp key. It is
         * also where the colour buttons save the night mode that onCreate reads back.
         */
        private lateinit var sharedPreferencesManager: SharedPreferencesManager
    // 按标签分类的漫画区域
        private lateinit var tagComicRecyclerView: RecyclerView
    // 标签容器
        private lateinit var tagsContainer: LinearLayout
        /**
         * Moved by updateTagsIndicator through its leftMargin. Its layout params must be
         * ConstraintLayout.LayoutParams, otherwise that method returns before animating.
         */
        private lateinit var tagsIndicator: View      // 分类底部滑块
    // 标签滚动容器
        private lateinit var tagsScrollView: HorizontalScrollView
    /**
     * Measured in raw touch pixels, not dp. Sideways travel must exceed 100 px: a 120 px swipe
     * switches tags, while exactly 100 px does not. The test runs both in dispatchTouchEvent and
     * again in handleSwipeGesture.
     */
    private val SWIPE_THRESHOLD = 100 // 滑动阈值，超过此值才会切换标签
    /**
     * Vertical travel above 50 px vetoes a tag switch even when the sideways test passed. A swipe
     * 150 px right and 60 px down does nothing, while 150 px right and 40 px down switches.
     */
    private val VERTICAL_SCROLL_THRESHOLD = 50 // 垂直滚动阈值，防止误触
    // 当前标签漫画列表页
        private var currentTagPage = 1
    // 用于修改当前标签ID的成员变量
    /**
     * Empty means no tag is selected. This is checked before loading more tag comics.
     * An empty value makes a tag switch show the tag list directly. A non-empty value makes it
     * slide the old list out first.
     */
        private var currentTagId = ""
    // 标签漫画列表的成员变量
        private val tagComicList = mutableListOf<Comic>()
    // 每次加载的标签漫画数量
        private val PAGE_SIZE = 12
    // 记录当前正在请求哪个tagId，用于取消旧请求
        private var currentRequestTagId = "" // 当前正在请求的标签ID
        /**
         * currentRequestTagId names the tag the screen wants until a new fetch or showHomeContent
         * replaces it. This field instead names the tag whose first-page request is still in
         * flight, and it is cleared when that request ends. fetchComicsByTag uses it together with
         * isLoadingTagComics to drop a repeat request for the same tag.
         */
        private var ongoingRequestTagId = "" // 正在处理的请求标签ID
        // 内存缓存：标签ID -> (时间, 漫画列表)
        private val memoryCache = mutableMapOf<String, Pair<Long, List<Comic>>>()
        /**
         * Cap for memoryCache: once the map holds 10 entries, updateMemoryCache evicts the one
         * with the smallest timestamp before inserting the new one.
         */
        private val MAX_MEMORY_CACHE_SIZE = 10
    // 线程池用于后台缓存操作
        private val executorService = Executors.newFixedThreadPool(3)

    // 当前主题样式
        private var currentThemeStyle: String = "modern" // 默认当前样式

        // 滑动切换相关
        private var startX = 0f
        /**
         * startX and startY are captured on ACTION_DOWN, and endX and endY on ACTION_UP, in
         * dispatchTouchEvent. showTagComicList also reads endX - startX to choose which side the
         * grid re-enters from.
         */
        private var startY = 0f
        private var endX = 0f
        private var endY = 0f
    // 刷新提示组件
    private lateinit var refreshTip: LinearLayout
    /**
     * Bottom bar items. Each has a matching icon and text, and setNavItemSelected keeps their
     * selected flags in step with the item itself.
     */
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navIconMy: ImageView
    private lateinit var navTextMy: TextView
    private lateinit var navTextCircle: TextView
    // 防抖变量
    private var lastPreloadTime = 0L

    private lateinit var moreIconImageView: ImageView // 更多图标
    /**
     * Passed to BannerAdapter by reference, so it is refilled in place with clear and addAll and
     * never reassigned.
     */
    private val bannerList = mutableListOf<Banner>() // 轮播图列表

    // 预加载防抖间隔（500ms）
    private val PRELOAD_DEBOUNCE_INTERVAL = 500L

    // 防止重复点击：上次点击时间与最小点击间隔
    private var lastClickTime = 0L
    /**
     * One lastClickTime is shared by the latest, hot and tag grids, and a gap of exactly 500 ms
     * still counts as too soon. A second tap 500 ms after a launch is dropped, while one at 501 ms
     * opens the detail page, on any of the three grids.
     */
    private val CLICK_DELAY = 500L

    // 标记是否正在加载标签漫画
    private var isLoadingTagComics = false

    // 全部标签对话框，选中标签后关闭
    private var tagsDialog: AlertDialog? = null

    /**
     * The order in this method matters. The saved night mode is applied before setContentView, and
     * every view field is bound before the listeners and fetches that read it. comicApiService is
     * created before checkAppUpdate uses it, and initBanner builds bannerAdapter before
     * fetchBannerData can notify it. The data requests are then started one after another without
     * waiting on each other.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 应用保存的主题模式
        val prefsManager = SharedPreferencesManager.getInstance(this)
        val themeMode = prefsManager.getThemeMode()
        // Setting localNightMode on this activity's AppCompat delegate applies the mode to this
        // activity alone. The drawer colour buttons set it again later, which makes AppCompat
        // recreate the activity when the mode actually changes.
        delegate.localNightMode = themeMode
        
        // 设置状态栏透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 设置系统UI标志，让布局延伸到状态栏下方
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
        
        setContentView(R.layout.activity_main)
        // 适配不同屏幕尺寸的设备
        // Posted, so it runs once the window is attached: the window insets exist only then.
        window.decorView.post { adaptToDifferentScreenTypes() }

        // 初始化视图
        latestRecyclerView = findViewById(R.id.latest_recycler_view)
        hotRecyclerView = findViewById(R.id.hot_recycler_view)
        tagComicRecyclerView = findViewById(R.id.tag_comic_recycler_view)
        scrollViewContent = findViewById(R.id.scroll_view_content)
        // 优化ScrollViewContent，添加防抖动处理
        var lastScrollY = 0
        // lastScrollY is a local captured by the listener lambda, so it survives between scroll
        // events. A change is handled only when the scroll moved 3 px or more from the last
        // handled position: 0 to 2 is ignored, while 0 to 5 is handled and becomes the new
        // reference.
        val scrollDebounceThreshold = 3 // 防抖阈值
        
        scrollViewContent.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            // 滚动距离达到阈值时才处理
            if (Math.abs(scrollY - lastScrollY) >= scrollDebounceThreshold) {
                lastScrollY = scrollY
                
                val blurView = findViewById<ImageView>(R.id.blur_background)
                
                // 模糊背景高度随滚动增加，但不超过最大高度
                val transitionRange = 150 * resources.displayMetrics.density
                // Worked numbers at density 3: transitionRange is 450 px and maxHeight is 750 px.
                // scrollY 100 gives 550 px, and scrollY 400 gives 850 px, which is clamped to 750.
                // The backdrop therefore grows from 150 dp by one pixel per scrolled pixel, up to
                // 250 dp.
                val extraHeight = (scrollY + transitionRange).toInt()
                val maxHeight = (250 * resources.displayMetrics.density).toInt()
                val targetHeight = minOf(extraHeight, maxHeight)
                
                // 只在高度实际变化时更新布局
                if (blurView.height != targetHeight) {
                    // The existing params object is edited and requestLayout asks for a new pass.
                    // The check above skips this when the height is unchanged, so scrolling beyond
                    // the cap causes no further layouts.
                    val params = blurView.layoutParams
                    params.height = targetHeight
                    blurView.requestLayout()
                }
            }
        }
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)

        // 初始化工具栏组件
        searchEditText = findViewById(R.id.search_edit_text)
        
        // 初始化更多图标
        moreIconImageView = findViewById(R.id.more_icon_imageview)
        
        // 初始化抽屉布局组件
        drawerLayout = findViewById(R.id.drawer_layout)
        mainContentView = findViewById(R.id.main_content)
        refreshTip = findViewById(R.id.refresh_tip)
        // 模糊背景引用
        blurBackground = findViewById(R.id.blur_background)
        
        drawerTvUsername = findViewById(R.id.drawer_tv_username)
        drawerBtnReadHistory = findViewById(R.id.drawer_btn_read_history)
        drawerBtnMyBookshelf = findViewById(R.id.drawer_btn_my_bookshelf)
        drawerBtnClassic = findViewById(R.id.drawer_btn_classic)
        drawerBtnModern = findViewById(R.id.drawer_btn_modern)
        drawerBtnDark = findViewById(R.id.drawer_btn_dark)
        drawerBtnCream = findViewById(R.id.drawer_btn_cream)
        drawerBtnSystem = findViewById(R.id.drawer_btn_system)
        drawerBtnAppleFont = findViewById(R.id.drawer_btn_apple_font)
        drawerBtnSquareCircleFont = findViewById(R.id.drawer_btn_square_circle_font)
        drawerBtnFontSystem = findViewById(R.id.drawer_btn_font_system)
        
        // 设置抽屉按钮点击事件
        setupDrawerButtonListeners()
        
        // 抽屉动画效果，实现内层视图向右偏移，使左侧菜单完整显示
        val cameraDistance = 8000 * resources.displayMetrics.density
        // cameraDistance is in pixels, hence density times 8000. A large distance keeps the -25
        // degree rotationY in the slide callbacks from showing a strong perspective stretch.
        mainContentView.cameraDistance = cameraDistance
        drawerLayout.setScrimColor(Color.TRANSPARENT) // 移除遮罩，使背景更加透明
        
        // 设置抽屉滑动监听器
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            // slideOffset runs from 0 (closed) to 1 (open). At 0.5 with a 300 px drawer, the
            // content moves 150 px right and turns -12.5 degrees about the middle of its left
            // edge. scaleY becomes 0.95 and the corners 8 dp. At 1 the values equal those set in
            // onDrawerOpened.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // 使用translationX实现内层视图向右偏移，而不是压缩宽度
                // 这样左侧菜单可以完整显示
                val offset = drawerView.width * slideOffset
                mainContentView.translationX = offset
                
                // 应用轻微的3D效果
                val rotateValue = -25f * slideOffset
                mainContentView.pivotX = 0f
                mainContentView.pivotY = mainContentView.height / 2f
                mainContentView.rotationY = rotateValue
                
                // 轻微缩放效果
                val scaleValue = 1 - slideOffset * 0.1f
                mainContentView.scaleY = scaleValue
                
                // 增加圆角效果，随着滑动增加圆角大小
                val cornerRadius = slideOffset * 16 * resources.displayMetrics.density
                setViewRoundedCorners(mainContentView, cornerRadius)
            }

            // Pins the open state to exactly what onDrawerSlide yields at offset 1, regardless of
            // the last offset the slide callback delivered.
            override fun onDrawerOpened(drawerView: View) {
                // 抽屉完全打开时的状态
                val openOffset = drawerView.width
                mainContentView.translationX = openOffset.toFloat()
                mainContentView.pivotX = 0f
                mainContentView.pivotY = mainContentView.height / 2f
                mainContentView.rotationY = -25f
                mainContentView.scaleY = 0.9f
                setViewRoundedCorners(mainContentView, 16 * resources.displayMetrics.density)
            }

            // Returns the content to identity with a radius-0 outline. Pivot values stay as set,
            // which has no visible effect at zero rotation and scale 1.
            override fun onDrawerClosed(drawerView: View) {
                // 恢复原始状态
                mainContentView.translationX = 0f
                mainContentView.rotationY = 0f
                mainContentView.scaleY = 1f
                setViewRoundedCorners(mainContentView, 0f)
            }

            override fun onDrawerStateChanged(newState: Int) {
                // 不需要处理
            }
        })
        
        // 初始化标签相关视图
        tagsScrollView = findViewById(R.id.tags_scroll_view)
        tagsContainer = findViewById(R.id.tags_container)
        tagsIndicator = findViewById(R.id.tags_indicator)
        
        // 设置标签区域展开图标的点击事件
        findViewById<ImageView>(R.id.tags_icon).setOnClickListener {
            showTagsDialog()
        }
        
        // 设置按标签分类区域的RecyclerView，使用3列网格布局
        val tagComicGridLayoutManager = GridLayoutManager(this, 3)
        // Prefetch count, view cache size and fixed size are set the same way on all three grids.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the grid's own
        // size.
        tagComicGridLayoutManager.setInitialPrefetchItemCount(5)
        tagComicRecyclerView.layoutManager = tagComicGridLayoutManager
        tagComicRecyclerView.setItemViewCacheSize(20)
        tagComicRecyclerView.setHasFixedSize(true)
        
        // 启用绘制缓存
        tagComicRecyclerView.setDrawingCacheEnabled(true)
        tagComicRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
        tagComicRecyclerView.isNestedScrollingEnabled = false // 禁用嵌套滚动，避免滚动冲突
        
        tagComicRecyclerView.setWillNotDraw(false)
        tagComicRecyclerView.clipToPadding = false
        
        // 添加网格间距装饰
        val tagComicItemDecoration = TagComicItemDecoration()
        tagComicRecyclerView.addItemDecoration(tagComicItemDecoration)
        
        // 添加滚动监听，实现加载更多数据
        tagComicRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Load-more fires only when a scroll settles with the last item visible, for example
            // 12 items with last visible position 11. With an empty adapter,
            // findLastVisibleItemPosition gives -1, which equals 0 - 1, so an idle empty grid also
            // passes this test; then only currentTagId and the loading flag stop it.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
                    val lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition()
                    val totalItemCount = gridLayoutManager.itemCount
                    
                    // 当滚动到底部，且不是正在加载时，加载更多数据
                    if (lastVisibleItemPosition == totalItemCount - 1 && !isLoadingTagComics) {
                        // 检查是否是按标签加载
                        if (currentTagId.isNotEmpty()) {
                            loadMoreTagComics()
                        }
                    }
                }
            }
        })
        
        // 初始化轮播图相关组件
        bannerViewPager = findViewById(R.id.banner_viewpager)
        bannerIndicator = findViewById(R.id.banner_indicator)
        
        // 初始化分类导航
        categoryButton = findViewById(R.id.category_button)
        rankingButton = findViewById(R.id.ranking_button)
        newComicButton = findViewById(R.id.new_comic_button)
        hottestButton = findViewById(R.id.hottest_button)
        
        categoryNavigation = findViewById(R.id.category_navigation)
        
        // 设置分类按钮背景
        categoryButton.setBackgroundResource(R.drawable.btn_category_bg)
        rankingButton.setBackgroundResource(R.drawable.btn_category_bg)
        newComicButton.setBackgroundResource(R.drawable.btn_category_bg)
        hottestButton.setBackgroundResource(R.drawable.btn_category_bg)
        
        // 设置图标大小
        val iconSize = 50 // 图标大小(px)
        categoryButton.compoundDrawables[0]?.apply {
            setBounds(0, 0, iconSize, iconSize)
            categoryButton.setCompoundDrawables(this, null, null, null)
        }
        
        rankingButton.compoundDrawables[0]?.apply {
            setBounds(0, 0, iconSize, iconSize)
            rankingButton.setCompoundDrawables(this, null, null, null)
        }
        
        newComicButton.compoundDrawables[0]?.apply {
            setBounds(0, 0, iconSize, iconSize)
            newComicButton.setCompoundDrawables(this, null, null, null)
        }
        
        hottestButton.compoundDrawables[0]?.apply {
            setBounds(0, 0, iconSize, iconSize)
            hottestButton.setCompoundDrawables(this, null, null, null)
        }
        
        // 初始化底部导航
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)
        
        navIconHome = findViewById(R.id.nav_icon_home)
        navIconBookshelf = findViewById(R.id.nav_icon_bookshelf)
        navIconCircle = findViewById(R.id.nav_icon_circle)
        navIconMy = findViewById(R.id.nav_icon_my)

        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)
        
        // 初始化API服务
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 检查应用更新
        checkAppUpdate()
        
        // 设置最新更新列表的RecyclerView，使用3列网格布局
        val latestGridLayoutManager = GridLayoutManager(this, 3)
        latestGridLayoutManager.setInitialPrefetchItemCount(5)
        latestRecyclerView.layoutManager = latestGridLayoutManager
        latestRecyclerView.setItemViewCacheSize(20)
        latestRecyclerView.setHasFixedSize(true)
        latestRecyclerView.addOnScrollListener(LatestScrollListener())
        
        // 设置热门更新列表的RecyclerView，使用3列网格布局
        val hotGridLayoutManager = GridLayoutManager(this, 3)
        hotGridLayoutManager.setInitialPrefetchItemCount(5)
        hotRecyclerView.layoutManager = hotGridLayoutManager
        hotRecyclerView.setItemViewCacheSize(20)
        hotRecyclerView.setHasFixedSize(true)
        hotRecyclerView.addOnScrollListener(HotScrollListener())
        
        // 为MainActivity中的两个RecyclerView添加相同的GridItemDecoration
        val gridItemDecoration = GridItemDecoration()
        // A single GridItemDecoration instance serves both home grids, while the tag grid has its
        // own TagComicItemDecoration.
        latestRecyclerView.addItemDecoration(gridItemDecoration)
        hotRecyclerView.addItemDecoration(gridItemDecoration)
        
        // 设置搜索功能
        searchEditText.isFocusable = false
        // With both focus flags off, the field cannot gain focus or raise the keyboard. A tap
        // reaches only the click listener, which opens SearchActivity.
        searchEditText.isFocusableInTouchMode = false
        searchEditText.setOnClickListener {
            // 启动搜索页面
            startActivity(Intent(this, SearchActivity::class.java))
        }
        
        // 为更多图标添加点击事件，打开抽屉
        moreIconImageView.setOnClickListener {
            drawerLayout.openDrawer(Gravity.START)
        }
        
        // 设置一致性按钮区域
        setupConsistentButtonAreas()
        
        // 设置底部导航点击事件
        setupBottomNavigation()
        
        // 默认选中首页导航项
        setNavItemSelected(navItemHome)
        
        // 初始化轮播图
        initBanner()
        
        // 应用字体到主内容区域
        val fontManager = FontManager.getInstance(this)
        fontManager.applyFontToView(mainContentView)
        
        // 应用字体到抽屉按钮
        fontManager.applyFontToButtons(drawerBtnAppleFont, drawerBtnSquareCircleFont)
        
        // 加载轮播图数据
        fetchBannerData()
        
        // 加载最新漫画
        fetchLatestComics()
        
        // 加载热门漫画
        fetchHotComics()
        
        // 初始化漫画标签
        loadComicTags()

        // 显示公告（每个进程一次）
        showAnnouncement()
        
        Log.d("MainActivity", "触摸监听器已改为使用dispatchTouchEvent方法")
        
        // 设置标签滚动监听，更新指示器位置
        tagsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // The tree observer reports scrolls of any view in this window, not only the tag
            // strip, so this also runs while the page scrolls vertically. It moves the indicator
            // under the current tag when the index is in range. It also calls
            // preloadVisibleTagsData, which throttles itself to one pass per 500 ms.
            runOnUiThread {
                if (currentTagIndex >= 0 && currentTagIndex < tagsContainer.childCount) {
                    val tagView = tagsContainer.getChildAt(currentTagIndex) as? LinearLayout
                    tagView?.let { updateTagsIndicator(it) }
                }
                
                // 预加载当前可见区域的标签数据
                preloadVisibleTagsData()
            }
        }
        
        // 更新侧边栏用户信息
        updateDrawerUserInfo()
    }

    /**
     * Drawer buttons form three single-choice groups: layout style, colour mode and font. Each click
     * clears its own group's highlight and then highlights itself, so other groups keep their
     * selection.
     * This only registers click handlers. Colour-mode clicks are also saved through
     * sharedPreferencesManager, but style clicks only set currentThemeStyle.
     */
    private fun setupDrawerButtonListeners() {
        // 阅读历史按钮
        drawerBtnReadHistory.setOnClickListener {
            // 跳转到阅读历史
            val intent = Intent(this, ReadingHistoryActivity::class.java)
            startActivity(intent)
        }

        // 我的书柜按钮
        drawerBtnMyBookshelf.setOnClickListener {
            // 跳转到书柜
            val intent = Intent(this, BookshelfActivity::class.java)
            startActivity(intent)
        }

        // 经典简约按钮
        drawerBtnClassic.setOnClickListener {
            // 设置为经典简约主题
            // 重置其他按钮状态
            resetThemeButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnClassic)
            // 切换到经典简约主题
            ToastManager.showToast(this@MainActivity, "已切换到经典简约主题", Toast.LENGTH_SHORT)
            // 更新当前主题样式
            currentThemeStyle = "classic"
            
            // 隐藏标签相关UI元素
            val tagsScrollView = findViewById<HorizontalScrollView>(R.id.tags_scroll_view)
            // Hides only the strip and its indicator; currentTagId, currentTagIndex and a visible
            // tag grid are left as they were. The modern button below shows both again.
            val tagsIndicator = findViewById<View>(R.id.tags_indicator)
            tagsScrollView.visibility = View.GONE
            tagsIndicator.visibility = View.GONE
            
            // 刷新漫画列表
            refreshComicLists()
        }

        // 现代视界按钮
        drawerBtnModern.setOnClickListener {
            // 设置为现代视界主题
            // 重置其他按钮状态
            resetThemeButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnModern)
            // 切换到现代视界主题
            ToastManager.showToast(this@MainActivity, "已切换到现代视界主题", Toast.LENGTH_SHORT)
            // 更新当前主题样式
            currentThemeStyle = "modern"
            
            // 显示标签相关UI元素
            val tagsScrollView = findViewById<HorizontalScrollView>(R.id.tags_scroll_view)
            val tagsIndicator = findViewById<View>(R.id.tags_indicator)
            tagsScrollView.visibility = View.VISIBLE
            tagsIndicator.visibility = View.VISIBLE
            
            // 刷新漫画列表
            refreshComicLists()
        }

        // 深色配色按钮
        drawerBtnDark.setOnClickListener {
            // 重置其他按钮状态
            resetColorButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnDark)
            // 切换到深色模式
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            // 保存主题模式偏好
            sharedPreferencesManager.saveThemeMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        // 浅色配色按钮
        drawerBtnCream.setOnClickListener {
            // 重置其他按钮状态
            resetColorButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnCream)
            // 切换到浅色模式
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            // 保存主题模式偏好
            sharedPreferencesManager.saveThemeMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // 跟随系统按钮
        drawerBtnSystem.setOnClickListener {
            // 重置其他按钮状态
            resetColorButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnSystem)
            // 提示已切换
            ToastManager.showToast(this@MainActivity, "已切换到跟随系统配色", Toast.LENGTH_SHORT)
            // 跟随系统
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            // 保存主题模式偏好
            sharedPreferencesManager.saveThemeMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            
            // 同时设置系统亮度为跟随系统
            try {
                // 设置当前窗口的亮度为跟随系统
                // BRIGHTNESS_OVERRIDE_NONE removes this window's own brightness override, so the
                // system brightness applies again.
                val layoutParams = window.attributes
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = layoutParams
                
                Log.d(TAG_MAIN_ACTIVITY, "系统亮度已设置为跟随系统")
            } catch (e: Exception) {
                Log.e(TAG_MAIN_ACTIVITY, "设置系统亮度失败: ${e.message}", e)
            }
        }

        // 泼墨体字体按钮
        drawerBtnAppleFont.setOnClickListener {
            Log.d(TAG_MAIN_ACTIVITY, "Apple font button clicked")
            // 重置其他字体按钮状态
            resetFontButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnAppleFont)
            Log.d(TAG_MAIN_ACTIVITY, "Button selected state set")
            // 切换到泼墨体字体
            val fontManager = FontManager.getInstance(this@MainActivity)
            fontManager.setPomotiFont()
            Log.d(TAG_MAIN_ACTIVITY, "Pomoti font preference set")
            // 应用字体到主内容区域
            fontManager.applyFontToView(mainContentView)
            Log.d(TAG_MAIN_ACTIVITY, "Font applied to main content view")
            ToastManager.showToast(this@MainActivity, "已切换到泼墨体字体", Toast.LENGTH_SHORT)
            Log.d(TAG_MAIN_ACTIVITY, "Toast shown")
        }

        // 方圆体字体按钮
        drawerBtnSquareCircleFont.setOnClickListener {
            Log.d(TAG_MAIN_ACTIVITY, "Square circle font button clicked")
            // 重置其他字体按钮状态
            resetFontButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnSquareCircleFont)
            Log.d(TAG_MAIN_ACTIVITY, "Button selected state set")
            // 切换到方圆体字体
            val fontManager = FontManager.getInstance(this@MainActivity)
            fontManager.setSquareCircleFont()
            Log.d(TAG_MAIN_ACTIVITY, "Square circle font preference set")
            // 应用字体到主内容区域
            fontManager.applyFontToView(mainContentView)
            Log.d(TAG_MAIN_ACTIVITY, "Font applied to main content view")
            ToastManager.showToast(this@MainActivity, "已切换到方圆体字体", Toast.LENGTH_SHORT)
            Log.d(TAG_MAIN_ACTIVITY, "Toast shown")
        }

        // 跟随系统字体按钮
        drawerBtnFontSystem.setOnClickListener {
            Log.d(TAG_MAIN_ACTIVITY, "Font system button clicked")
            // 重置其他字体按钮状态
            resetFontButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnFontSystem)
            Log.d(TAG_MAIN_ACTIVITY, "Button selected state set")
            // 切换到默认字体
            val fontManager = FontManager.getInstance(this@MainActivity)
            fontManager.setDefaultFont()
            Log.d(TAG_MAIN_ACTIVITY, "Default font preference set")
            // 应用字体到主内容区域
            fontManager.applyFontToView(mainContentView)
            Log.d(TAG_MAIN_ACTIVITY, "Font applied to main content view")
            ToastManager.showToast(this@MainActivity, "已切换到跟随系统字体", Toast.LENGTH_SHORT)
            Log.d(TAG_MAIN_ACTIVITY, "Toast shown")
        }
    }

    // 重置主题按钮状态
    private fun resetThemeButtons() {
        // Each lookup uses as?, so an option whose first child is not a LinearLayout is skipped
        // without error.
        val classicInnerLayout = drawerBtnClassic.getChildAt(0) as? LinearLayout
        classicInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val modernInnerLayout = drawerBtnModern.getChildAt(0) as? LinearLayout
        modernInnerLayout?.setBackgroundResource(R.drawable.icon_border)
    }

    // 重置配色按钮状态
    private fun resetColorButtons() {
        val darkInnerLayout = drawerBtnDark.getChildAt(0) as? LinearLayout
        darkInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val creamInnerLayout = drawerBtnCream.getChildAt(0) as? LinearLayout
        creamInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val systemInnerLayout = drawerBtnSystem.getChildAt(0) as? LinearLayout
        systemInnerLayout?.setBackgroundResource(R.drawable.icon_border)
    }

    // 重置字体按钮状态
    private fun resetFontButtons() {
        val appleFontInnerLayout = drawerBtnAppleFont.getChildAt(0) as? LinearLayout
        appleFontInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val squareCircleFontInnerLayout = drawerBtnSquareCircleFont.getChildAt(0) as? LinearLayout
        squareCircleFontInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val fontSystemInnerLayout = drawerBtnFontSystem.getChildAt(0) as? LinearLayout
        fontSystemInnerLayout?.setBackgroundResource(R.drawable.icon_border)
    }

    // 设置按钮为选中状态
    private fun setButtonSelected(button: LinearLayout) {
        // Called right after the group's reset helper. After a click, one option of that group
        // carries icon_border_selected.
        val innerLayout = button.getChildAt(0) as? LinearLayout
        innerLayout?.setBackgroundResource(R.drawable.icon_border_selected)
    }

    // 更新侧滑栏用户信息
    private fun updateDrawerUserInfo() {
        // Name precedence is nickname, then username, then the placeholder text, and logged-out
        // users always see the placeholder. An empty nickname is still non-null and is shown as
        // is, blank.
        val manager = SharedPreferencesManager.getInstance(this)
        if (manager.isLoggedIn()) {
            val nichen = manager.getNichen()
            val displayName = when {
                nichen != null -> nichen
                else -> manager.getUsername() ?: "用户名称"
            }
            drawerTvUsername.text = displayName
        } else {
            drawerTvUsername.text = "用户名称"
        }
    }

    // 设置底部导航栏
    private fun setupBottomNavigation() {
        // 首页
        navItemHome.setOnClickListener {
            // Home is this screen, so its item only plays the 100 ms press-in and 100 ms release
            // and reselects itself.
            navItemHome.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemHome.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }.start()
            setNavItemSelected(navItemHome)
        }
        // 书架
        navItemBookshelf.setOnClickListener {
            // For the items that leave, the next activity starts only after both animation steps,
            // about 200 ms, with the transition animation suppressed. finish() then closes this
            // screen, so switching tabs replaces screens instead of stacking them.
            navItemBookshelf.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemBookshelf.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction {
                    val intent = Intent(this, BookshelfActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }.start()
            }.start()
            // The highlight moves at once, before the delayed launch, so it shows on this screen
            // while the animation plays.
            setNavItemSelected(navItemBookshelf)
        }
        // 圈子
        navItemCircle.setOnClickListener {
            navItemCircle.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemCircle.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction {
                    val intent = Intent(this, CircleActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }.start()
            }.start()
            setNavItemSelected(navItemCircle)
        }
        // 我的
        navItemMy.setOnClickListener {
            navItemMy.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemMy.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction {
                    val sharedPrefsManager = SharedPreferencesManager.getInstance(this@MainActivity)
                    // Login state is read when the animation ends: logged-in users get
                    // UserProfileActivity, and others get MyActivity.
                    val intent = if (sharedPrefsManager.isLoggedIn()) {
                        Intent(this, UserProfileActivity::class.java)
                    } else {
                        Intent(this, MyActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }.start()
            }.start()
            setNavItemSelected(navItemMy)
        }

        // Category and ranking open on top of this screen, which stays alive, unlike with the
        // bottom tabs.
        categoryButton.setOnClickListener { startActivity(Intent(this, CategoryActivity::class.java)) }

        rankingButton.setOnClickListener { startActivity(Intent(this, RankingActivity::class.java)) }

        // Both list buttons open ComicListActivity and differ only in the list_type extra, recent
        // or hottest.
        newComicButton.setOnClickListener {
            startActivity(Intent(this, ComicListActivity::class.java).apply {
                putExtra("list_type", "recent")
            })
        }

        hottestButton.setOnClickListener {
            startActivity(Intent(this, ComicListActivity::class.java).apply {
                putExtra("list_type", "hottest")
            })
        }
    }

    // 设置视图圆角
    private fun setViewRoundedCorners(view: View, cornerRadius: Float) {
        // 自定义圆角Outline Provider
        view.outlineProvider = object : ViewOutlineProvider() {
            // The provider captures cornerRadius and reads the view's current width and height
            // each time the outline is requested, so a resize keeps the rounding. A new provider
            // is installed on every call, including every slide frame.
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        // Clips drawing to the rounded outline. Clipping stays on after the drawer closes, and
        // radius 0 then gives a plain rectangle.
        view.clipToOutline = true
    }

    // 设置导航项选中状态
    private fun setNavItemSelected(selected: LinearLayout) {
        // 先全部取消选中
        navItemHome.isSelected = false
        // All twelve flags are cleared before one trio of item, icon and text is set, so at most
        // one tab appears selected.
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        navIconHome.isSelected = false
        navIconBookshelf.isSelected = false
        navIconCircle.isSelected = false
        navIconMy.isSelected = false
        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false
        // 选中当前
        selected.isSelected = true
        // Matching is by reference. A LinearLayout other than the four items would get isSelected
        // on itself but no icon or text change.
        when (selected) {
            navItemHome -> { navIconHome.isSelected = true; navTextHome.isSelected = true }
            navItemBookshelf -> { navIconBookshelf.isSelected = true; navTextBookshelf.isSelected = true }
            navItemCircle -> { navIconCircle.isSelected = true; navTextCircle.isSelected = true }
            navItemMy -> { navIconMy.isSelected = true; navTextMy.isSelected = true }
        }
    }

    // 获取最新的6部漫画
    private fun fetchRecentComics() {
        // Used when the featured tab is chosen. It requests page 1 with size 20 and shows only the
        // first six comics of the first response. fetchLatestComics, used at startup and on style
        // change, handles the response the same way.
        comicApiService.getRecentComics(1, 20, { response ->
            runOnUiThread {
                try {
                    Log.d("MainActivity", "API返回数据大小: ${response.size}")
                    // The API answers with a list of ComicResponse objects, and only the first is
                    // read. An absent one becomes an empty list, which leaves the existing grid
                    // untouched and skips the refresh tip.
                    val comicResponse = response.firstOrNull()
                    Log.d("MainActivity", "第一个ComicResponse: $comicResponse")
                    val comicList = comicResponse?.comicList ?: emptyList()
                    Log.d("MainActivity", "漫画列表大小: ${comicList.size}")
                    val latestComics = comicList.take(6)
                    if (latestComics.isNotEmpty()) {
                        showLatestComicList(latestComics)
                        showRefreshTip()
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                }
            }
        }, { error ->
            runOnUiThread {
                Log.e("MainActivity", "网络请求失败: ${error.message}", error)
            }
        })
    }

    // Comic tag loading and display, the all-tags dialog, and the background
    // preloading of tag comic lists.
    /**
     * 获取最新漫画列表数据
     */
    private fun fetchLatestComics() {
        // Example: a first response with 20 comics shows comics 0 to 5. A first response with none
        // changes nothing, so the previous adapter, if any, stays on screen. Exceptions thrown
        // while building the list are logged and also leave the grid as it was.
        comicApiService.getRecentComics(
            page = 1,
            size = 20,
            onSuccess = { comicResponseList ->
                runOnUiThread {
                    try {
                        Log.d("MainActivity", "最近更新API返回数据大小: ${comicResponseList.size}")
                        // 从第一个ComicResponse中获取漫画列表
                        val firstComicResponse = comicResponseList.firstOrNull()
                        Log.d("MainActivity", "第一个ComicResponse: $firstComicResponse")
                        val comicList = firstComicResponse?.comicList ?: emptyList()
                        Log.d("MainActivity", "漫画列表大小: ${comicList.size}")

                        // 取前6部漫画
                        val topComics = comicList.take(6)
                        if (topComics.isNotEmpty()) {
                            showLatestComicList(topComics)
                            showRefreshTip()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("MainActivity", "网络请求失败: ${error.message}", error)
                }
            }
        )
    }
    
    /**
     * 获取热门推荐数据
     */
    private fun fetchHotComics() {
        // Same handling as fetchLatestComics, but feeding showHotComicList. Each successful call
        // shows the refresh tip, so a startup where both lists arrive calls showRefreshTip twice.
        comicApiService.getHotComics(
            page = 1,
            size = 20,
            onSuccess = { comicResponseList ->
                runOnUiThread {
                    try {
                        Log.d("MainActivity", "热门推荐API返回数据大小: ${comicResponseList.size}")
                        // 从第一个ComicResponse中获取漫画列表
                        val firstComicResponse = comicResponseList.firstOrNull()
                        Log.d("MainActivity", "热门推荐第一个ComicResponse: $firstComicResponse")
                        val comicList = firstComicResponse?.comicList ?: emptyList()
                        Log.d("MainActivity", "热门推荐漫画列表大小: ${comicList.size}")

                        // 取前6部漫画
                        val topComics = comicList.take(6)
                        if (topComics.isNotEmpty()) {
                            showHotComicList(topComics)
                            showRefreshTip()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "热门推荐数据解析错误: ${e.message}", e)
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("MainActivity", "热门推荐网络请求失败: ${error.message}", error)
                }
            }
        )
    }
    
    /**
     * 加载漫画标签
     */
    private fun loadComicTags() {
        // Success and both failure paths end in showComicTags. Once this request answers, the
        // featured tab exists even when there are no tags.
        comicApiService.getComicTags(
            onSuccess = { tagsList: List<ComicTag> ->
                runOnUiThread {
                    try {
                        // 显示所有标签（包括精选分类）
                        showComicTags(tagsList)
                        
                    } catch (e: Exception) {
                        Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                        showComicTags(emptyList()) // 显示空标签列表
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("MainActivity", "获取漫画标签失败: ${error.message}", error)
                    showComicTags(emptyList()) // 显示空标签列表
                }
            }
        )
    }
    
    /**
     * 显示所有标签对话框
     */
    private fun showTagsDialog() {
        // Rebuilt from tagList on each call, so before tags load it holds only the title. Each
        // button selects its tag through selectTagAtIndex and then dismisses the dialog through
        // tagsDialog.
        val dialogBuilder = AlertDialog.Builder(this)
        
        // 创建对话框布局
        val dialogView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(resources.getColor(android.R.color.white))
        }
        
        // 添加标题
        val titleView = TextView(this).apply {
            text = "全部标签"
            textSize = 18f
            setTextColor(resources.getColor(android.R.color.black))
            gravity = Gravity.CENTER
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.bottomMargin = 24
            this.layoutParams = layoutParams
        }
        dialogView.addView(titleView)
        
        // 创建标签网格容器
        val gridLayout = GridLayout(this).apply {
            // Rows are rounded up: 13 tags give (13 + 5) / 6 = 3 rows, 12 give 17 / 6 = 2, and 0
            // give 0.
            columnCount = 6
            rowCount = (tagList.size + 5) / 6 // 向上取整
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            this.layoutParams = layoutParams
        }
        
        // 添加所有标签
        tagList.forEach { tag ->
            val tagButton = createDialogTagButton(tag.name, tag.id)
            // Width 0 with column weight 1 makes the six columns share the grid width equally.
            // Margins and padding are raw pixels.
            val layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(4, 4, 4, 4)
            }
            tagButton.layoutParams = layoutParams
            gridLayout.addView(tagButton)
        }
        
        dialogView.addView(gridLayout)
        
        // 创建并显示对话框
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        // Kept in a field so the button handlers, built before the dialog exists, can dismiss it.
        // A later call overwrites it with the newer dialog.
        tagsDialog = dialog
        // The size is set after show(): 95% of screen width by 50% of screen height. For example,
        // 1080 by 2400 px gives 1026 by 1200 px.
        dialog.show()
        
        // 调整对话框大小
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.95).toInt(),
            (resources.displayMetrics.heightPixels * 0.5).toInt()
        )
        
        // 居中显示
        dialog.window?.setGravity(Gravity.CENTER)
    }
    
    /**
     * 创建对话框中的标签按钮，统一样式
     */
    private fun createDialogTagButton(tagName: String, tagId: String): Button {
        // Sets text, size and padding. The colours are a transparent background and black text
        // regardless of the current night mode.
        return Button(this).apply {
            text = tagName
            textSize = 14f
            // 统一使用透明背景和黑色文字
            setBackgroundColor(resources.getColor(android.R.color.transparent))
            setTextColor(resources.getColor(android.R.color.black))
            setPadding(12, 8, 12, 8)
            
            // Index arithmetic: tagList position 2 maps to container child 3, because the featured
            // tab occupies child 0. An id not in tagList gives -1 + 1 = 0, the featured tab.
            setOnClickListener {
                // The matching item in tagsContainer is selected, so the tag index, highlight and
                // indicator follow the pick.
                selectTagAtIndex(tagList.indexOfFirst { it.id == tagId } + 1)
                // 关闭对话框
                tagsDialog?.dismiss()
            }
        }
    }

    /**
     * 显示漫画标签
     */
    private fun showComicTags(tagsList: List<ComicTag>) {
        // Rebuilds the strip from scratch: child 0 is the featured tab with an empty id, followed
        // by one child per tag in list order. selectTagAtIndex, the swipe handlers and
        // preloadVisibleTagsData all index into this layout. currentTagIndex and currentTagId are
        // not reset here.
        tagsContainer.removeAllViews()
        
        // 缓存标签列表用于对话框显示
        tagList.clear()
        tagList.addAll(tagsList)

        // 准备所有标签项
        val tagItems = mutableListOf<LinearLayout>()
        
        // 总是添加精选标签作为第一个
        val featuredTagView = createTagButton("精选", "", true)
        // Created with isSelected true, so it is the only tag whose underline starts visible.
        tagsContainer.addView(featuredTagView)
        tagItems.add(featuredTagView)

        // 然后遍历标签列表添加其他标签
        tagsList.forEach { tag ->
            val tagView = createTagButton(tag.name, tag.id, false)
            tagsContainer.addView(tagView)
            tagItems.add(tagView)
        }

        // 延迟执行标签的渐显缩放动画
        tagsContainer.postDelayed({
            // Runs 100 ms after the rebuild, and only while the container is visible. If it is not
            // visible, the entrance animation, the indicator move and the preload are all skipped.
            if (tagsContainer.visibility == View.VISIBLE) {
                tagItems.forEachIndexed { index, tagView ->
                    if (tagView.visibility == View.VISIBLE) {
                        // Each tag fades in from 0 and grows from 0.8 over 300 ms, starting 30 ms
                        // after the previous one. The sixth tag (index 5) therefore starts at 150
                        // ms.
                        tagView.alpha = 0f
                        tagView.scaleX = 0.8f
                        tagView.scaleY = 0.8f
                        tagView.animate()
                            .alpha(1f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(300)
                            .setStartDelay(index * 30L)
                            .setInterpolator(android.view.animation.DecelerateInterpolator(1.2f))
                            .start()
                    }
                }

                // 更新指示器位置
                updateTagsIndicator(featuredTagView)

                // 预加载标签数据 - 后台预加载前几个重要标签
                preloadTagData(tagsList)
            }
        }, 100)
    }

    /**
     * 预加载标签数据
     */
    private fun preloadTagData(tagsList: List<ComicTag>) {
        // 预加载前5个标签的数据
        val preloadTags = tagsList.take(5)

        // Only the first five server tags are considered. The cache check runs on the UI thread
        // here, and a fresh non-empty cached list skips the request for that tag.
        preloadTags.forEach { tag ->
            // 检查缓存是否已存在，避免重复加载
            val cachedComicList = loadTagComicList(tag.id)
            if (cachedComicList.isNullOrEmpty()) {
                android.util.Log.d("MainActivity", "预加载标签数据 - 标签ID: ${tag.id}, 标签名称: ${tag.name}")
                // The result only fills the SharedPreferences cache. It is neither shown nor added
                // to tagComicList or memoryCache, so fetchComicsByTag picks it up later through
                // loadTagComicList.
                comicApiService.getComicsByTag(
                    tagId = tag.id,
                    page = 1,
                    size = PAGE_SIZE,
                    onSuccess = { comicResponseList ->
                        runOnUiThread {
                            try {
                                val firstComicResponse = comicResponseList.firstOrNull()
                                val comicList = firstComicResponse?.comicList ?: emptyList()
                                if (comicList.isNotEmpty()) {
                                    android.util.Log.d("MainActivity", "预加载成功 - 标签ID: ${tag.id}, 漫画数量: ${comicList.size}")
                                    // 缓存预加载的数据
                                    executorService.execute {
                                        saveTagComicList(tag.id, comicList)
                                    }
                                }
                            } catch (e: Exception) {
                                android.util.Log.e("MainActivity", "预加载数据解析错误: ${e.message}", e)
                            }
                        }
                    },
                    onError = { error ->
                        android.util.Log.e("MainActivity", "预加载网络请求失败: ${error.message}", error)
                    }
                )
            } else {
                android.util.Log.d("MainActivity", "标签数据已缓存，跳过预加载 - 标签ID: ${tag.id}")
            }
        }
    }

    /**
     * 预加载可见标签的数据
     */
    private fun preloadVisibleTagsData() {
        // Returns early until tags exist, then throttles. With calls at 0, 200 and 600 ms, only
        // the ones at 0 and 600 run, because lastPreloadTime moves only when a pass runs.
        if (tagList.isEmpty()) return

        // 防抖处理，避免过于频繁调用
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastPreloadTime < PRELOAD_DEBOUNCE_INTERVAL) {
            return
        }
        lastPreloadTime = currentTime

        val visibleTags = mutableListOf<ComicTag>()
        val scrollX = tagsScrollView.scrollX
        val scrollViewWidth = tagsScrollView.width

        // 获取当前可见的标签索引范围（考虑缓冲区域）
        val childCount = tagsContainer.childCount
        for (i in 0 until childCount) {
            val childView = tagsContainer.getChildAt(i)
            // 跳过精选标签，它的索引为0
            if (i == 0) continue

            // Child i maps to tagList[i - 1]. The size check covers a container holding more
            // children than tagList.
            val tagIndex = i - 1
            if (tagIndex < tagList.size) {
                val tag = tagList[tagIndex]

                // 检查标签是否在可见区域内（考虑200像素的缓冲区域）
                val tagRect = Rect()
                childView.getGlobalVisibleRect(tagRect)

                // 缓冲区域
                val bufferZone = 200 // 像素值

                // A tag is kept when its rect overlaps the range from scrollX - 200 to scrollX +
                // width + 200. With scrollX 300 and width 1000, a rect needs its right edge above
                // 100 and its left edge below 1500.
                if (tagRect.right > scrollX - bufferZone && tagRect.left < scrollX + scrollViewWidth + bufferZone) {
                    visibleTags.add(tag)
                }
            }
        }

        // 预加载可见标签的数据 - 异步处理，避免阻塞UI
        executorService.execute {
            // The cache check and the request start on a pool thread. A success hops to the UI
            // thread and then back to the pool to save, the same round trip preloadTagData makes.
            // Errors are only logged.
            visibleTags.forEach { tag ->
                // 检查缓存是否已存在
                val cachedComicList = loadTagComicList(tag.id)
                if (cachedComicList.isNullOrEmpty()) {
                    android.util.Log.d("MainActivity", "滚动预加载标签数据 - 标签ID: ${tag.id}, 标签名称: ${tag.name}")
                    comicApiService.getComicsByTag(
                        tagId = tag.id,
                        page = 1,
                        size = PAGE_SIZE,
                        onSuccess = { comicResponseList ->
                            runOnUiThread {
                                try {
                                    val firstComicResponse = comicResponseList.firstOrNull()
                                    val comicList = firstComicResponse?.comicList ?: emptyList()
                                    if (comicList.isNotEmpty()) {
                                        android.util.Log.d("MainActivity", "滚动预加载成功 - 标签ID: ${tag.id}, 漫画数量: ${comicList.size}")
                                        executorService.execute {
                                            saveTagComicList(tag.id, comicList)
                                        }
                                    }
                                } catch (e: Exception) {
                                    android.util.Log.e("MainActivity", "滚动预加载数据解析错误: ${e.message}", e)
                                }
                            }
                        },
                        onError = { error ->
                            android.util.Log.e("MainActivity", "滚动预加载网络请求失败: ${error.message}", error)
                        }
                    )
                }
            }
        }
    }

    // 创建标签按钮
    private fun createTagButton(tagName: String, tagId: String, isSelected: Boolean): LinearLayout {
        // Each tag is a vertical LinearLayout: child 0 is the TextView and child 1 a 3 px
        // underline View. resetAllTags, handleTagClick, the swipe handlers and updateTagsIndicator
        // all address the children by that position.
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.tag_margin)

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            
            // 标签文字
            val textView = TextView(this@MainActivity).apply {
                text = tagName
                textSize = 16f
                minHeight = resources.getDimensionPixelSize(R.dimen.tag_text_min_height)
                visibility = android.view.View.VISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                }
            }
            
            // 下划线
            val underline = android.view.View(this@MainActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,  // 宽度随内容变化
                    3  // 下划线高度
                ).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                }
            }
            
            // 设置初始状态
            if (isSelected) {
                textView.setTextColor(resources.getColor(android.R.color.white))
                textView.visibility = android.view.View.VISIBLE // 显示文字
                underline.visibility = android.view.View.VISIBLE // 显示下划线
                underline.setBackgroundColor(resources.getColor(android.R.color.white))
            } else {
                textView.setTextColor(resources.getColor(android.R.color.white))
                textView.visibility = android.view.View.VISIBLE // 显示文字
                underline.visibility = android.view.View.GONE // 隐藏下划线
            }
            
            // 设置下划线与文字的间距
            textView.setPadding(0, 0, 0, 4)
            
            addView(textView)
            addView(underline)
            
            // Taps go through handleTagClick with this layout, the same routine selectTagAtIndex
            // uses. A tap, a dialog pick and a programmatic selection therefore share one
            // selection path.
            setOnClickListener { handleTagClick(this, tagName, tagId) }
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Side margins are the tag_margin dimension plus 8 px each; top and bottom margins
                // are 0.
                setMargins(horizontalMargin + 8, 0, horizontalMargin + 8, 0)
            }
        }
    }

    // 处理标签点击
    private fun handleTagClick(tagView: View, tagName: String, tagId: String) {
        // Highlights the tapped tag and records its position first, then branches on tagId. An
        // empty id means the featured tab, so the home content returns and both home lists
        // refetch. A tag different from the one already shown slides the grid out to the left over
        // 300 ms and fetches afterwards. Otherwise, on the first tag chosen or the same tag again,
        // the grid is shown and fetched at once.
        Log.d("MainActivity", "handleTagClick - tagName: $tagName, tagId: $tagId")
        
        // Every tag goes back to black text at full alpha with its underline hidden before this
        // one is coloured.
        resetAllTags()
        
        if (tagView is LinearLayout) {
            if (tagView.childCount >= 2) {
                val textView = tagView.getChildAt(0) as? TextView
                val underline = tagView.getChildAt(1)
                
                textView?.apply {
                    setTextColor(resources.getColor(R.color.purple_500))
                    // 确保文字可见性
                    visibility = android.view.View.VISIBLE
                    alpha = 1f
                }
                
                underline.visibility = android.view.View.VISIBLE
                underline.setBackgroundColor(resources.getColor(R.color.purple_500))
            }
            
            // indexOfChild gives -1 for a view that is not a child of tagsContainer. The scroll
            // listener's range check then skips indicator updates.
            currentTagIndex = tagsContainer.indexOfChild(tagView)
        } else if (tagView is Button) {
            tagView.setTextColor(resources.getColor(R.color.purple_500))
        }

        if (tagId.isEmpty()) {
            // 点击"推荐"时，显示首页并重新加载首页数据
            showHomeContent()
            fetchRecentComics()
            fetchHotComics()
        } else if (currentTagId.isNotEmpty() && currentTagId != tagId) {
            // 如果是不同的标签，添加水平滑动效果
            val animator = tagComicRecyclerView.animate()
                .translationX(-tagComicRecyclerView.width.toFloat())
                .setDuration(300)
                .setInterpolator(android.view.animation.DecelerateInterpolator(1.2f))
                .withEndAction {
                    // The grid is put back at 0 with its old items still in place, and
                    // fetchComicsByTag then swaps the content from cache or network.
                    tagComicRecyclerView.translationX = 0f
                    // 获取新的标签漫画数据
                    fetchComicsByTag(tagId, tagName)
                }
            animator.start()
        } else {
            // 首次点击或再次点击同一标签，显示列表并获取数据
            showTagComicList()
            fetchComicsByTag(tagId, tagName)
        }
        
        // 在点击事件后更新下划线位置
        if (tagView is LinearLayout) {
            // Posted so the indicator is measured after the colour and underline changes above
            // have been laid out.
            tagView.post { updateTagsIndicator(tagView) }
        }
    }

    /**
     * Clearing currentRequestTagId is what cancels tag work. The fetch callbacks and
     * showTagComicListView compare against it and drop results that arrive after the user went
     * home. Called on the main thread, runOnUiThread runs the block at once.
     */
    private fun showHomeContent() {
        runOnUiThread {
            // 重置请求ID
            currentRequestTagId = ""
            // An empty or failed tag leaves its error shown; the home content replaces it.
            errorLayout.visibility = View.GONE
            
            // 取消所有正在进行的动画
            scrollViewContent.animate().cancel()
            tagComicRecyclerView.animate().cancel()
            latestRecyclerView.animate().cancel()
            hotRecyclerView.animate().cancel()
            
            // Two paths. When the tag grid is showing, it slides out to the right while the home
            // views slide in from the left, all over 300 ms with one interpolator. Otherwise the
            // swap is immediate.
            if (tagComicRecyclerView.visibility == View.VISIBLE) {
                // 从标签列表返回首页的动画
                scrollViewContent.visibility = View.VISIBLE
                latestRecyclerView.visibility = View.VISIBLE
                hotRecyclerView.visibility = View.VISIBLE
                
                // 设置初始位置（从左侧看不见的位置进入）
                scrollViewContent.translationX = -scrollViewContent.width.toFloat()
                latestRecyclerView.translationX = -latestRecyclerView.width.toFloat()
                hotRecyclerView.translationX = -hotRecyclerView.width.toFloat()
                
                // 确保所有视图都完全可见
                scrollViewContent.alpha = 1f
                latestRecyclerView.alpha = 1f
                hotRecyclerView.alpha = 1f
                
                // 将要消失的标签列表移到上层
                tagComicRecyclerView.bringToFront()
                
                // 标签列表向右滑出的目标位置
                val slideOutTranslation = tagComicRecyclerView.width.toFloat()
                
                // 使用同一个时间和插值器为所有动画
                val duration = 300L
                val interpolator = android.view.animation.DecelerateInterpolator(1.2f)
                
                // 使用统一的动画设置
                tagComicRecyclerView.animate()
                    .translationX(slideOutTranslation)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .withEndAction {
                        // The grid is hidden only when its slide ends. It is then reset to 0, and
                        // the home views are raised again so later touches reach them first.
                        tagComicRecyclerView.visibility = View.GONE
                        tagComicRecyclerView.translationX = 0f
                        
                        // 恢复原来的Z轴顺序
                        scrollViewContent.bringToFront()
                        latestRecyclerView.bringToFront()
                        hotRecyclerView.bringToFront()
                    }
                    .start()
                
                scrollViewContent.animate()
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start()
                
                latestRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start()
                
                hotRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start()
            } else {
                // 直接显示首页内容（无动画）
                tagComicRecyclerView.visibility = View.GONE
                scrollViewContent.visibility = View.VISIBLE
                latestRecyclerView.visibility = View.VISIBLE
                hotRecyclerView.visibility = View.VISIBLE
                
                // 确保所有视图都完全可见
                scrollViewContent.alpha = 1f
                latestRecyclerView.alpha = 1f
                hotRecyclerView.alpha = 1f
                // A slide-out cancelled above leaves its offset; the views return to place.
                scrollViewContent.translationX = 0f
                latestRecyclerView.translationX = 0f
                hotRecyclerView.translationX = 0f
                
                // 显示首页内容时把首页视图移到上层
                scrollViewContent.bringToFront()
                latestRecyclerView.bringToFront()
                hotRecyclerView.bringToFront()
            }
        }
    }

    /**
     * 显示标签漫画列表
     */
    private fun showTagComicList() {
        // Three starting states. If home is visible, home slides out left while the grid slides in
        // from the right. If the grid is already visible, it re-enters from the side chosen by the
        // last swipe. If neither is visible, the grid appears without animation. Pending
        // animations are cancelled first, and a cancelled ViewPropertyAnimator skips its end
        // action, so no old end action hides views mid-way.
        runOnUiThread {
            // Cancel any ongoing animations before adjusting tag comic views
            scrollViewContent.animate().cancel()
            tagComicRecyclerView.animate().cancel()
            latestRecyclerView.animate().cancel()
            hotRecyclerView.animate().cancel()

            if (scrollViewContent.visibility == View.VISIBLE ||
                latestRecyclerView.visibility == View.VISIBLE ||
                hotRecyclerView.visibility == View.VISIBLE) {

                // 执行卡片切换动画
                tagComicRecyclerView.visibility = View.VISIBLE
                // 确保tagComicRecyclerView位于前面
                tagComicRecyclerView.translationX = tagComicRecyclerView.width.toFloat() // 从右侧滑入
                tagComicRecyclerView.alpha = 1.0f
                tagComicRecyclerView.bringToFront()

                // 滑出动画 - 当前显示的内容滑出
                scrollViewContent.animate()
                    .translationX(-scrollViewContent.width.toFloat())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .withEndAction {
                        // 动画结束后隐藏内容
                        scrollViewContent.visibility = View.GONE
                        latestRecyclerView.visibility = View.GONE
                        hotRecyclerView.visibility = View.GONE

                        // 重置位置为初始状态，避免影响下次显示
                        scrollViewContent.translationX = 0f
                        latestRecyclerView.translationX = 0f
                        hotRecyclerView.translationX = 0f
                        // 确保tagComicRecyclerView位于最前面
                        tagComicRecyclerView.bringToFront()
                    }
                    .start()

                latestRecyclerView.animate()
                    .translationX(-latestRecyclerView.width.toFloat())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()

                hotRecyclerView.animate()
                    .translationX(-hotRecyclerView.width.toFloat())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()

                // tagComicRecyclerView从右侧滑入
                tagComicRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()
            } else if (tagComicRecyclerView.visibility == View.VISIBLE) {
                // 如果已经显示，添加简单的进入/退出动画
                val direction = if (endX - startX < 0) 1 else -1
                // direction is 1 when the last touch ended left of where it began, which places
                // the grid one width to the right. For example, startX 600 and endX 300 give
                // +width, and a rightward swipe gives -width.
                val screenWidth = tagComicRecyclerView.width

                tagComicRecyclerView.translationX = screenWidth * direction.toFloat()
                tagComicRecyclerView.alpha = 1.0f
                tagComicRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()
            } else {
                // 如果所有内容都隐藏，直接显示
                scrollViewContent.visibility = View.GONE
                latestRecyclerView.visibility = View.GONE
                hotRecyclerView.visibility = View.GONE
                tagComicRecyclerView.visibility = View.VISIBLE
                tagComicRecyclerView.alpha = 1.0f
                tagComicRecyclerView.bringToFront() // 确保在最前面
            }
        }
    }

    /**
     * Only LinearLayout children with at least two children are touched, which matches every tag
     * built by createTagButton.
     */
    private fun resetAllTags() {
        for (i in 0 until tagsContainer.childCount) {
            val child = tagsContainer.getChildAt(i)
            if (child is LinearLayout) {
                if (child.childCount >= 2) {
                    val textView = child.getChildAt(0)
                    val indicatorLayout = child.getChildAt(1)

                    if (textView is TextView) {
                        textView.visibility = View.VISIBLE
                        textView.setTextColor(resources.getColor(android.R.color.black))
                        textView.alpha = 1.0f // 恢复透明度确保重置
                    }
                    indicatorLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun setTagSelected(tagContainer: LinearLayout) {
        if (tagContainer.childCount >= 2) {
            val textView = tagContainer.getChildAt(0)
            val indicatorLayout = tagContainer.getChildAt(1)

            if (textView is TextView) {
                textView.visibility = View.VISIBLE
                textView.setTextColor(resources.getColor(R.color.purple_500))
                textView.alpha = 1.0f // 恢复透明度确保选中状态
                textView.bringToFront()
                indicatorLayout.visibility = View.VISIBLE
                indicatorLayout.setBackgroundColor(resources.getColor(R.color.purple_500))
            }
        }
    }

    /**
     * The guard comes first: before tags load the container may be empty, and every index returns
     * here. Index 0 is the featured tab, and any other index n reads tagList[n - 1], so index 3
     * selects tagList[2]. The work is then handed to handleTagClick, the same path a tap takes.
     */
    private fun selectTagAtIndex(index: Int) {
        Log.d("MainActivity", "selectTagAtIndex - index: $index")
        Log.d("MainActivity", "tagsContainer.childCount: ${tagsContainer.childCount}")

        // 确保索引有效
        if (index < 0 || index >= tagsContainer.childCount) {
            return
        }

        val tagContainer = tagsContainer.getChildAt(index)
        Log.d("MainActivity", "tagContainer: $tagContainer, class: ${tagContainer.javaClass.name}")

        if (tagContainer is LinearLayout) {
            Log.d("MainActivity", "tagContainer.childCount: ${tagContainer.childCount}")

            // 获取标签名称和ID
            val tagName: String
            val tagId: String

            if (index == 0) {
                tagName = "精选"
                tagId = ""
            } else {
                // 标签索引对应于列表中的位置，减1因为精选在第一位
                tagName = tagList[index-1].name
                tagId = tagList[index-1].id
            }
            Log.d("MainActivity", "tagName: $tagName, tagId: $tagId")

            // 执行点击操作
            handleTagClick(tagContainer, tagName, tagId)

            // Posted after handleTagClick so layout has caught up. It asks the strip to scroll the
            // chosen tag into view, then moves the indicator and requests a full relayout and
            // redraw of the window.
            tagContainer.post(Runnable {
                // 获取容器在屏幕中的位置
                val tagRect = Rect()
                tagContainer.getGlobalVisibleRect(tagRect)

                // 通知父视图滚动到该区域
                tagContainer.requestRectangleOnScreen(tagRect)

                // 在UI线程上更新指示器
                runOnUiThread(Runnable {
                    // 强制更新指示器
                    updateTagsIndicator(tagContainer)

                    // 强制窗口重新绘制
                    window.decorView.requestLayout()
                    window.decorView.invalidate()
                })
            })
        }
    }

    /**
     * 更新标签下方的指示器
     */
    private fun updateTagsIndicator(selectedTag: LinearLayout) {
        // 检查布局是否已经完成
        if (!selectedTag.isLaidOut) {
            // 如果布局未完成，等待布局完成后再执行
            selectedTag.post { updateTagsIndicator(selectedTag) }
            // A tag not yet laid out has zero width and no window position. The update therefore
            // re-posts itself and retries after the next layout.
            return
        }
        
        // 如果正在执行指示器的过渡动画，取消它
        indicatorAnimator?.let { animator ->
            if (animator.isRunning) {
                animator.cancel()
                indicatorAnimator = null
            }
        }
        
        // 获取标签内TextView的信息
        val textView = selectedTag.getChildAt(0) as? TextView ?: return
        
        // 在任何布局条件下，都重新获取尺寸和位置信息
        val textLeft = IntArray(2).also { textView.getLocationInWindow(it) }[0]
        // Worked example: text at window x 300 that is 80 px wide gives a center of 340. With the
        // strip at window x 0 the relative center is 340, and a 40 px indicator starts at 320.
        // With zero padding plus the fixed 40 px offset, the final left margin is 360.
        val textWidth = textView.width
        val textCenter = textLeft + textWidth / 2
        
        // 获取ScrollView的左侧位置
        val scrollViewLeft = IntArray(2).also { tagsScrollView.getLocationInWindow(it) }[0]
        
        // 计算目标文字中心点相对于ScrollView的位置
        val relativeTextCenter = textCenter - scrollViewLeft
        
        // 使用固定宽度
        val fixedIndicatorWidth = resources.getDimensionPixelSize(R.dimen.indicator_fixed_width)
        
        // 计算指示器的最终位置
        val indicatorLeft = relativeTextCenter - (fixedIndicatorWidth / 2)
        
        // 加上 scrollViewPaddingLeft 和一点往右的偏移量
        val offset = 40 // 往右偏移40像素
        val finalLeftMargin = indicatorLeft + tagsScrollView.paddingLeft + offset
        
        // 设置指示器的位置和宽度
        val params = tagsIndicator.layoutParams as? ConstraintLayout.LayoutParams ?: return
        // 获取当前的值
        val currentLeftMargin = params.leftMargin
        
        // 设置目标值
        params.leftMargin = finalLeftMargin
        // currentLeftMargin was read before this write, so the slide starts from where the
        // indicator is, including a point left mid-way by a run cancelled above. The width is set
        // at once, not animated.
        params.width = fixedIndicatorWidth
        
        // 创建位置偏移的属性动画
        val marginAnimator = android.animation.ValueAnimator.ofInt(currentLeftMargin, finalLeftMargin).apply {
            duration = 300
            interpolator = DecelerateInterpolator(1.5f)
            // Each frame writes the margin and reassigns layoutParams, which requests a layout of
            // the indicator.
            addUpdateListener { animator ->
                val animatedValue = animator.animatedValue as Int
                val layoutParams = tagsIndicator.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.leftMargin = animatedValue
                tagsIndicator.layoutParams = layoutParams
            }
        }
        
        // 创建透明度动画
        val alphaAnimator = android.animation.ObjectAnimator.ofFloat(tagsIndicator, "alpha", 0.5f, 1.0f).apply {
            // Alpha restarts at 0.5 every time, so even a reselection that leaves the margin
            // unchanged shows a 200 ms brighten.
            duration = 200
        }
        
        // 创建动画集合并开始动画
        val animatorSet = android.animation.AnimatorSet().apply {
            playTogether(marginAnimator, alphaAnimator)
        }
        animatorSet.start()
        
        // 保存动画引用以便后续可能的取消操作
        indicatorAnimator = animatorSet
        
        // 输出调试信息
        android.util.Log.d("MainActivity", "updateTagsIndicator - textLeft: $textLeft, textWidth: $textWidth, textCenter: $textCenter, scrollViewLeft: $scrollViewLeft, relativeTextCenter: $relativeTextCenter, indicatorLeft: $indicatorLeft, scrollViewPaddingLeft: ${tagsScrollView.paddingLeft}, offset: $offset, finalLeftMargin: $finalLeftMargin, indicatorWidth: $fixedIndicatorWidth")
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        loadingProgress.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        latestRecyclerView.visibility = View.GONE
        hotRecyclerView.visibility = View.GONE
    }
    
    /**
     * 显示错误状态
     */
    private fun showErrorState(errorMessage: String) {
        // Which lists are hidden depends on scrollViewContent: if it is visible the home lists
        // hide, otherwise the tag grid hides. The error stays until fetchComicsByTag or
        // showHomeContent sets errorLayout to GONE.
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        errorText.text = errorMessage
        
        // 根据当前显示的列表显示对应的错误状态
        if (scrollViewContent.visibility == View.VISIBLE) {
            // 主列表状态
            latestRecyclerView.visibility = View.GONE
            hotRecyclerView.visibility = View.GONE
        } else {
            // 标签漫画列表状态
            tagComicRecyclerView.visibility = View.GONE
        }
    }
    
    /**
     * 显示最新漫画列表
     */
    private fun showLatestComicList(comicList: List<Comic>) {
        // Builds a new ComicAdapter on every call. The second argument is false only in the
        // classic style, the same flag the other grids pass as showDescription.
        val adapter = ComicAdapter(comicList.toMutableList(), currentThemeStyle != "classic") { comic ->
            val currentTime = System.currentTimeMillis()
            // A click within CLICK_DELAY (500 ms) of the last launch is dropped; the first click
            // passes because lastClickTime starts at 0.
            if (currentTime - lastClickTime > CLICK_DELAY) {
                // 跳转到漫画详情页面
                val intent = Intent(this@MainActivity, ComicDetailActivity::class.java).apply {
                    putExtra("comic_id", comic.id)
                    putExtra("comic_name", comic.name)
                    putExtra("comic_cover", comic.coverImage)
                }
                startActivity(intent)
                lastClickTime = currentTime
            }
        }
        latestRecyclerView.adapter = adapter
        latestRecyclerView.visibility = View.VISIBLE
    }
    
    /**
     * 根据标签ID获取漫画列表
     */
    private fun fetchComicsByTag(tagId: String, tagName: String) {
        // 打印调试信息
        android.util.Log.d("MainActivity", "获取漫画数据 - 标签ID: $tagId, 标签名称: $tagName")
        
        // 如果已经在加载相同标签的数据，则跳过重复请求
        if (ongoingRequestTagId == tagId && isLoadingTagComics) {
            // Returns before any state changes, so the request already in flight for this tag
            // still delivers into the current list.
            android.util.Log.d("MainActivity", "跳过重复请求 - 标签ID: $tagId")
            return
        }
        
        // 重置状态并隐藏其他视图
        runOnUiThread {
            // 重置标签ID和列表数据
            currentTagId = tagId
            // These writes come first. currentTagId steers load-more and the swipe handlers, and
            // currentRequestTagId is the token every callback below checks. The page returns to 1
            // and the list empties. When this runs on the main thread, runOnUiThread applies them
            // immediately, before the cache task is queued.
            currentRequestTagId = tagId // 设置当前请求的标签ID
            currentTagPage = 1
            tagComicList.clear()
            
            // 隐藏所有视图并显示正确的视图
            loadingProgress.visibility = View.GONE
            errorLayout.visibility = View.GONE
            scrollViewContent.visibility = View.GONE
            latestRecyclerView.visibility = View.GONE
            hotRecyclerView.visibility = View.GONE
            // 确保标签漫画列表视图在最上层
            tagComicRecyclerView.bringToFront()
        }
        
        // 在后台线程中加载缓存数据
        executorService.execute {
            // Cache and network race. The cached copy is shown only if this tag is still wanted
            // and the network has not filled tagComicList yet, and then currentTagPage becomes 2.
            // If the network wins, its handler replaces the list and sets page 2 itself.
            val cachedData = loadTagComicList(tagId)
            
            // 在UI线程中更新缓存数据
            runOnUiThread {
                // 检查当前请求的标签ID是否仍然相同
                if (currentRequestTagId != tagId) return@runOnUiThread
                
                // 如果有缓存数据，先显示缓存数据（网络数据已先到时不再追加）
                if (cachedData != null && cachedData.isNotEmpty() && tagComicList.isEmpty()) {
                    android.util.Log.d("MainActivity", "从缓存加载数据 - 漫画数量: ${cachedData.size}")
                    tagComicList.addAll(cachedData)
                    showTagComicListView(tagComicList)
                    
                    // 更新内存缓存
                    updateMemoryCache(tagId, cachedData)
                    
                    // 有缓存数据，页码加一
                    currentTagPage++
                }
            }
        }
        
        // 标记正在加载
        isLoadingTagComics = true
        
        // 设置正在进行的请求标签ID
        ongoingRequestTagId = tagId
        
        // 使用getComicsByTag方法获取漫画数据
        comicApiService.getComicsByTag(
            tagId,
            1,
            PAGE_SIZE,
            { comicResponses ->
                // 成功获取新数据
                runOnUiThread {
                    // A response for a tag the user has left returns early. The finally block
                    // still runs and clears isLoadingTagComics and ongoingRequestTagId.
                    try {
                        // 检查当前请求的标签ID是否仍然相同
                        if (currentRequestTagId != tagId) {
                            android.util.Log.d("MainActivity", "Request cancelled: tag changed from $tagId to $currentRequestTagId")
                            return@runOnUiThread
                        }
                        
                        // 取第一个结果
                        val comicResponse = comicResponses.firstOrNull()
                        val newComicList = comicResponse?.comicList ?: emptyList()
                        
                        // A non-empty first page replaces whatever the cache showed and is saved
                        // to both caches. An empty page raises the error only while currentTagPage
                        // is 1, meaning no cached page was shown.
                        if (newComicList.isNotEmpty()) {
                            android.util.Log.d("MainActivity", "网络请求成功 - 漫画数量: ${newComicList.size}")
                            // 清空现有数据
                            tagComicList.clear()
                            // 添加新数据
                            tagComicList.addAll(newComicList)
                            
                            // 保存到缓存
                            executorService.execute {
                                saveTagComicList(tagId, tagComicList)
                                
                                // 更新内存缓存
                                updateMemoryCache(tagId, tagComicList)
                            }
                            
                            // 展示标签漫画列表
                            showTagComicListView(tagComicList)
                            // 更新页码为2
                            currentTagPage = 2
                        } else if (currentTagPage == 1) {
                            // 如果第一页就没有数据
                            android.util.Log.d("MainActivity", "网络请求成功，但无数据")
                            showErrorState("没有找到该标签的漫画数据")
                        }
                    } catch (e: Exception) {
                        showErrorState("数据解析错误")
                        android.util.Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                    } finally {
                        // 加载完成，重置加载状态
                        isLoadingTagComics = false
                        // 清除正在进行的请求标签ID
                        ongoingRequestTagId = ""
                    }
                }
            },
            { error ->
                // 获取漫画数据失败
                runOnUiThread {
                    // 检查当前请求的标签ID是否仍然相同
                    if (currentRequestTagId != tagId) {
                        android.util.Log.d("MainActivity", "Error callback cancelled: tag changed from $tagId to $currentRequestTagId")
                        return@runOnUiThread
                    }
                    
                    // When a cached page is on screen, the failure is only logged. The error view
                    // appears only for an empty list.
                    if (tagComicList.isEmpty()) {
                        // 如果缓存数据也为空，才显示错误状态
                        showErrorState("网络请求失败")
                    }
                    android.util.Log.e("MainActivity", "网络请求失败: ${error.message}", error)
                    isLoadingTagComics = false
                    // 清除正在进行的请求标签ID
                    ongoingRequestTagId = ""
                }
            }
        )
    }

    /**
     * Called with tagComicList itself. It drops the result when currentRequestTagId is empty,
     * which means showHomeContent ran after the request began.
     */
    private fun showTagComicListView(
        comicList: List<Comic>
    ) {
        // 检查：如果不再处于查看标签模式(currentRequestTagId为空)，说明用户已返回，取消显示
        if (currentRequestTagId.isEmpty()) {
            android.util.Log.d("MainActivity", "showTagComicListView cancelled: not in tag comic mode")
            return
        }
        
        // 在主线程更新界面
        runOnUiThread {
            // 隐藏其他视图
            scrollViewContent.visibility = View.GONE
            latestRecyclerView.visibility = View.GONE
            hotRecyclerView.visibility = View.GONE
            
            // 显示标签漫画视图
            tagComicRecyclerView.bringToFront()
            
            // 检查是否为经典样式
            val showDescription = currentThemeStyle != "classic"
            
            // 复用或创建Adapter
            val existingAdapter = tagComicRecyclerView.adapter as? ComicAdapter
            // An existing adapter is reused through updateData with a copy of the list, and the
            // grid fades in over 200 ms only if it was hidden. Otherwise the first adapter is
            // built, with showDescription taken from the style at that moment.
            if (existingAdapter != null) {
                // 复用现有Adapter，使用局部更新
                existingAdapter.updateData(comicList.toMutableList())
                // 确保显示，带淡入动画
                if (tagComicRecyclerView.visibility != View.VISIBLE) {
                    tagComicRecyclerView.visibility = View.VISIBLE
                    tagComicRecyclerView.alpha = 0f
                    tagComicRecyclerView.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .setInterpolator(android.view.animation.DecelerateInterpolator(1.2f))
                        .start()
                }
            } else {
                // 首次创建，初始化Adapter
                val adapter = ComicAdapter(comicList.toMutableList(), showDescription, onItemClick = { selectedComic ->
                    val now = System.currentTimeMillis()
                    if (now - lastClickTime > CLICK_DELAY) {
                        val intent = Intent(this, ComicDetailActivity::class.java)
                        intent.putExtra("comic_id", selectedComic.id)
                        intent.putExtra("comic_name", selectedComic.name)
                        intent.putExtra("comic_cover", selectedComic.coverImage)
                        startActivity(intent)
                        lastClickTime = now
                    }
                })
                tagComicRecyclerView.adapter = adapter
                
                // 确保显示，带淡入动画
                tagComicRecyclerView.visibility = View.VISIBLE
                tagComicRecyclerView.alpha = 0f
                tagComicRecyclerView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setInterpolator(android.view.animation.DecelerateInterpolator(1.2f))
                    .start()
            }
        }
    }

    /**
     * Keeps at most 10 entries keyed by tag id, each stamped with its insertion time. It is called
     * from the UI thread after a cache hit and from executorService after a network page.
     */
    private fun updateMemoryCache(tagId: String, comicList: List<Comic>) {
        // 清理旧缓存
        if (memoryCache.size >= MAX_MEMORY_CACHE_SIZE) {
            // 找到最早的缓存条目
            var oldestEntry: MutableMap.MutableEntry<String, Pair<Long, List<Comic>>>? = null
            // A linear scan finds the smallest timestamp. With ten entries stamped t1 to t10,
            // inserting an eleventh tag removes the entry stamped t1.
            var oldestTimestamp = Long.MAX_VALUE
            for (entry in memoryCache.entries) {
                val timestamp = entry.value.first
                if (timestamp < oldestTimestamp) {
                    oldestTimestamp = timestamp
                    oldestEntry = entry
                }
            }
            
            // 移除最早的缓存条目
            if (oldestEntry != null) {
                memoryCache.remove(oldestEntry.key)
                android.util.Log.d("MainActivity", "内存缓存已满，移除最旧条目: ${oldestEntry.key}")
            }
        }
        
        // 添加新缓存
        memoryCache[tagId] = Pair(System.currentTimeMillis(), comicList)
        android.util.Log.d("MainActivity", "内存缓存更新成功 - 标签ID: $tagId, 漫画数量: ${comicList.size}")
    }

    /**
     * Fetches page currentTagPage for currentTagId and appends it. The page advances only on a
     * non-empty result, so an empty or failed page leaves it unchanged and the next scroll to the
     * bottom asks for the same page. It is skipped while a load is running or when no tag is
     * selected.
     */
    private fun loadMoreTagComics() {
        if (currentTagId.isEmpty() || isLoadingTagComics) {
            return
        }
        
        // 获取标签名称用于显示
        val tagName = if (currentTagIndex > 0 && tagList.isNotEmpty() && currentTagIndex <= tagList.size) {
            tagList[currentTagIndex - 1].name
        } else {
            ""
        }
        
        isLoadingTagComics = true
        
        comicApiService.getComicsByTag(
            currentTagId,
            currentTagPage,
            PAGE_SIZE,
            { comicResponseList: List<ComicResponse> ->
                runOnUiThread {
                    // Both ids are read when the response arrives. They differ only after
                    // showHomeContent has cleared currentRequestTagId, so going home drops a
                    // pending page.
                    try {
                        // 检查：请求的标签是否仍然是当前需要的标签
                        if (currentRequestTagId != currentTagId) {
                            android.util.Log.d("MainActivity", "Load more cancelled: tag changed")
                            return@runOnUiThread
                        }
                        
                        // 检查返回的数据结构
                        val comicResponse = comicResponseList.firstOrNull()
                        // 获取漫画列表
                        val newComics = comicResponse?.comicList ?: emptyList()
                        
                        // Worked example: after page 1 (12 comics) currentTagPage is 2. A full
                        // page 2 makes the list 24 long, and the next request asks for page 3.
                        if (newComics.isNotEmpty()) {
                            // 增量添加数据
                            tagComicList.addAll(newComics)
                            
                            // 更新Adapter，使用局部更新
                            val adapter = tagComicRecyclerView.adapter as? ComicAdapter
                            if (adapter != null) {
                                adapter.updateData(tagComicList)
                            }
                            
                            // 增加页码
                            currentTagPage++
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                    } finally {
                        isLoadingTagComics = false
                    }
                }
            },
            { error: Exception ->
                runOnUiThread {
                    android.util.Log.e("MainActivity", "网络请求失败: ${error.message}", error)
                    isLoadingTagComics = false
                }
            }
        )
    }

    // 保存漫画列表到SharedPreferences
    private fun saveTagComicList(tagId: String, comicList: List<Comic>) {
        // Stores the list as Gson JSON under tag_comic_<id> and the save time in milliseconds
        // under tag_comic_<id>_timestamp, so tag 42 uses tag_comic_42 and tag_comic_42_timestamp.
        // Both keys are removed before writing. Failures are only logged.
        try {
            val key = "tag_comic_$tagId"
            val timestampKey = "${key}_timestamp"
            val gson = Gson()
            val jsonString = gson.toJson(comicList)
            
            android.util.Log.d("MainActivity", "保存缓存数据 - 键: $key, 漫画数量: ${comicList.size}, 数据长度: ${jsonString.length}")
            
            // 先清理可能存在的旧缓存
            sharedPreferencesManager.remove(key)
            sharedPreferencesManager.remove(timestampKey)
            
            // 再保存新缓存
            sharedPreferencesManager.setString(key, jsonString)
            sharedPreferencesManager.setLong(timestampKey, System.currentTimeMillis())

        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "保存漫画列表失败: ${e.message}", e)
        }
    }
    // 从SharedPreferences加载漫画列表
    private fun loadTagComicList(tagId: String): List<Comic>? {
        // Returns the cached list, or null when the entry is expired, empty, absent or cannot be
        // parsed.
        try {
            val key = "tag_comic_$tagId"
            val timestampKey = "${key}_timestamp"
            
            // 检查缓存是否过期（1小时）
            val timestamp = sharedPreferencesManager.getLong(timestampKey, 0)
            val currentTime = System.currentTimeMillis()
            val expireTime = 60 * 60 * 1000 // 1小时
            
            // An entry expires only when it is older than one hour. If it was saved at T and is
            // read at T + 3,600,001 ms, both keys are removed and null is returned. An absent
            // timestamp reads as 0, so an absent entry takes this path too.
            if (currentTime - timestamp > expireTime) {
                // 缓存过期，清除并返回null
                android.util.Log.d("MainActivity", "缓存已过期，清除旧数据")
                sharedPreferencesManager.remove(key)
                sharedPreferencesManager.remove(timestampKey)
                return null
            }
            
            // Gson rebuilds a List<Comic> through the TypeToken. Malformed JSON throws, is logged
            // below, and ends in null.
            val jsonString = sharedPreferencesManager.getString(key, "")
            android.util.Log.d("MainActivity", "加载缓存数据 - 键: $key, 数据长度: ${jsonString?.length}")
            if (jsonString?.isNotEmpty() == true) {
                val gson = Gson()
                val listType = object : TypeToken<List<Comic>>() {}.type
                val comicList = gson.fromJson<List<Comic>>(jsonString, listType)
                android.util.Log.d("MainActivity", "缓存数据加载成功 - 漫画数量: ${comicList.size}")
                return comicList
            } else {
                android.util.Log.d("MainActivity", "缓存数据为空")
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "加载漫画列表失败: ${e.message}", e)
        }
        return null
    }

    /**
     * Rebuilds the hot adapter on every call, with showDescription from the current style. Clicks
     * use the shared 500 ms guard.
     */
    private fun showHotComicList(comicList: List<Comic>) {
        // 检查是否为经典样式
        val showDescription = currentThemeStyle != "classic"
        
        // 直接更新热门列表
        hotRecyclerView.adapter = ComicAdapter(comicList.toMutableList(), showDescription, onItemClick = { selectedComic ->
            val now = System.currentTimeMillis()
            if (now - lastClickTime > CLICK_DELAY) {
                val intent = Intent(this, ComicDetailActivity::class.java)
                intent.putExtra("comic_id", selectedComic.id)
                intent.putExtra("comic_name", selectedComic.name)
                intent.putExtra("comic_cover", selectedComic.coverImage)
                startActivity(intent)
                lastClickTime = now
            }
        })
        
        // 显示热门列表
        hotRecyclerView.visibility = View.VISIBLE
        
    }

    // 轮播图控件初始化
    private fun initBanner() {
        // ViewPager2适配器
        bannerAdapter = BannerAdapter(bannerList) { banner ->
            onBannerClick(banner)
        }
        // bannerList is still empty here, so the pager, the indicator dots and the timer start
        // with no pages. fetchBannerData fills the list later.
        bannerViewPager.adapter = bannerAdapter
        // 设置卡片缩放效果
        bannerViewPager.setPageTransformer { page, position ->
            val scale = 0.85f + (1 - kotlin.math.abs(position)) * 0.15f
            // position is 0 for the centred page and ±1 for its neighbours. At 0, scale and alpha
            // are 1. At ±1, scale is 0.85, alpha 0.7 and translationY (1 - 0.85) * 50 = 7.5 px,
            // which pushes the side cards slightly down.
            val alpha = 0.7f + (1 - kotlin.math.abs(position)) * 0.3f
            
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = alpha
            
            // 添加Y轴移动效果，突出中心卡片
            val yOffset = (1 - scale) * 50
            page.translationY = yOffset
        }
        // 添加页面切换监听
        bannerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Copies the page into currentBannerPosition so the timer continues from what the user
            // swiped to. It then moves the dot highlight and reloads the blurred backdrop.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentBannerPosition = position
                updateBannerIndicator(position)
                // 更新背景模糊效果
                updateBlurBackground(position)
            }
        })
        // 创建指示器
        createBannerIndicator()
        // 启动自动滚动
        startBannerTimer()
    }
    // 更新模糊背景
    private fun updateBlurBackground(position: Int) {
        // Ignores positions outside bannerList, such as a callback while the list is still empty.
        if (bannerList.isNotEmpty() && position < bannerList.size) {
            val currentBanner = bannerList[position]
            // 加载当前轮播图作为背景
            loadBannerImageForBlur(currentBanner.imageUrl)
        }
    }
    // 加载轮播图作为模糊背景
    private fun loadBannerImageForBlur(imageUrl: String) {
        // 解析可能包含多个图片URL的字符串
        val cleanUrl = imageUrl.trim()

        // 解析特殊的图片URL格式，如 "&lt;img...src="https://...",<img...src="https://..."&gt;"
        var processedUrl = cleanUrl
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
        
        // 提取第一个图片URL
        val srcPattern = Regex("""<img[^>]*src\s*=\s*["'`]([^"'`]+)["'`][^>]*>""", RegexOption.IGNORE_CASE)
        // URL extraction order: HTML entities are unescaped, then the src of the first img tag is
        // taken. Failing that, the first http or https URL up to a comma or whitespace is used,
        // and failing that, the whole string.
        val matchResult = srcPattern.find(processedUrl)
        
        val urlToLoad = if (matchResult != null) {
            matchResult.groupValues[1]
        } else {
            // 如果没有找到src属性，尝试提取https://开头的URL
            val httpsPattern = Regex("(https?://[^,\\s]+)")
            val httpsMatch = httpsPattern.find(processedUrl)
            if (httpsMatch != null) {
                httpsMatch.groupValues[1]
            } else {
                processedUrl
            }
        }

        // 进一步清理URL
        val finalUrl = urlToLoad
            .replace(",", "")  // 移除逗号
            .trim()
        
        val fullUrl = if (!finalUrl.startsWith("http")) {
            val baseUrl = "https://"
            baseUrl + finalUrl
        } else {
            finalUrl
        }
        
        // 创建一个临时ImageView用于加载图片
        val tempImageView = ImageView(this)
        // 使用Picasso的专用回调加载图片
        Picasso.get()
            .load(fullUrl)
            .placeholder(R.mipmap.apptb)
            .error(R.mipmap.apptb)
            .into(tempImageView, BannerImageForBlurCallback(tempImageView, this))
    }
    // 应用模糊效果
    internal fun blurBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        // 降低图片分辨率以提高性能
        val inputBitmap = Bitmap.createScaledBitmap(bitmap, 
            (bitmap.width * 0.2f).toInt(), // 降低到20%分辨率
            (bitmap.height * 0.2f).toInt(), 
            false)
        // Blurs a copy scaled to 20% per side: a 1000 by 500 bitmap is blurred at 200 by 100 and
        // returned at that size. The radius therefore spans five times more of the picture once
        // stretched back up. ScriptIntrinsicBlur accepts radii above 0 up to 25, and a side
        // shorter than 5 px scales to 0, which createScaledBitmap rejects.
        val outputBitmap = Bitmap.createBitmap(inputBitmap)
        
        val rs = RenderScript.create(this)
        
        val input = Allocation.createFromBitmap(rs, inputBitmap)
        val output = Allocation.createFromBitmap(rs, outputBitmap)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        
        script.setInput(input)
        script.setRadius(radius) 
        script.forEach(output)
        // The result is copied into outputBitmap before the RenderScript objects are destroyed.
        // The scaled input is recycled, and the caller's bitmap is not touched.
        output.copyTo(outputBitmap)
        
        // 清理资源
        input.destroy()
        output.destroy()
        script.destroy()
        rs.destroy()
        inputBitmap.recycle()
        
        return outputBitmap
    }
    // 获取轮播图数据
    private fun fetchBannerData() {
        // A non-empty banner list replaces the current one. An empty list, a parse exception or a
        // request error installs the three default banners instead. Both paths rebuild the dots,
        // highlight dot 0 and load the backdrop for page 0.
        comicApiService.getBanners(
            onSuccess = { bannerResponse ->
                runOnUiThread {
                    try {
                        val banners = bannerResponse.getBanners()
                        if (banners.isNotEmpty()) {
                            bannerList.clear()
                            bannerList.addAll(banners)
                            bannerAdapter.notifyDataSetChanged()
                            // 更新指示器
                            createBannerIndicator()
                            updateBannerIndicator(0)
                            // 更新模糊背景
                            updateBlurBackground(0)
                        } else {
                            addDefaultBanners()
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "轮播图数据解析错误: ${e.message}", e)
                        addDefaultBanners()
                    }
                }
            },
            onError = { exception ->
                runOnUiThread {
                    android.util.Log.e("MainActivity", "获取轮播图失败: ${exception.message}", exception)
                    addDefaultBanners()
                }
            }
        )
    }
    // 添加默认轮播图数据
    private fun addDefaultBanners() {
        // Replaces the list with three fixed entries whose ids are 1 to 3. It then refreshes the
        // adapter, dots and backdrop the same way a server list does.
        bannerList.clear()
        // 添加默认轮播图
        bannerList.add(Banner("1", "热门漫画推荐", "", "https://comics.example/static/images/banner1.jpg"))
        bannerList.add(Banner("2", "新漫画上线", "", "https://comics.example/static/images/banner2.jpg"))
        bannerList.add(Banner("3", "限时优惠活动", "", "https://comics.example/static/images/banner3.jpg"))
        bannerAdapter.notifyDataSetChanged()
        createBannerIndicator()
        updateBannerIndicator(0)
        // 更新模糊背景
        updateBlurBackground(0)
    }
    // 创建轮播图指示器
    private fun createBannerIndicator() {
        // Adds one dot per banner, 8 by 8 px with 4 px side margins, and dot 0 starts selected. It
        // is called again whenever bannerList is replaced, so the dot count matches.
        bannerIndicator.removeAllViews()
        for (i in bannerList.indices) {
            val dot = View(this)
            val params = LinearLayout.LayoutParams(8, 8)
            params.setMargins(4, 0, 4, 0)
            dot.layoutParams = params
            dot.setBackgroundResource(if (i == 0) R.drawable.indicator_selected else R.drawable.indicator_unselected)
            bannerIndicator.addView(dot)
        }
    }
    // 更新轮播图指示器
    private fun updateBannerIndicator(position: Int) {
        // The chosen dot turns selected and grows to 1.4 over 300 ms, while the rest shrink back
        // to 1. A position beyond the dot count leaves every dot unselected.
        for (i in 0 until bannerIndicator.childCount) {
            val dot = bannerIndicator.getChildAt(i)
            if (i == position) {
                dot.setBackgroundResource(R.drawable.indicator_selected)
                // 添加选中动画效果
                dot.animate()
                    .scaleX(1.4f)
                    .scaleY(1.4f)
                    .setDuration(300)
                    .start()
            } else {
                dot.setBackgroundResource(R.drawable.indicator_unselected)
                dot.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(300)
                    .start()
            }
        }
    }
    // 启动自动滚动定时器
    private fun startBannerTimer() {
        // java.util.Timer runs on its own thread, so each tick posts to the UI thread. The first
        // advance comes after 4 s, then every 4 s. With an empty bannerList the counter goes to 1
        // and wraps straight back to 0.
        stopBannerTimer()
        bannerTimer = java.util.Timer()
        bannerTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                runOnUiThread {
                    currentBannerPosition++
                    if (currentBannerPosition >= bannerList.size) {
                        currentBannerPosition = 0
                    }
                    bannerViewPager.setCurrentItem(currentBannerPosition, true)
                }
            }
        }, 4000, 4000) // 每4秒切换一次
    }
    // 停止自动滚动定时器
    private fun stopBannerTimer() {
        bannerTimer?.cancel()
        bannerTimer = null
    }
    // 轮播图点击事件
    private fun onBannerClick(banner: Banner) {
        // 优先使用linkUrl，如果为空则使用id
        val comicId = if (banner.linkUrl.isNotEmpty()) banner.linkUrl else banner.id
        // linkUrl is used as the comic id when present, otherwise the banner id, and a banner with
        // both empty does nothing. The title and image URL go along as name and cover.
        if (comicId.isNotEmpty()) {
            // 跳转到漫画详情页
            val intent = Intent(this, ComicDetailActivity::class.java)
            intent.putExtra("comic_id", comicId)
            intent.putExtra("comic_name", banner.title)
            intent.putExtra("comic_cover", banner.imageUrl)
            startActivity(intent)
        }
    }
    // 检查应用更新
    private fun checkAppUpdate() {
        // Reads the installed version once. The dialog appears only when the server's data entry,
        // or its list entry if data is null, carries a strictly greater version.
        val currentVersion = getCurrentVersion()
        comicApiService.checkAppUpdate(
            onSuccess = { appUpdateInfo ->
                runOnUiThread {
                    try {
                        // 获取更新信息（优先检查data字段，如果为空则检查list字段）
                        val updateData = appUpdateInfo.data ?: appUpdateInfo.list
                        if (updateData != null) {
                            if (isNewVersionAvailable(currentVersion, updateData.version)) {
                                showUpdateDialog(updateData)
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "解析应用更新信息失败: ${e.message}", e)
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    android.util.Log.e("MainActivity", "检查应用更新失败: ${error.message}", error)
                }
            }
        )
    }
    // 获取当前应用版本号
    private fun getCurrentVersion(): String {
        // A null versionName and a failed lookup both count as 1.0.0.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "获取当前版本号失败: ${e.message}", e)
            "1.0.0"
        }
    }
    // 检查是否有新版本
    private fun isNewVersionAvailable(currentVersion: String, latestVersion: String): Boolean {
        // Pads the shorter version with zeros and compares part by part as integers. 1.2 against
        // 1.10.0 becomes [1, 2, 0] against [1, 10, 0], which is newer because 10 > 2. Equal
        // versions give false, and so does any non-numeric part such as 1.2-beta, since toInt
        // throws.
        return try {
            // 简单的版本号比较，假设版本号格式为 x.y.z
            val currentParts = currentVersion.split(".").map { it.toInt() }
            val latestParts = latestVersion.split(".").map { it.toInt() }
            
            // 确保两个版本号有相同的长度
            val maxLength = maxOf(currentParts.size, latestParts.size)
            val normalizedCurrent = currentParts.toMutableList().apply { 
                while (size < maxLength) add(0) 
            }
            val normalizedLatest = latestParts.toMutableList().apply { 
                while (size < maxLength) add(0) 
            }
            
            // 逐位比较版本号
            for (i in 0 until maxLength) {
                if (normalizedLatest[i] > normalizedCurrent[i]) {
                    return true
                } else if (normalizedLatest[i] < normalizedCurrent[i]) {
                    return false
                }
            }
            false // 版本号相同
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "比较版本号失败: ${e.message}", e)
            false
        }
    }
    // 显示更新弹窗
    private fun showUpdateDialog(updateData: com.example.myapplication.model.UpdateData) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("发现新版本${updateData.version}")
        builder.setMessage(updateData.update_content)
        // A forced update makes the dialog non-cancellable and omits the later button. The update
        // button opens download_url with ACTION_VIEW, and AlertDialog closes itself after a button
        // press.
        builder.setCancelable(!updateData.force_update)
        
        // 更新按钮
        builder.setPositiveButton("立即更新") { dialog, which ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(updateData.download_url)
            startActivity(intent)
        }
        // 非强制更新显示取消按钮
        if (!updateData.force_update) {
            builder.setNegativeButton("稍后再说") { dialog, which ->
                dialog.dismiss()
            }
        }
        builder.show()
    }
    // 处理滑动手势
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs before any child sees the event, and records the DOWN and UP positions. An UP more
        // than 100 px sideways from its DOWN, with both points below the category row, is handed
        // to handleSwipeGesture and returns true without calling super. The children then received
        // the DOWN but never this UP. Everything else passes through unchanged.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                Log.d("MainActivity", "ACTION_DOWN - startX: $startX, startY: $startY")
            }
            MotionEvent.ACTION_UP -> {
                endX = ev.x
                endY = ev.y
                Log.d("MainActivity", "ACTION_UP - endX: $endX, endY: $endY")
                if (Math.abs(endX - startX) > SWIPE_THRESHOLD) {
                    // 检查触摸区域
                    if (isTouchInAllowedArea()) {
                        handleSwipeGesture()
                        return true // 消费事件，不传递给子View
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isTouchInAllowedArea(): Boolean {
        // 获取分类导航区域的屏幕位置
        val location = IntArray(2)
        categoryNavigation.getLocationOnScreen(location)
        val categoryTop = location[1]
        // Both press and release must lie below the bottom edge of categoryNavigation. With the
        // row ending at y 600, a swipe from y 650 to y 700 qualifies, while one starting at y 550
        // does not.
        val categoryBottom = categoryTop + categoryNavigation.height
        
        // 打印调试信息
        Log.d("MainActivity", "Category navigation area - top: $categoryTop, bottom: $categoryBottom")
        Log.d("MainActivity", "Touch startY: $startY, endY: $endY")
        
        // 起点和终点都必须位于分类导航区域下方
        val isStartInAllowedArea = startY > categoryBottom
        val isEndInAllowedArea = endY > categoryBottom
        
        Log.d("MainActivity", "isStartInAllowedArea: $isStartInAllowedArea, isEndInAllowedArea: $isEndInAllowedArea")
        return isStartInAllowedArea && isEndInAllowedArea
    }

    private fun handleSwipeGesture() {
        // A positive dx is a rightward swipe and goes to the previous tag; a negative one goes to
        // the next. For example, dx -180 and dy 30 select the next tag, while dx -180 and dy 70 do
        // nothing because the vertical limit is exceeded.
        val horizontalSwipeDistance = endX - startX
        val verticalSwipeDistance = endY - startY
        
        // 打印调试信息
        Log.d("MainActivity", "handleSwipeGesture - horizontalSwipeDistance: $horizontalSwipeDistance, verticalSwipeDistance: $verticalSwipeDistance")
        Log.d("MainActivity", "SWIPE_THRESHOLD: $SWIPE_THRESHOLD, VERTICAL_SCROLL_THRESHOLD: $VERTICAL_SCROLL_THRESHOLD")
        Log.d("MainActivity", "Math.abs(horizontalSwipeDistance): ${Math.abs(horizontalSwipeDistance)}, Math.abs(verticalSwipeDistance): ${Math.abs(verticalSwipeDistance)}")
        
        val isHorizontalSwipe = Math.abs(horizontalSwipeDistance) > SWIPE_THRESHOLD
        val isVerticalSwipe = Math.abs(verticalSwipeDistance) > VERTICAL_SCROLL_THRESHOLD
        
        Log.d("MainActivity", "isHorizontalSwipe: $isHorizontalSwipe, isVerticalSwipe: $isVerticalSwipe")
        
        if (isHorizontalSwipe && !isVerticalSwipe) {
            if (horizontalSwipeDistance > 0) {
                Log.d("MainActivity", "向右滑动，切换到上一个标签")
                switchToPreviousTag()
            } else if (horizontalSwipeDistance < 0) {
                Log.d("MainActivity", "向左滑动，切换到下一个标签")
                switchToNextTag()
            }
        }
    }

    /**
     * Moves currentTagIndex back by one and repeats handleTagClick's selection steps inline rather
     * than calling it; at index 0 nothing happens. Landing on index 0 returns to home. Otherwise,
     * if a tag was already shown, the grid slides out right, jumps to the left edge and slides
     * back in while fetchComicsByTag starts.
     */
    private fun switchToPreviousTag() {
        if (currentTagIndex > 0) {
            currentTagIndex--
            val tagLayout = tagsContainer.getChildAt(currentTagIndex) as? LinearLayout
            if (tagLayout != null) {
                // 获取标签名称和ID
                val tagName = if (currentTagIndex == 0) "精选" else tagList[currentTagIndex - 1].name
                // Index 0 is the featured tab with an empty id; any other index n reads tagList[n
                // - 1].
                val tagId = if (currentTagIndex == 0) "" else tagList[currentTagIndex - 1].id
                
                // 重置所有标签的状态
                resetAllTags()
                
                // 设置当前标签为选中状态
                if (tagLayout.childCount >= 2) {
                    val textView = tagLayout.getChildAt(0)
                    val indicator = tagLayout.getChildAt(1)
                    if (textView is TextView) {
                        textView.setTextColor(resources.getColor(R.color.purple_500))
                        textView.visibility = View.VISIBLE
                        textView.alpha = 1.0f
                    }
                    indicator.visibility = View.VISIBLE
                    indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
                }
                
                // 更新指示器位置
                updateTagsIndicator(tagLayout)
                
                // 切换标签时加载对应的内容
                if (tagId.isEmpty()) {
                    // 精选标签，加载首页内容
                    showHomeContent()
                    fetchRecentComics()
                    fetchHotComics()
                } else {
                    // 其他标签，先显示右侧区域，再加载对应内容
                    if (currentTagId.isNotEmpty()) {
                        // 添加动画效果，从左侧滑入
                        tagComicRecyclerView.animate()
                            .translationX(tagComicRecyclerView.width.toFloat())
                            .setDuration(300)
                            .setInterpolator(DecelerateInterpolator(1.2f))
                            .withEndAction {
                                // 动画结束后重置位置
                                tagComicRecyclerView.translationX = 0f
                                // 设置起始位置并重新显示
                                tagComicRecyclerView.translationX = -tagComicRecyclerView.width.toFloat()
                                tagComicRecyclerView.alpha = 1.0f
                                // 执行滑入动画
                                tagComicRecyclerView.animate()
                                    .translationX(0f)
                                    .setDuration(300)
                                    .setInterpolator(DecelerateInterpolator(1.2f))
                                    .start()
                                // 加载内容
                                fetchComicsByTag(tagId, tagName)
                            }
                            .start()
                    } else {
                        showTagComicList()
                        fetchComicsByTag(tagId, tagName)
                    }
                }
            }
        }
    }

    /**
     * Mirrors switchToPreviousTag and stops at the last child. The outgoing grid leaves to the
     * left and the new one enters from the right. With only the featured tab, childCount - 1 is 0,
     * so nothing happens.
     */
    private fun switchToNextTag() {
        if (currentTagIndex < tagsContainer.childCount - 1) {
            currentTagIndex++
            val tagLayout = tagsContainer.getChildAt(currentTagIndex) as? LinearLayout
            if (tagLayout != null) {
                // 获取标签名称和ID
                val tagName = if (currentTagIndex == 0) "精选" else tagList[currentTagIndex - 1].name
                val tagId = if (currentTagIndex == 0) "" else tagList[currentTagIndex - 1].id
                
                // 重置所有标签的状态
                resetAllTags()
                
                // 设置当前标签为选中状态
                if (tagLayout.childCount >= 2) {
                    val textView = tagLayout.getChildAt(0)
                    val indicator = tagLayout.getChildAt(1)
                    if (textView is TextView) {
                        textView.setTextColor(resources.getColor(R.color.purple_500))
                        textView.visibility = View.VISIBLE
                        textView.alpha = 1.0f
                    }
                    indicator.visibility = View.VISIBLE
                    indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
                }
                
                // 更新指示器位置
                updateTagsIndicator(tagLayout)
                
                // 切换标签时加载对应的内容
                if (tagId.isEmpty()) {
                    // 精选标签，加载首页内容
                    showHomeContent()
                    fetchRecentComics()
                    fetchHotComics()
                } else {
                    // 其他标签，先显示右侧区域，再加载对应内容
                    if (currentTagId.isNotEmpty()) {
                        // 添加动画效果，从右侧滑入
                        tagComicRecyclerView.animate()
                            .translationX(-tagComicRecyclerView.width.toFloat())
                            .setDuration(300)
                            .setInterpolator(DecelerateInterpolator(1.2f))
                            .withEndAction {
                                // 动画结束后重置位置
                                tagComicRecyclerView.translationX = 0f
                                // 设置起始位置并重新显示
                                tagComicRecyclerView.translationX = tagComicRecyclerView.width.toFloat()
                                tagComicRecyclerView.alpha = 1.0f
                                // 执行滑入动画
                                tagComicRecyclerView.animate()
                                    .translationX(0f)
                                    .setDuration(300)
                                    .setInterpolator(DecelerateInterpolator(1.2f))
                                    .start()
                                // 加载内容
                                fetchComicsByTag(tagId, tagName)
                            }
                            .start()
                    } else {
                        showTagComicList()
                        fetchComicsByTag(tagId, tagName)
                    }
                }
            }
        }
    }

    /**
     * Runs once, from the post in onCreate. Notch-like and waterfall screens adjust margins or
     * padding, while the other types, foldable included, only log.
     */
    private fun adaptToDifferentScreenTypes() {
        // 优化刘海屏适配，更精确地处理不同类型的刘海屏
        ScreenAdapter.setFullScreenWithCutoutSupport(this)
        
        val screenType = ScreenAdapter.getScreenType(this)
        when (screenType) {
            ScreenAdapter.ScreenType.TRADITIONAL -> {
                // 传统屏适配逻辑
                Log.d("MainActivity", "Traditional screen detected")
            }
            ScreenAdapter.ScreenType.NOTCH, 
            ScreenAdapter.ScreenType.WATER_DROP, 
            ScreenAdapter.ScreenType.HOLE_PUNCH,
            ScreenAdapter.ScreenType.PILL -> {
                // 异形屏适配逻辑
                Log.d("MainActivity", "Notch screen detected")
                adaptToNotchScreen()
            }
            ScreenAdapter.ScreenType.UNDER_DISPLAY -> {
                // 屏下摄像头适配逻辑
                Log.d("MainActivity", "Under-display camera screen detected")
            }
            ScreenAdapter.ScreenType.FOLDABLE -> {
                // 折叠屏适配逻辑
                Log.d("MainActivity", "Foldable screen detected")
                adaptToFoldableScreen()
            }
            ScreenAdapter.ScreenType.WATERFALL -> {
                // 瀑布屏适配逻辑
                Log.d("MainActivity", "Waterfall screen detected")
                adaptToWaterfallScreen()
            }
        }
    }
    
    /**
     * 刘海屏适配
     */
    private fun adaptToNotchScreen() {
        // The top safe inset replaces the backdrop's top margin, and the bottom inset replaces the
        // bottom bar's bottom margin. Views without margin params are skipped.
        val safeInsets = ScreenAdapter.getSafeInsets(this)
        
        // 针对模糊背景视图添加安全内边距
        val blurBackgroundView = findViewById<View>(R.id.blur_background)
        if (blurBackgroundView != null) {
            val params = blurBackgroundView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                params.topMargin = safeInsets.top
                blurBackgroundView.layoutParams = params
            }
        }
        
        // 针对底部导航栏添加安全内边距
        val bottomNavigationView = findViewById<View>(R.id.bottom_navigation)
        if (bottomNavigationView != null) {
            val params = bottomNavigationView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                params.bottomMargin = safeInsets.bottom
                bottomNavigationView.layoutParams = params
            }
        }
    }

    /**
     * 折叠屏适配
     */
    private fun adaptToFoldableScreen() {
        if (ScreenAdapter.isFolded(this)) {
            // 折叠状态适配
            Log.d("MainActivity", "Foldable device is folded")
        } else {
            // 展开状态适配
            Log.d("MainActivity", "Foldable device is unfolded")
        }
    }

    /**
     * 瀑布屏适配
     */
    private fun adaptToWaterfallScreen() {
        // The left and right safe insets are added on top of the content's current padding; top
        // and bottom padding stay as they are.
        val safeInsets = ScreenAdapter.getSafeInsets(this)
        
        // 针对瀑布屏边缘添加安全内边距
        val scrollViewContent = findViewById<View>(R.id.scroll_view_content)
        if (scrollViewContent != null) {
            val startPadding = safeInsets.left
            val endPadding = safeInsets.right
            
            scrollViewContent.setPadding(
                startPadding + scrollViewContent.paddingLeft,
                scrollViewContent.paddingTop,
                endPadding + scrollViewContent.paddingRight,
                scrollViewContent.paddingBottom
            )
        }
    }

    /**
     * 设置按钮区域的一致性
     */
    private fun setupConsistentButtonAreas() {
        // 设置分类按钮
        val categoryButton = findViewById<View>(R.id.category_button)
        // Each view is looked up by id and passed to ScreenAdapter.setConsistentButtonArea only
        // when it is found.
        if (categoryButton != null) {
            ScreenAdapter.setConsistentButtonArea(categoryButton, this)
        }
        
        // 设置排行榜按钮
        val rankingButton = findViewById<View>(R.id.ranking_button)
        if (rankingButton != null) {
            ScreenAdapter.setConsistentButtonArea(rankingButton, this)
        }
        
        // 设置最新/最热按钮
        val newComicButton = findViewById<View>(R.id.new_comic_button)
        if (newComicButton != null) {
            ScreenAdapter.setConsistentButtonArea(newComicButton, this)
        }
        
        val hottestButton = findViewById<View>(R.id.hottest_button)
        if (hottestButton != null) {
            ScreenAdapter.setConsistentButtonArea(hottestButton, this)
        }
        
        // 设置搜索编辑框
        val searchEditText = findViewById<View>(R.id.search_edit_text)
        if (searchEditText != null) {
            ScreenAdapter.setConsistentButtonArea(searchEditText, this)
        }
        
        // 设置导航项
        val navItemHome = findViewById<View>(R.id.nav_item_home)
        if (navItemHome != null) {
            ScreenAdapter.setConsistentButtonArea(navItemHome, this)
        }
        
        val navItemBookshelf = findViewById<View>(R.id.nav_item_bookshelf)
        if (navItemBookshelf != null) {
            ScreenAdapter.setConsistentButtonArea(navItemBookshelf, this)
        }
        
        val navItemCircle = findViewById<View>(R.id.nav_item_circle)
        if (navItemCircle != null) {
            ScreenAdapter.setConsistentButtonArea(navItemCircle, this)
        }
        
        val navItemMy = findViewById<View>(R.id.nav_item_my)
        if (navItemMy != null) {
            ScreenAdapter.setConsistentButtonArea(navItemMy, this)
        }
    }

    /**
     * Stops the banner timer, so its thread no longer posts page changes after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理资源
        bannerTimer?.cancel()
        bannerTimer = null
    }

    private fun refreshComicLists() {
        // 刷新漫画列表
        fetchLatestComics()
        // Latest list first, then the hot list. The two fetches are independent calls.
        fetchHotComics()
    }

    /**
     * Shows the tip for 1.5 s. Each call posts its own hide, so with two calls 500 ms apart the
     * first hide ends the tip after 1.5 s rather than 2 s.
     */
    private fun showRefreshTip() {
        refreshTip.findViewById<TextView>(R.id.refresh_text).text = "已为您刷新内容"
        refreshTip.visibility = View.VISIBLE
        refreshTip.postDelayed({ refreshTip.visibility = View.GONE }, 1500)
    }

    // 显示公告：每个进程只显示一次
    private fun showAnnouncement() {
        // The flag is checked before the request and again on arrival, and it is set only once a
        // dialog is shown. A failed or empty answer leaves it false, so a later MainActivity in
        // the same process asks again. Nothing is shown while the activity is finishing.
        if (isAnnouncementShownInSession) return
        comicApiService.getAnnouncement(
            onSuccess = { announcements ->
                runOnUiThread {
                    val announcement = announcements.firstOrNull()
                    if (announcement != null && !isAnnouncementShownInSession && !isFinishing) {
                        isAnnouncementShownInSession = true
                        AlertDialog.Builder(this)
                            .setTitle(announcement.title)
                            .setMessage(announcement.content)
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                }
            },
            onError = { error ->
                Log.e("MainActivity", "获取公告失败: ${error.message}", error)
            }
        )
    }
}
