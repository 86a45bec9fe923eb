package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.FontManager
import com.example.myapplication.util.SharedPreferencesManager

class MainActivity : AppCompatActivity() {

    companion object

    // 刷新提示组件
    private lateinit var refreshTip: LinearLayout
    private lateinit var scrollViewContent: ScrollView
    
    // UI组件
    lateinit var blurBackground: ImageView
    private lateinit var mainContentView: View
    
    // 抽屉布局相关组件
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerTvUsername: TextView
    private lateinit var drawerBtnReadHistory: LinearLayout
    private lateinit var drawerBtnMyBookshelf: LinearLayout
    private lateinit var drawerBtnClassic: LinearLayout
    private lateinit var drawerBtnModern: LinearLayout
    private lateinit var drawerBtnDark: LinearLayout
    private lateinit var drawerBtnCream: LinearLayout
    private lateinit var drawerBtnSystem: LinearLayout
    private lateinit var drawerBtnAppleFont: LinearLayout
    private lateinit var drawerBtnSquareCircleFont: LinearLayout
    private lateinit var drawerBtnFontSystem: LinearLayout
    
    private lateinit var bannerViewPager: ViewPager2
    private lateinit var bannerIndicator: LinearLayout

    private lateinit var categoryButton: Button
    private lateinit var rankingButton: Button
    private lateinit var newComicButton: Button
    private lateinit var hottestButton: Button
    private lateinit var categoryNavigation: LinearLayout

    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var navIconHome: ImageView
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navIconCircle: ImageView
    private lateinit var navIconMy: ImageView
    private lateinit var navTextHome: TextView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView
    
    private lateinit var latestRecyclerView: RecyclerView
    private lateinit var hotRecyclerView: RecyclerView
    // 按标签分类的漫画区域
    private lateinit var tagComicRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView

    private lateinit var searchEditText: EditText

    private lateinit var moreIconImageView: ImageView

    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    // 漫画标签相关
    private lateinit var tagsScrollView: HorizontalScrollView
    private lateinit var tagsContainer: LinearLayout
    private lateinit var tagsIndicator: View
    /**
     * Empty means no tag is selected. This is checked before loading more tag comics.
     */
    private var currentTagId: String = ""
    /**
     * This is an index into tagsContainer's children. It is range-checked before use because the
     * container may still be empty.
     */
    private var currentTagIndex: Int = 0
    private var isLoadingTagComics: Boolean = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 应用保存的主题模式
        val prefsManager = SharedPreferencesManager.getInstance(this)
        val themeMode = prefsManager.themeMode
        delegate.localNightMode = themeMode
        
        // 设置状态栏透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 设置系统UI标志，让布局延伸到状态栏下方
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
        
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main)
        // 适配不同屏幕尺寸的设备
        adaptToDifferentScreenTypes()

        
        // 初始化视图
        latestRecyclerView = findViewById(R.id.latest_recycler_view)
        hotRecyclerView = findViewById(R.id.hot_recycler_view)
        tagComicRecyclerView = findViewById(R.id.tag_comic_recycler_view)
        scrollViewContent = findViewById(R.id.scroll_view_content)
        // 优化ScrollViewContent，添加防抖动处理
        var lastScrollY = 0
        // Runs only after at least 3 px of scroll since the last handled position, so small
        // jitters don't relayout the blur view. lastScrollY is captured by the listener and lives
        // as long as the listener does.
        val scrollDebounceThreshold = 3 // 防抖阈值
        
        scrollViewContent.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            // 滚动距离达到阈值时才处理
            if (Math.abs(scrollY - lastScrollY) >= scrollDebounceThreshold) {
                lastScrollY = scrollY
                
                val blurView = findViewById<ImageView>(R.id.blur_background)
                
                // 模糊背景高度随滚动增加，但不超过最大高度
                val transitionRange = 150 * resources.displayMetrics.density
                // The blur height is the scroll offset plus 150dp, capped at 250dp. At density 2.0
                // the range is 300 px and the cap is 500 px, so scrollY 100 gives 400 and scrollY
                // 300 gives 600, which is clamped to 500. Past 100dp of scroll the height stays at
                // the cap.
                val extraHeight = (scrollY + transitionRange).toInt()
                val maxHeight = (250 * resources.displayMetrics.density).toInt()
                val targetHeight = minOf(extraHeight, maxHeight)
                
                // 只在高度实际变化时更新布局
                if (blurView.height != targetHeight) {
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
        mainContentView.cameraDistance = cameraDistance
        drawerLayout.setScrimColor(Color.TRANSPARENT) // 移除遮罩，使背景更加透明
        
        // 设置抽屉滑动监听器
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            // slideOffset runs from 0 (closed) to 1 (open). Each effect is linear in it. With a
            // 300 px drawer at 0.5, the content shifts 150 px, rotates -12.5°, scales to 0.95
            // vertically, and gets half the full corner radius.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // 使用translationX实现内层视图向右偏移，而不是压缩宽度
                // 这样左侧菜单可以完整显示
                val offset = drawerView.width * slideOffset
                mainContentView.translationX = offset
                
                // 应用轻微的3D效果
                val rotateValue = -25f * slideOffset
                // Pivoting on the left edge at mid-height hinges the rotation and scale on the
                // side next to the drawer.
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

            // These are the slideOffset = 1 values, so the open pose is exact even if the last
            // slide callback stopped short of 1.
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

            // Pivots are left as they are. They have no effect once rotation is 0 and scale is 1.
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
        tagComicGridLayoutManager.setInitialPrefetchItemCount(5)
        tagComicRecyclerView.layoutManager = tagComicGridLayoutManager
        // Up to 20 off-screen item views are kept ready before they are recycled.
        tagComicRecyclerView.setItemViewCacheSize(20)
        // This tells the list that adapter changes don't change its own size, so updates skip a
        // full relayout.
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
        // Only the start drawable is kept. Passing null clears any top, end or bottom drawable.
        // Buttons without a start drawable are left unchanged.
        categoryButton.compoundDrawables[0]?.apply {
            setBounds(0, 0, iconSize, iconSize)
            // setCompoundDrawables uses the bounds just set. The intrinsic-bounds variant would
            // discard them.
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
        // This is the same singleton lookup as prefsManager above.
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
        latestRecyclerView.addItemDecoration(gridItemDecoration)
        hotRecyclerView.addItemDecoration(gridItemDecoration)
        
        // 设置搜索功能
        searchEditText.isFocusable = false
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
        fetchComicListByCategory()
        
        // 加载热门漫画
        fetchHotComics()
        
        // 初始化漫画标签
        loadComicTags()
        
        Log.d("MainActivity", "触摸监听器已改为使用dispatchTouchEvent方法")
        
        // 设置标签滚动监听，更新指示器位置
        tagsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // The callback already arrives on the main thread, so runOnUiThread runs the block
            // immediately.
            runOnUiThread {
                // Before the tags load, childCount is 0 and the indicator update is skipped.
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
}
