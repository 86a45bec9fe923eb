/*
 * Shows one comic chapter as a scrolling list of page images and keeps the reader's place in it.
 * onCreate finds the views and restores saved settings. It then fetches the chapter's image URLs
 * and the comic's chapter list. Near the end of the list, the next chapter's images are appended
 * to the same mutable list the image adapter shows. currentChapterStartPosition marks where the
 * current chapter begins, so saved pages stay relative to that chapter. Scroll stops, chapter
 * appends and onDestroy save the position to preferences and, when logged in, to the server.
 * Alongside this, a remote ad config and per-day view counts decide whether a rewarded-video
 * unlock dialog appears, and a banner loads unless the user is a valid VIP.
 */
package com.example.myapplication

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterAdapter
import com.example.myapplication.adapter.ChapterImageAdapter
import com.example.myapplication.model.ComicChapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import com.hzsv.openads.SVAdsSdkBanner
import com.hzsv.openads.SVAdsSdkReward
import com.hzsv.openads.SVRewardVerify
import com.hzsv.openads.domain.SVAdError
import com.hzsv.openads.listener.SVOnAdsSdkBannerListener
import com.hzsv.openads.listener.SVOnAdsSdkRewardListener
import com.hzsv.openads.req.SVBannerAdRequest
import com.hzsv.openads.req.SVRewardAdRequest
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class ChapterReadActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    private lateinit var imagesRecyclerView: RecyclerView
    private lateinit var titleTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var backButton: ImageView

    // 阅读界面布局组件
    private lateinit var topToolbar: LinearLayout
    lateinit var bottomToolbar: LinearLayout
    private lateinit var catalogButton: ImageView
    private lateinit var pageNumberText: TextView
    private lateinit var commentInput: EditText
    private lateinit var btnPrevious: ImageView
    private lateinit var btnAutoRead: Button
    private lateinit var btnNext: ImageView
    private lateinit var btnNightMode: ImageView
    private lateinit var nightModeText: TextView
    private lateinit var btnSettings: ImageView
    private lateinit var settingsText: TextView

    /**
     * The list the ChapterImageAdapter is built on. Appended chapters are added to this same
     * instance and the adapter is told about the inserted range. switchChapter instead assigns a
     * new list and clears the adapter, so showChapterImages builds the next adapter on the new
     * instance.
     */
    private var chapterImages: MutableList<String> = mutableListOf()
    /**
     * Stays empty until the intent supplies an ID. updateReadRecord refuses to save while this or
     * comicId is empty.
     */
    private var currentChapterId: String = ""
    private var comicId: String = ""
    private var chapterList: List<ComicChapter> = emptyList()
    /**
     * -1 means the chapter list has not arrived, or the current ID is not in it. loadNextChapter
     * does nothing in that state, so no chapter is appended.
     */
    private var currentChapterIndex: Int = -1
    // 当前章节在合并列表中的起始位置（之前追加的章节在它前面）
    private var currentChapterStartPosition: Int = 0
    /**
     * Starts true before the chapter list arrives. An early scroll to the end still requests
     * nothing, because loadNextChapter also returns while currentChapterIndex is -1.
     */
    private var hasNextChapter: Boolean = true
    /**
     * Guards against requesting the same next chapter twice while onScrolled keeps firing near the
     * end of the list. The success path, the parse failure path and the network failure path all
     * reset it to false.
     */
    private var isLoadingNextChapter: Boolean = false

    // 是否显示工具栏
    private var isToolbarsVisible = true
    // 工具栏自动隐藏延迟时间（毫秒）
    private val TOOLBAR_AUTO_HIDE_DELAY = 3000L
    // 工具栏自动隐藏定时器
    private var toolbarAutoHideTimer: Handler? = null

    // 滚动速度（像素/次）
    private var autoScrollSpeed: Int = 2
    // 滚动间隔（毫秒）
    private val SCROLL_INTERVAL = 20L
    // 滚动延迟（毫秒）
    private val SCROLL_DELAY = 500L
    // 滚动速度范围
    private val MIN_SCROLL_SPEED = 1
    private val MAX_SCROLL_SPEED = 20

    // 音量键翻页开关
    private var isVolumeKeyPageEnabled: Boolean = false

    // 阅读模式常量
    private val READING_MODE_VERTICAL = "vertical"  // 上下阅读
    /**
     * These strings are what gets stored under "reading_mode". onCreate picks a vertical layout
     * only for the vertical value; any other stored string gives a horizontal layout.
     */
    private val READING_MODE_HORIZONTAL = "horizontal"  // 左右阅读
    // 当前阅读模式
    private var currentReadingMode: String = READING_MODE_VERTICAL

    // 目录侧边面板
    private lateinit var catalogSidePanel: LinearLayout
    private lateinit var catalogOverlay: View
    private lateinit var closeCatalogButton: ImageView
    private lateinit var catalogRecyclerView: RecyclerView
    /**
     * Rebuilt on every showCatalog call from a freshly fetched and sorted chapter list. It is not
     * shared with chapterList, which fetchChapterList fills separately.
     */
    private var catalogAdapter: ChapterAdapter? = null

    // 免广告相关常量
    private val PREF_KEY_AD_FREE_DATE = "pref_key_ad_free_date"

    // 激励视频广告相关变量
    private var rewardVideoAd: SVAdsSdkReward? = null
    /**
     * Set true by the reward listener on load success. Set false on load failure, on play failure
     * and right after show. The unlock button and the zero-delay path of
     * checkAndShowAdUnlockDialog read it to decide between playing and loading.
     */
    private var isRewardVideoAdLoaded: Boolean = false

    // 激励视频广告相关常量
    private val PREF_KEY_REWARDED_AD_VIEWS = "pref_key_rewarded_ad_views"
    /**
     * Holds the last fetched config as a small JSON object, which loadSavedRewardedAdConfig reads
     * back when the request fails. PREF_KEY_REWARDED_AD_VIEWS is only a prefix: the stored key
     * appends the yyyy-MM-dd string from getCurrentDateString, so each calendar day starts
     * counting from zero.
     */
    private val PREF_KEY_REWARDED_AD_CONFIG = "pref_key_rewarded_ad_config"
    // 从API获取的配置
    private var maxViewsPerDay: Int = 3
    private var adUnitId: String = ""
    /**
     * Seconds, taken from the config. Zero changes the whole dialog flow: the dialog opens once
     * the reward ad has loaded, it has no close button, and cancelling it or pressing Back
     * finishes the activity. Above zero, the dialog is posted after that many seconds and can be
     * closed while reading continues.
     */
    private var adDelay: Int = 0
    // 标记是否已经获得广告奖励
    private var isAdRewardEarned: Boolean = false
    // 标记广告弹窗是否正在显示
    private var adDialog: AlertDialog? = null
    // 延迟显示广告弹窗的Handler，销毁时清理
    private val adDialogHandler = Handler(Looper.getMainLooper())
    // Banner广告相关变量
    private var bannerAdContainer: FrameLayout? = null
    private var bannerView: SVAdsSdkBanner? = null
    private var isBannerAdLoaded: Boolean = false

    //自动阅读
    // 是否正在自动阅读
    private var isAutoReading: Boolean = false
    // 自动阅读定时器
    private var autoReadHandler: Handler? = null
    // 自动阅读间隔（毫秒）
    private val AUTO_READ_INTERVAL = 3000L

    //夜间阅读模式
    private var isNightMode: Boolean = false

    //评论弹出框
    private lateinit var commentDialog: Dialog
    private lateinit var commentEditText: EditText
    private lateinit var cancelButton: Button
    private lateinit var sendButton: Button

    /**
     * Intent extra keys a caller supplies. Only the chapter ID is needed to load images; the name
     * is only displayed, and the comic ID only lets the chapter list load earlier.
     */
    companion object {
        const val EXTRA_CHAPTER_ID = "chapter_id"
        const val EXTRA_CHAPTER_NAME = "chapter_name"
        const val EXTRA_COMIC_ID = "comic_id"
    }

    /**
     * Order matters here. The views are found before applyNightMode recolors them. The two
     * Handlers are assigned near the end, so the toolbar and auto-read calls, which use them
     * through ?., would be skipped if they ran any earlier. The final startToolbarAutoHideTimer
     * call hides the toolbars three seconds after opening.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_read)
        // 隐藏标题栏
        supportActionBar?.hide()

        // 初始化API服务
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)

        // 初始化UI组件
        imagesRecyclerView = findViewById(R.id.chapter_recycler_view)
        titleTextView = findViewById(R.id.chapter_title)
        progressBar = findViewById(R.id.chapter_progress)
        errorTextView = findViewById(R.id.chapter_error)
        backButton = findViewById(R.id.chapter_back_button)

        // 初始化阅读界面布局组件
        topToolbar = findViewById(R.id.top_toolbar)
        bottomToolbar = findViewById(R.id.bottom_toolbar)
        catalogButton = findViewById(R.id.chapter_catalog_button)
        pageNumberText = findViewById(R.id.page_number_text)
        commentInput = findViewById(R.id.comment_input)
        btnPrevious = findViewById(R.id.btn_previous)
        btnAutoRead = findViewById(R.id.btn_auto_read)
        btnNext = findViewById(R.id.btn_next)
        btnNightMode = findViewById(R.id.btn_night_mode)
        nightModeText = findViewById(R.id.night_mode_text)
        btnSettings = findViewById(R.id.btn_settings)
        settingsText = findViewById(R.id.settings_text)
        bannerAdContainer = findViewById(R.id.banner_ad_container)

        // 初始化目录侧边面板
        catalogSidePanel = findViewById(R.id.catalog_side_panel)
        catalogOverlay = findViewById(R.id.catalog_overlay)

        // 点击半透明背景关闭目录面板
        catalogOverlay.setOnClickListener {
            closeCatalog()
        }
        closeCatalogButton = findViewById(R.id.close_catalog_button)
        catalogRecyclerView = findViewById(R.id.catalog_recycler_view)

        // 初始化夜间模式状态
        isNightMode = sharedPreferencesManager.getString("is_night_mode", "false") == "true"
        isVolumeKeyPageEnabled = sharedPreferencesManager.getString("is_volume_key_page_enabled", "false") == "true"
        // Every setting is stored as a string, so the flags compare against "true" and the speed
        // is parsed. A missing or non-numeric stored speed keeps the default of 2 pixels per tick.
        autoScrollSpeed = sharedPreferencesManager.getString("auto_scroll_speed", autoScrollSpeed.toString()).toIntOrNull() ?: autoScrollSpeed
        // 应用夜间模式
        applyNightMode()

        // 目录关闭按钮点击事件
        closeCatalogButton.setOnClickListener {
            closeCatalog()
        }

        // 设置返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }

        // 设置目录按钮点击事件
        catalogButton.setOnClickListener {
            showCatalog()
        }

        // 设置底部工具栏按钮点击事件
        btnPrevious.setOnClickListener {
            switchToPreviousImage()
        }

        btnAutoRead.setOnClickListener {
            toggleAutoRead()
        }

        btnNext.setOnClickListener {
            switchToNextImage()
        }

        // 设置点击事件
        btnNightMode.setOnClickListener {
            toggleNightMode()
        }

        btnSettings.setOnClickListener {
            showReadingSettings()
        }

        // The bottom-bar input is never edited in place. Returning true on ACTION_DOWN consumes
        // the touch, so the EditText's own handling does not run. The toolbars then slide away and
        // the bottom dialog takes the text instead.
        commentInput.setOnTouchListener(object :View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null && event.action==MotionEvent.ACTION_DOWN){
                    //隐藏工具栏
                    hideToolbars()
                    //弹出评论框
                    showCommentDialog()
                    return true
                }
                return false
            }
        })

        // 从SharedPreferences读取阅读模式，默认为上下阅读
        currentReadingMode = sharedPreferencesManager.getString("reading_mode", READING_MODE_VERTICAL) ?: READING_MODE_VERTICAL

        // 设置RecyclerView的布局管理器，根据阅读模式设置方向
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = if (currentReadingMode == READING_MODE_VERTICAL) {
            LinearLayoutManager.VERTICAL  // 上下阅读
        } else {
            LinearLayoutManager.HORIZONTAL  // 左右阅读
        }
        imagesRecyclerView.layoutManager = layoutManager

        // 启用滚动监听，用于自动加载下一章
        imagesRecyclerView.setItemViewCacheSize(5)
        // onScrolled fires on every scroll step, including the scrollBy calls made by auto-read,
        // so the page label and the next-chapter check run continuously. Saving the reading record
        // waits for SCROLL_STATE_IDLE and is throttled to at most once per second.
        imagesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // 记录上次更新阅读记录的时间，避免频繁更新
            private var lastUpdateTime: Long = 0
            private val UPDATE_INTERVAL: Long = 1000 // 1秒

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 更新页码
                updatePageNumber()
                // 检查是否需要加载下一章
                checkLoadNextChapter(recyclerView)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // 当滚动停止时更新阅读记录
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val currentTime = System.currentTimeMillis()
                    // A stop within 1000 ms of the last save is dropped, not deferred. For
                    // example, two flings that stop 600 ms apart save only once. The final resting
                    // spot is then saved only by a later stop, a chapter append or onDestroy.
                    if (currentTime - lastUpdateTime > UPDATE_INTERVAL) {
                        updateReadRecord()
                        lastUpdateTime = currentTime
                    }
                }
            }
        })

        // 添加RecyclerView点击事件，实现单击显示/隐藏工具栏
        imagesRecyclerView.setOnTouchListener(object : View.OnTouchListener {
            private var startX: Float = 0f
            private var startY: Float = 0f
            // A tap is told apart from a drag only by movement: both axes must change by less than
            // 20 pixels between down and up.
            private val CLICK_TOLERANCE: Float = 20f

            // Always returns false, so the RecyclerView still gets every event and scrolls
            // normally. A tap is acted on in addition to normal touch handling, not in place of
            // it.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // 记录按下位置
                        startX = event.x
                        startY = event.y
                    }
                    MotionEvent.ACTION_UP -> {
                        // 简单的点击检测：只有当用户按下和抬起位置非常接近时才视为点击
                        val endX = event.x
                        val endY = event.y
                        val deltaX = Math.abs(endX - startX)
                        val deltaY = Math.abs(endY - startY)

                        if (deltaX < CLICK_TOLERANCE && deltaY < CLICK_TOLERANCE) {
                            // 只有当用户按下和抬起位置非常接近时才视为点击
                            Log.d("ChapterReadActivity", "检测到点击事件")
                            // 获取点击位置
                            val screenHeight = resources.displayMetrics.heightPixels
                            // 划分区域：屏幕上方1/3为快速上一页，中间1/3显示/隐藏工具栏，底部1/3快速下一页
                            val topThird = screenHeight / 3
                            // Example: with a 2400-pixel display, topThird is 800 and bottomThird
                            // is 1600. A tap at y 500 goes back one image, y 1200 toggles the
                            // toolbars, and y 2000 goes forward. event.y is relative to the
                            // RecyclerView, while the thirds come from the full display height.
                            val bottomThird = screenHeight * 2 / 3

                            when {
                                // 点击屏幕中间1/3区域，显示/隐藏工具栏
                                endY >= topThird && endY <= bottomThird -> {
                                    // Only the middle zone restarts the three-second auto-hide.
                                    // Taps that turn pages leave the pending hide as it was.
                                    toggleToolbarsVisibility()
                                    // 重置自动隐藏定时器
                                    resetToolbarAutoHideTimer()
                                }
                                // 点击屏幕上方1/3区域，显示上一页
                                endY < topThird -> {
                                    switchToPreviousImage()
                                }
                                // 点击屏幕底部1/3区域，显示下一页
                                endY > bottomThird -> {
                                    switchToNextImage()
                                }
                            }
                        }
                    }
                }
                // 返回false，让RecyclerView的滚动事件正常处理
                return false
            }
        })

        // 从Intent获取章节信息
        val chapterId = intent.getStringExtra(EXTRA_CHAPTER_ID)
        val chapterName = intent.getStringExtra(EXTRA_CHAPTER_NAME)
        val intentComicId = intent.getStringExtra(EXTRA_COMIC_ID)

        // With no chapter ID, nothing is fetched and no loading, content or error state is set.
        // The title still shows whatever name the intent carried.
        if (!chapterId.isNullOrEmpty()) {
            currentChapterId = chapterId
        }

        if (!intentComicId.isNullOrEmpty()) {
            comicId = intentComicId
            Log.d("ChapterReadActivity", "从Intent获取到漫画ID: $intentComicId")
        }

        titleTextView.text = chapterName ?: ""

        // 根据章节ID获取章节图片URL列表
        if (!chapterId.isNullOrEmpty()) {
            fetchChapterImages(chapterId)
            // 如果有漫画ID，获取章节列表
            if (comicId.isNotEmpty()) {
                // The intent's comic ID lets the chapter list load without waiting for the images.
                // fetchChapterImages also requests the list with the comic ID it reads from the
                // first image.
                fetchChapterList(comicId, chapterId)
            }
        }

        Log.d("ChapterReadActivity", "显示章节: $chapterName (ID: $chapterId)")

        // 加载激励视频广告配置
        loadRewardedAdConfig()

        // 预加载激励视频广告
        loadRewardVideoAd()

        // 加载Banner广告
        loadBannerAd()

        // 初始化Handler
        toolbarAutoHideTimer = Handler(Looper.getMainLooper())
        autoReadHandler = Handler(Looper.getMainLooper())

        // 启动初始自动隐藏定时器
        startToolbarAutoHideTimer()
    }

    /**
     * 显示工具栏
     */
    private fun showToolbars() {
        // Snaps the bottom bar to its own height below its resting place, then slides it to 0 over
        // 300 ms. It therefore always enters from offscreen, even if a hide animation left it
        // partway. Each show posts a fresh three-second auto-hide.
        runOnUiThread {
            topToolbar.visibility = View.VISIBLE
            bottomToolbar.visibility = View.VISIBLE

            // 设置初始位置
            bottomToolbar.translationY = bottomToolbar.height.toFloat()

            // 添加滑入动画
            val bottomAnimator = ObjectAnimator.ofFloat(bottomToolbar, "translationY", bottomToolbar.height.toFloat(), 0f)
            bottomAnimator.duration = 300
            bottomAnimator.start()

            isToolbarsVisible = true

            // 启动自动隐藏定时器
            startToolbarAutoHideTimer()
        }
    }

    /**
     * 隐藏工具栏
     */
    private fun hideToolbars() {
        // The top bar disappears at once, while the bottom bar slides down by its own height over
        // 300 ms. A ChapterReadHideToolbarsListener built with this activity is attached to that
        // slide. isToolbarsVisible flips immediately, so a toggle during the slide shows the bars
        // again instead of hiding them twice.
        runOnUiThread {
            // 立即隐藏顶部工具栏
            topToolbar.visibility = View.GONE

            // 添加滑出动画到底部工具栏
            val bottomAnimator = ObjectAnimator.ofFloat(bottomToolbar, "translationY", 0f, bottomToolbar.height.toFloat())
            bottomAnimator.duration = 300
            bottomAnimator.addListener(ChapterReadHideToolbarsListener(this))
            bottomAnimator.start()

            isToolbarsVisible = false
        }
    }

    /**
     * 切换工具栏可见性
     */
    private fun toggleToolbarsVisibility() {
        if (isToolbarsVisible) {
            hideToolbars()
        } else {
            showToolbars()
        }
    }

    /**
     * 重置工具栏自动隐藏定时器
     */
    private fun resetToolbarAutoHideTimer() {
        // removeCallbacksAndMessages(null) clears every pending post on this Handler. Only the new
        // hide stays scheduled, three seconds from now.
        toolbarAutoHideTimer?.removeCallbacksAndMessages(null)
        startToolbarAutoHideTimer()
    }

    /**
     * 启动工具栏自动隐藏定时器
     */
    private fun startToolbarAutoHideTimer() {
        toolbarAutoHideTimer?.postDelayed({ hideToolbars() }, TOOLBAR_AUTO_HIDE_DELAY)
    }

    /**
     * 获取漫画章节列表
     * @param comicId 漫画ID
     * @param currentChapterId 当前章节ID
     */
    private fun fetchChapterList(comicId: String, currentChapterId: String) {
        // Stores the sorted list and the current chapter's position in it. loadNextChapter and
        // switchChapter depend on both. A failed request only logs, which leaves
        // currentChapterIndex at -1 and blocks chapter appends.
        comicApiService.getChapterList(
            comicId = comicId,
            sort = "",
            onSuccess = { chapterResponse ->
                runOnUiThread {
                    try {
                        // 按章节序号(xid)排序
                        chapterList = chapterResponse.chapters.sortedWith(ChapterReadFetchComparator())
                        // 查找当前章节的索引
                        currentChapterIndex = chapterList.indexOfFirst { it.id == this.currentChapterId }
                        Log.d("ChapterReadActivity", "当前章节索引: $currentChapterIndex, 总章节数: ${chapterList.size}")
                        // 更新是否还有下一章的状态
                        hasNextChapter = currentChapterIndex < chapterList.size - 1
                        Log.d("ChapterReadActivity", "是否有下一章: $hasNextChapter")
                    } catch (e: Exception) {
                        Log.e("ChapterReadActivity", "解析章节列表失败: ${e.message}", e)
                    }
                }
            },
            onError = { exception ->
                Log.e("ChapterReadActivity", "获取章节列表失败: ${exception.message}", exception)
            }
        )
    }

    /**
     * 获取章节图片URL列表并显示
     * @param chapterId 章节ID
     */
    private fun fetchChapterImages(chapterId: String) {
        // Appends to chapterImages instead of replacing it, so a caller that wants a fresh chapter
        // must empty the list first, as switchChapter does. Success shows the content state even
        // for an empty response: the list is then empty and the page label reads 1/0.
        showLoadingState()

        comicApiService.getChapterImages(
            chapterId = chapterId,
            onSuccess = { chapterImagesResponse ->
                runOnUiThread {
                    try {
                        // 提取图片URL列表
                        val imageUrls = chapterImagesResponse.chapterImages.map { it.imageUrl }
                        chapterImages.addAll(imageUrls)

                        // 从图片列表中获取漫画ID
                        if (chapterImagesResponse.chapterImages.isNotEmpty()) {
                            // Every image carries the comic ID. The first one supplies it for the
                            // catalog, comments, the reading record and a second chapter-list
                            // request.
                            val extractedComicId = chapterImagesResponse.chapterImages[0].comicId
                            this.comicId = extractedComicId
                            Log.d("ChapterReadActivity", "获取到漫画ID: $extractedComicId")
                            // 获取到漫画ID后，重新获取章节列表
                            fetchChapterList(extractedComicId, currentChapterId)
                        } else {
                            Log.e("ChapterReadActivity", "章节图片列表为空，无法获取漫画ID")
                        }

                        showChapterImages()
                    } catch (e: Exception) {
                        Log.e("ChapterReadActivity", "数据解析错误: ${e.message}", e)
                        showErrorState(e.message ?: "数据解析错误")
                    }
                }
            },
            onError = { exception ->
                runOnUiThread {
                    Log.e("ChapterReadActivity", "网络请求失败: ${exception.message}", exception)
                    showErrorState(exception.message ?: "网络请求失败")
                }
            }
        )
    }

    /**
     * 显示章节图片
     */
    private fun showChapterImages() {
        // The first load creates the adapter over chapterImages. Later calls only redraw from the
        // same list, so the adapter must have been built on the current list instance.
        if (imagesRecyclerView.adapter != null) {
            // 已有适配器，更新数据
            imagesRecyclerView.adapter?.notifyDataSetChanged()
        } else {
            // 创建适配器并设置
            imagesRecyclerView.adapter = ChapterImageAdapter(chapterImages)
        }

        showContentState()

        // 更新页码显示
        updatePageNumber()

        // 检查是否有上次阅读记录，如果有，跳转到上次阅读的页面
        jumpToLastReadPage()
    }

    /**
     * 跳转到上次阅读的页面
     */
    private fun jumpToLastReadPage() {
        // 首先从本地SharedPreferences获取阅读记录
        val readingRecord = sharedPreferencesManager.getReadingRecord(comicId, currentChapterId)
        // The local record wins. A stored currentPage above zero ends the method even when that
        // page is beyond the loaded images. The server is asked only when there is no local
        // record, it fails to parse, or its page is 0. Example: stored page 12 scrolls to position
        // 11 when at least 12 images are loaded.
        if (!readingRecord.isNullOrEmpty()) {
            try {
                val json = JSONObject(readingRecord)
                val lastReadPage = json.optInt("currentPage", 0)
                if (lastReadPage > 0) {
                    // 滚动到上次阅读的页面
                    val scrollPosition = lastReadPage - 1 // 页码从1开始，位置从0开始
                    if (scrollPosition < chapterImages.size) {
                        imagesRecyclerView.scrollToPosition(scrollPosition)
                        Log.d("ChapterReadActivity", "从本地SharedPreferences跳转到上次阅读页码: $lastReadPage")
                    }
                    return
                }
            } catch (e: Exception) {
                Log.e("ChapterReadActivity", "解析本地阅读记录失败: ${e.message}", e)
            }
        }

        // 如果本地没有记录，从API获取
        if (sharedPreferencesManager.isLoggedIn()) {
            val userId = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getToken()

            if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
                // The response can carry the history under list or under data. list is searched
                // first, and data only when list has no entry for this comic and chapter. A page
                // of 0 or an entry that is not found leaves the list at the top.
                comicApiService.getReadingHistory(
                    userId = userId,
                    userToken = token,
                    onSuccess = { response ->
                        runOnUiThread {
                            // 查找当前章节的阅读记录 (list或data)
                            val readHistoryItem = response.list.readHistory.find {
                                it.comicId == comicId && it.chapterId == currentChapterId
                            } ?: response.data?.readHistory?.find {
                                it.comicId == comicId && it.chapterId == currentChapterId
                            }

                            if (readHistoryItem != null) {
                                val lastReadPage = readHistoryItem.getLastReadPageNumber()
                                if (lastReadPage > 0) {
                                    // 滚动到上次阅读的页面
                                    val scrollPosition = lastReadPage - 1 // 页码从1开始，位置从0开始
                                    if (scrollPosition < chapterImages.size) {
                                        imagesRecyclerView.scrollToPosition(scrollPosition)
                                        Log.d("ChapterReadActivity", "从API跳转到上次阅读页码: $lastReadPage")
                                    }
                                }
                            }
                        }
                    },
                    onError = { exception ->
                        Log.e("ChapterReadActivity", "获取阅读历史失败: ${exception.message}", exception)
                    }
                )
            }
        }
    }

    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        // Exactly one of the progress bar, the image list and the error text is visible in each of
        // these three states.
        progressBar.visibility = View.VISIBLE
        imagesRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
    }

    /**
     * 显示内容状态
     */
    private fun showContentState() {
        progressBar.visibility = View.GONE
        imagesRecyclerView.visibility = View.VISIBLE
        errorTextView.visibility = View.GONE
    }

    /**
     * 显示错误状态
     * @param message 错误信息
     */
    private fun showErrorState(message: String) {
        progressBar.visibility = View.GONE
        imagesRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.VISIBLE
        errorTextView.text = message
    }

    /**
     * 显示目录
     */
    private fun showCatalog() {
        // Needs comicId, which comes from the intent or from the first image of the chapter. The
        // panel animates open before the request returns, so it shows the previous adapter, or
        // nothing, until the new one is set. The callbacks check isFinishing and isDestroyed
        // before touching any view.
        Log.d("ChapterReadActivity", "点击目录按钮，当前comicId: $comicId")
        if (comicId.isEmpty()) {
            Log.e("ChapterReadActivity", "无法获取章节列表：漫画ID为空")
            // 在UI线程显示Toast
            runOnUiThread {
                ToastManager.showToast(this, "无法获取章节列表：漫画ID为空", Toast.LENGTH_SHORT)
            }
            return
        }

        // 确保在UI线程中显示目录面板
        runOnUiThread {
            // 显示遮罩层
            Log.d("ChapterReadActivity", "显示目录侧边面板前的可见性: ${catalogSidePanel.visibility}")
            catalogOverlay.visibility = View.VISIBLE
            val overlayAnimator = ObjectAnimator.ofFloat(catalogOverlay, "alpha", 0f, 1f)
            overlayAnimator.duration = 300
            overlayAnimator.start()

            // 显示侧边面板
            catalogSidePanel.visibility = View.VISIBLE
            // 添加滑动显示动画
            catalogSidePanel.translationX = -catalogSidePanel.width.toFloat()
            // Starting at minus the panel's width puts it fully past the left edge. Animating to 0
            // slides it in over 300 ms, while the overlay fades from 0 to 1 alongside.
            val animator = ObjectAnimator.ofFloat(catalogSidePanel, "translationX", -catalogSidePanel.width.toFloat(), 0f)
            animator.duration = 300
            animator.start()
            Log.d("ChapterReadActivity", "显示目录侧边面板后的可见性: ${catalogSidePanel.visibility}")
        }
        // 调用API获取章节列表
        Log.d("ChapterReadActivity", "开始获取章节列表（正序）")
        comicApiService.getChapterList(
            comicId = comicId,
            sort = "",
            onSuccess = { chapterResponse ->
                // 检查Activity是否已经关闭
                if (isFinishing || isDestroyed) {
                    return@getChapterList
                }

                // 在UI线程显示目录侧边面板
                runOnUiThread {
                    try {
                        Log.d("ChapterReadActivity", "章节列表获取成功，章节数量: ${chapterResponse.chapters.size}")

                        // 设置布局管理器
                        val layoutManager = LinearLayoutManager(this)
                        catalogRecyclerView.layoutManager = layoutManager

                        // 输出排序前的章节列表
                        Log.d("ChapterReadActivity", "排序前的章节列表: ${chapterResponse.chapters.take(5).map { it.name }}")

                        // 按照章节序号(xid)从小到大排序（确保章节顺序正确）
                        val sortedChapters = chapterResponse.chapters.sortedWith(ChapterReadCatalogComparator())
                        Log.d("ChapterReadActivity", "排序后的章节列表: ${sortedChapters.take(5).map { it.name }}")

                        // 创建目录适配器
                        catalogAdapter = ChapterAdapter(sortedChapters) { chapter ->
                            // 点击章节事件
                            Log.d("ChapterReadActivity", "点击章节: ${chapter.name} (ID: ${chapter.id})")
                            // 切换到该章节
                            switchChapter(chapter.id, chapter.name)
                            // 关闭目录
                            closeCatalog()
                        }
                        // Tapping a chapter replaces the current images through switchChapter,
                        // then closes the panel. A failure while sorting or building the adapter
                        // shows a toast and closes the panel again.
                        catalogRecyclerView.adapter = catalogAdapter
                        Log.d("ChapterReadActivity", "目录适配器设置成功")
                    } catch (e: Exception) {
                        Log.e("ChapterReadActivity", "显示目录侧边面板失败: ${e.message}", e)
                        ToastManager.showToast(this, "显示目录失败: ${e.message}", Toast.LENGTH_SHORT)
                        // 关闭目录面板
                        closeCatalog()
                    }
                }
            },
            onError = { exception ->
                // 检查Activity是否已经关闭
                if (isFinishing || isDestroyed) {
                    return@getChapterList
                }

                // 在UI线程显示错误提示
                runOnUiThread {
                    Log.e("ChapterReadActivity", "获取章节列表失败：${exception.message}", exception)
                    ToastManager.showToast(this, "获取章节列表失败：${exception.message}", Toast.LENGTH_SHORT)
                    // 关闭目录面板
                    closeCatalog()
                }
            }
        )
    }

    /**
     * 关闭目录
     */
    private fun closeCatalog() {
        // 添加滑动隐藏动画
        val animator = ObjectAnimator.ofFloat(catalogSidePanel, "translationX", 0f, -catalogSidePanel.width.toFloat())
        // Both views become GONE only in onAnimationEnd. During the 300 ms slide they stay
        // visible, and the overlay still receives clicks.
        animator.duration = 300

        // 添加透明度动画
        val overlayAnimator = ObjectAnimator.ofFloat(catalogOverlay, "alpha", 1f, 0f)
        overlayAnimator.duration = 300

        // 创建动画集合
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator, overlayAnimator)

        // 添加动画结束监听器
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // 动画结束后隐藏面板和遮罩层
                catalogSidePanel.visibility = View.GONE
                catalogOverlay.visibility = View.GONE
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })

        // 启动动画
        animatorSet.start()
    }

    /**
     * Builds a new Dialog on every touch and reassigns the lateinit fields, so they always refer
     * to the latest dialog. The window is sized, placed at the bottom and given
     * DialogBottomAnimation before show. Send dismisses the dialog whether or not sendComment
     * accepts the text.
     */
    private fun showCommentDialog(){
        //1.创建Dialog对象
        commentDialog = Dialog(this)
        //2.设置window特征
        commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        //导入xml布局
        commentDialog.setContentView(R.layout.dialog_comment)
        //允许取消弹窗
        commentDialog.setCancelable(true)

        val window = commentDialog.window
        if (window != null){
            //设置宽度
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
            //设置背景透明
            window.setBackgroundDrawableResource(android.R.color.transparent)
            //显示在底部并设置动画
            window.setGravity(Gravity.BOTTOM)
            window.attributes?.windowAnimations = R.style.DialogBottomAnimation
        }
        //初始化从布局得到控件
        commentEditText = commentDialog.findViewById(R.id.comment_edit_text)
        cancelButton = commentDialog.findViewById(R.id.cancel_button)
        sendButton = commentDialog.findViewById(R.id.send_button)
        //设置取消按钮的点击事件
        cancelButton.setOnClickListener {
            commentDialog.dismiss()
        }
        //发送评论
        sendButton.setOnClickListener {
            val commentContent = commentEditText.text.toString()
            sendComment(commentContent)
            commentDialog.dismiss()
        }
        commentDialog.show()
    }
    //调用API发送评论
    private fun sendComment(content:String){
        // Empty text is rejected before any login check; text of only spaces passes. A logged-out
        // user is sent to MyActivity. A logged-in user with an empty stored user ID or token only
        // sees a toast. The comment is posted against comicId, not the chapter.
        if (content.isEmpty()){
            ToastManager.showToast(this,"请输入评论内容", Toast.LENGTH_SHORT)
            return
        }
        if (sharedPreferencesManager.isLoggedIn()){
            val userId = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getToken()
            if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()){
                //显示加载状态
                ToastManager.showToast(this,"正在发送评论...", Toast.LENGTH_SHORT)
                //调用API发送评论
                comicApiService.addComment(
                    comicId = comicId,
                    userId = userId,
                    userToken = token,
                    text = content,
                    onSuccess = {result->
                        runOnUiThread {
                            Log.d("ChapterReadActivity", "发送评论成功，API返回: $result")
                            ToastManager.showToast(this,"评论发送成功", Toast.LENGTH_SHORT)
                        }
                    },
                    onError = { error ->
                        runOnUiThread {
                            Log.e("ChapterReadActivity", "发送评论失败: ${error.message}", error)
                            ToastManager.showToast(this,"评论发送失败: ${error.message}", Toast.LENGTH_SHORT)
                        }
                    }
                )
            }else{
                ToastManager.showToast(this,"请先登录", Toast.LENGTH_SHORT)
            }
        }else{
            ToastManager.showToast(this,"请先登录", Toast.LENGTH_SHORT)
            val intent = Intent(this,MyActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * 切换阅读模式（上下阅读/左右阅读）
     */
    private fun toggleReadingMode() {
        // Flips the existing layout manager's orientation in place, unlike setReadingMode, which
        // installs a new manager. It changes neither currentReadingMode nor the stored preference.
        // The view cache is set to 2 for horizontal and 5 for vertical.
        val currentLayoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        if (currentLayoutManager.orientation == LinearLayoutManager.VERTICAL) {
            // 切换为左右阅读
            currentLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            // 调整预加载缓存大小，左右阅读时预加载更少的图片
            imagesRecyclerView.setItemViewCacheSize(2)
            Log.d("ChapterReadActivity", "切换为左右阅读模式")
        } else {
            // 切换为上下阅读
            currentLayoutManager.orientation = LinearLayoutManager.VERTICAL
            // 调整预加载缓存大小，上下阅读时预加载更多图片
            imagesRecyclerView.setItemViewCacheSize(5)
            Log.d("ChapterReadActivity", "切换为上下阅读模式")
        }

     }



    /**
     * 检查是否需要加载下一章
     */
    private fun checkLoadNextChapter(recyclerView: RecyclerView) {
        // 预加载：当显示到最后5张图片时，开始加载下一章
        val preloadThreshold = 5
        // Example: with 30 images and a threshold of 5, reaching last visible position 25 (page
        // 26) requests the next chapter. The totalItemCount > 0 test matters for an empty list:
        // the last visible position is then -1, and -1 >= -5 would otherwise trigger a load.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = layoutManager.itemCount

        // 如果显示到最后preloadThreshold张图片，且还有下一章，且当前没有在加载下一章
        if (lastVisiblePosition >= totalItemCount - preloadThreshold &&
            totalItemCount > 0 &&
            !isLoadingNextChapter &&
            hasNextChapter) {
            loadNextChapter()
        }
    }

    /**
     * 加载下一章的图片
     */
    private fun loadNextChapter() {
        // Besides the two flags, an index of -1 means no known position in chapterList, so there
        // is no next chapter to name.
        if (isLoadingNextChapter || !hasNextChapter || currentChapterIndex == -1) {
            return
        }

        isLoadingNextChapter = true
        Log.d("ChapterReadActivity", "开始加载下一章")

        val nextChapterIndex = currentChapterIndex + 1
        // If the index is already the last one, hasNextChapter becomes false and later scrolls
        // stop calling here.
        if (nextChapterIndex < chapterList.size) {
            val nextChapter = chapterList[nextChapterIndex]
            val nextChapterId = nextChapter.id
            val nextChapterName = nextChapter.name

            Log.d("ChapterReadActivity", "加载下一章: $nextChapterName (ID: $nextChapterId)")

            // 加载下一章的图片
            comicApiService.getChapterImages(
                chapterId = nextChapterId,
                onSuccess = { chapterImagesResponse ->
                    runOnUiThread {
                        try {
                            val imageUrls = chapterImagesResponse.chapterImages.map { it.imageUrl }
                            // The old size is the first global position of the new chapter.
                            // Example: 20 images loaded and 15 arriving gives positions 20 to 34
                            // and startPosition 20. notifyItemRangeInserted and
                            // currentChapterStartPosition both use that value.
                            val startPosition = chapterImages.size
                            chapterImages.addAll(imageUrls)

                            // 通知适配器更新
                            imagesRecyclerView.adapter?.notifyItemRangeInserted(startPosition, imageUrls.size)

                            // The chapter becomes current only once its images are in, so a failed
                            // request leaves index, title and record on the loaded chapter.
                            // 更新当前章节索引
                            currentChapterIndex = nextChapterIndex
                            currentChapterId = nextChapterId
                            currentChapterStartPosition = startPosition

                            // 更新标题显示
                            titleTextView.text = nextChapterName

                            // 检查是否还有下一章
                            hasNextChapter = nextChapterIndex < chapterList.size - 1

                            Log.d("ChapterReadActivity", "下一章加载成功，新增 ${imageUrls.size} 张图片")
                            // updateReadRecord then saves against the new chapter ID and its own
                            // page count. For 20 earlier images plus 15 new ones, the total
                            // recorded is 15.
                            isLoadingNextChapter = false

                            // 更新阅读记录
                            updateReadRecord()
                        } catch (e: Exception) {
                            Log.e("ChapterReadActivity", "解析下一章数据失败: ${e.message}", e)
                            // A failure keeps the index and clears the flag, so the next scroll
                            // near the end requests the same chapter again.
                            isLoadingNextChapter = false
                        }
                    }
                },
                onError = { exception ->
                    runOnUiThread {
                        Log.e("ChapterReadActivity", "加载下一章失败: ${exception.message}", exception)
                        isLoadingNextChapter = false
                    }
                }
            )
        } else {
            // 没有下一章了
            hasNextChapter = false
            isLoadingNextChapter = false
        }
    }

    /**
     * 切换到指定章节
     */
    private fun switchChapter(chapterId: String, chapterName: String) {
        // 保存当前章节信息
        currentChapterId = chapterId
        // Looks up the tapped chapter in chapterList, not in the catalog's own sorted copy. If it
        // is missing, the index is -1 and appending stays blocked by loadNextChapter's check,
        // whatever hasNextChapter says.
        currentChapterIndex = chapterList.indexOfFirst { it.id == chapterId }
        hasNextChapter = currentChapterIndex < chapterList.size - 1
        titleTextView.text = chapterName

        // 清空当前章节图片
        chapterImages = mutableListOf()
        // The new list holds only this chapter, so its pages start at global position 0 again.
        currentChapterStartPosition = 0
        // 移除旧适配器，显示新章节时按新列表重新创建
        imagesRecyclerView.adapter = null

        // 加载新章节图片
        fetchChapterImages(chapterId)

        Log.d("ChapterReadActivity", "切换到章节: $chapterName (ID: $chapterId)")
    }

    /**
     * 更新页码显示
     */
    private fun updatePageNumber() {
        // Shows a global position over everything in chapterImages, not a page within the chapter.
        // With 20 + 15 images and the 23rd item first fully visible, it reads 23/35. It falls back
        // to the first partly visible item when no item fits the screen whole, and to 1 when
        // nothing is laid out.
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        var firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        }
        val pageNumber = if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            firstVisiblePosition + 1
        } else {
            1
        }
        val totalImages = chapterImages.size
        pageNumberText.text = "$pageNumber/$totalImages"
    }

    /**
     * 切换到上一张图片
     */
    private fun switchToPreviousImage() {
        // The target is one before the first fully visible item, or one before the first partly
        // visible one. At position 0 the target is -1 and is ignored. The updatePageNumber call
        // right after still sees the layout before the scroll; onScrolled then updates the label
        // as the smooth scroll moves.
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val targetPosition = if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            firstVisiblePosition - 1
        } else {
            layoutManager.findFirstVisibleItemPosition() - 1
        }
        if (targetPosition >= 0) {
            imagesRecyclerView.smoothScrollToPosition(targetPosition)
            updatePageNumber()
        }
    }

    /**
     * 切换到下一张图片
     */
    private fun switchToNextImage() {
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val currentPosition = if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            firstVisiblePosition
        } else {
            layoutManager.findFirstVisibleItemPosition()
        }
        // The limit is chapterImages.size, so this can step into an appended chapter but stops at
        // the last loaded image.
        val targetPosition = currentPosition + 1
        if (targetPosition < chapterImages.size) {
            imagesRecyclerView.smoothScrollToPosition(targetPosition)
            updatePageNumber()
        }
    }

    /**
     * 切换自动阅读状态
     */
    private fun toggleAutoRead() {
        // The button label names what the next tap will do, so it reads the opposite of the
        // current state.
        isAutoReading = !isAutoReading
        if (isAutoReading) {
            // 开启自动阅读
            btnAutoRead.text = "关闭自动阅读"
            startAutoRead()
        } else {
            // 关闭自动阅读
            btnAutoRead.text = "开启自动阅读"
            stopAutoRead()
        }
    }

    /**
     * 开始自动阅读
     */
    private fun startAutoRead() {
        // 移除之前的定时器
        stopAutoRead()

        // 延迟后开始连续滚动
        autoReadHandler?.postDelayed(object : Runnable {
            // stopAutoRead clears the Handler first, so repeated starts never stack two scroll
            // loops. The loop begins after the 500 ms delay.
            override fun run() {
                startContinuousScroll()
            }
        }, SCROLL_DELAY)
    }

    /**
     * 开始连续滚动
     */
    private fun startContinuousScroll() {
        // 连续滚动的方式
        val runnable = object : Runnable {
            // Each tick scrolls autoScrollSpeed pixels and reposts itself 20 ms later while
            // isAutoReading holds, about 50 ticks a second. At speed 10 that is roughly 500 pixels
            // per second. Turning auto-read off both clears the flag and removes the pending post,
            // so either one ends the loop.
            override fun run() {
                // 每次滚动一小段距离
                if (currentReadingMode == READING_MODE_HORIZONTAL) imagesRecyclerView.scrollBy(autoScrollSpeed, 0) else imagesRecyclerView.scrollBy(0, autoScrollSpeed)
                // 继续滚动
                if (isAutoReading) {
                    autoReadHandler?.postDelayed(this, SCROLL_INTERVAL)
                }
            }
        }

        // 开始滚动
        autoReadHandler?.postDelayed(runnable, SCROLL_INTERVAL)
    }

    /**
     * 停止自动阅读
     */
    private fun stopAutoRead() {
        // 移除所有定时器
        autoReadHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * 切换夜间模式
     */
    private fun toggleNightMode() {
        // The new state is persisted as a "true" or "false" string before the colors change,
        // matching how onCreate reads it back.
        isNightMode = !isNightMode
        // 保存到SharedPreferences
        sharedPreferencesManager.setString("is_night_mode", if (isNightMode) "true" else "false")
        // 应用夜间模式
        applyNightMode()
    }

    /**
     * 应用夜间模式
     */
    private fun applyNightMode() {
        // Only sets colors and labels and never writes preferences, so onCreate can call it to
        // restore the saved mode. The root ConstraintLayout is recolored too, so the area around
        // the list matches. The label shows the mode a tap would switch to.
        if (isNightMode) {
            // 切换到夜间模式
            nightModeText.text = "日间"
            // 背景黑色
            imagesRecyclerView.setBackgroundColor(Color.BLACK)
            progressBar.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            errorTextView.setTextColor(Color.WHITE)
            // 工具栏文字颜色
            titleTextView.setTextColor(Color.WHITE)
            pageNumberText.setTextColor(Color.WHITE)
            // 整个布局背景也设置为黑色，确保全屏覆盖
            findViewById<ConstraintLayout>(R.id.constraint_layout)
                .setBackgroundColor(Color.BLACK)
        } else {
            // 切换到日间模式
            nightModeText.text = "夜间"
            // 背景白色
            imagesRecyclerView.setBackgroundColor(Color.WHITE)
            progressBar.indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#FF6200EE"))
            errorTextView.setTextColor(Color.RED)
            // 工具栏文字颜色
            titleTextView.setTextColor(Color.BLACK)
            pageNumberText.setTextColor(Color.BLACK)
            // 整个布局背景也设置为白色，确保全屏覆盖
            findViewById<ConstraintLayout>(R.id.constraint_layout)
                .setBackgroundColor(Color.WHITE)
        }
    }

    /**
     * 显示阅读设置弹窗
     */
    private fun showReadingSettings() {
        // 创建自定义弹窗
        val inflater = LayoutInflater.from(this)
        // Builds a fresh dialog from the current preferences on each call. Every control writes
        // its change straight into the fields and preferences, so there is no save or cancel step.
        val dialogView = inflater.inflate(R.layout.dialog_reading_settings, null)

        // 初始化组件
        val brightnessSeekBar = dialogView.findViewById<SeekBar>(R.id.brightness_seekbar)
        val scrollSpeedSeekBar = dialogView.findViewById<SeekBar>(R.id.scroll_speed_seekbar)

        // 设置当前亮度值
        var screenBrightness = 50 // 默认值
        try {
            // SCREEN_BRIGHTNESS uses a 0 to 255 scale. For example, 128 becomes seek progress
            // 128*100/255 = 50. If the read throws, the default of 50 gives progress 19.
            screenBrightness = Settings.System.getInt(this.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) {
        }
        brightnessSeekBar.progress = screenBrightness * 100 / 255

        // 设置当前滚动速度值
        scrollSpeedSeekBar.progress = 50 // 默认值

        // 获取当前窗口属性
        val layoutParams = window.attributes

        // 亮度调整功能
        brightnessSeekBar.setOnSeekBarChangeListener(ChapterReadBrightnessListener(layoutParams, window, this))

        // 初始化自动阅读速度
        val savedSpeed = sharedPreferencesManager.getString("auto_scroll_speed", autoScrollSpeed.toString())
        // Re-reads the saved speed, so the seek bar reflects what was stored rather than any
        // unsaved in-memory value.
        autoScrollSpeed = savedSpeed?.toIntOrNull() ?: autoScrollSpeed
        // 根据保存的速度设置SeekBar进度
        val progress = (autoScrollSpeed - MIN_SCROLL_SPEED) * 100 / (MAX_SCROLL_SPEED - MIN_SCROLL_SPEED)
        // The inverse of the listener's mapping: speed 2 gives (2-1)*100/19 = 5, and speed 20
        // gives 100. The progress is set before the listener is attached, so this does not change
        // the speed.
        scrollSpeedSeekBar.progress = progress

        // 自动阅读速度调整功能
        scrollSpeedSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress maps linearly onto 1..20 with integer division. Progress 50 gives 1 +
            // 50*19/100 = 10, and progress 5 gives 1 + 95/100 = 1. The live speed changes while
            // dragging; it is saved only on release.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 映射进度到滚动速度范围
                autoScrollSpeed = MIN_SCROLL_SPEED + (progress * (MAX_SCROLL_SPEED - MIN_SCROLL_SPEED) / 100)
                Log.d("ChapterReadActivity", "自动阅读速度调节到: $autoScrollSpeed")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 开始滑动时的操作
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 保存滚动速度设置到本地存储
                sharedPreferencesManager.setString("auto_scroll_speed", autoScrollSpeed.toString())
            }
        })

        // 初始化音量键翻页开关
        val volumeKeySwitch = dialogView.findViewById<Switch>(R.id.volume_key_page_switch)
        // 从SharedPreferences读取开关状态
        isVolumeKeyPageEnabled = sharedPreferencesManager.getString("is_volume_key_page_enabled", "false") == "true"
        // The field is re-read from preferences, so the switch always opens in the stored state.
        volumeKeySwitch.isChecked = isVolumeKeyPageEnabled

        // 使用函数式接口方式设置Switch的状态监听器
        volumeKeySwitch.setOnCheckedChangeListener { _, isChecked ->
            // 保存音量键翻页开关状态
            isVolumeKeyPageEnabled = isChecked
            sharedPreferencesManager.setString("is_volume_key_page_enabled", if (isChecked) "true" else "false")
            Log.d("ChapterReadActivity", "音量键翻页开关设置为: $isChecked")
        }

        // 初始化阅读模式单选按钮组
        val readingModeRadioGroup = dialogView.findViewById<RadioGroup>(R.id.reading_mode_radio_group)
        val verticalReadingRadio = dialogView.findViewById<RadioButton>(R.id.vertical_reading_radio)
        val horizontalReadingRadio = dialogView.findViewById<RadioButton>(R.id.horizontal_reading_radio)

        // 从SharedPreferences读取当前阅读模式
        currentReadingMode = sharedPreferencesManager.getString("reading_mode", READING_MODE_VERTICAL) ?: READING_MODE_VERTICAL
        // 设置RadioButton状态
        if (currentReadingMode == READING_MODE_VERTICAL) {
            // The initial check is set before the group's listener is attached, so opening the
            // dialog does not rebuild the layout manager.
            verticalReadingRadio.isChecked = true
        } else {
            horizontalReadingRadio.isChecked = true
        }

        // 使用函数式接口方式设置RadioGroup的状态监听器
        readingModeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Choosing a mode swaps the layout manager at once and stores the mode string, so
                // the next onCreate starts in the same orientation and auto-read scrolls along the
                // matching axis.
                R.id.vertical_reading_radio -> {
                    // 切换为上下阅读
                    currentReadingMode = READING_MODE_VERTICAL
                    setReadingMode(LinearLayoutManager.VERTICAL)
                    Log.d("ChapterReadActivity", "阅读模式切换为: 上下阅读")
                }
                R.id.horizontal_reading_radio -> {
                    // 切换为左右阅读
                    currentReadingMode = READING_MODE_HORIZONTAL
                    setReadingMode(LinearLayoutManager.HORIZONTAL)
                    Log.d("ChapterReadActivity", "阅读模式切换为: 左右阅读")
                }
            }
            // 保存阅读模式设置
            sharedPreferencesManager.setString("reading_mode", currentReadingMode)
        }

        // 创建弹窗
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // 设置弹窗背景为透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 显示弹窗
        dialog.show()

        // 设置弹窗大小，确保完整显示
        dialog.window?.setLayout((this.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * 设置阅读模式
     * @param readingMode 阅读模式（LinearLayoutManager.VERTICAL 或 LinearLayoutManager.HORIZONTAL）
     */
    private fun setReadingMode(readingMode: Int) {
        // A new LinearLayoutManager drops the old scroll state. The first visible position is
        // therefore read beforehand and restored afterwards. The view cache size is left as it
        // was.
        val currentPosition = (imagesRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // 创建新的布局管理器
        val newLayoutManager = LinearLayoutManager(this)
        newLayoutManager.orientation = readingMode
        // 设置新的布局管理器
        imagesRecyclerView.layoutManager = newLayoutManager
        // 滚动到当前可见位置
        if (currentPosition != RecyclerView.NO_POSITION) {
            imagesRecyclerView.scrollToPosition(currentPosition)
        }
    }

    /**
     * 重写onKeyDown方法，处理音量键事件
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 检查音量键翻页开关是否开启
        if (isVolumeKeyPageEnabled) {
            // Returning true consumes the volume key, so the system volume does not change. With
            // the switch off, or for any other key, the event goes to the default handling.
            when (keyCode) {
                // 音量增大键（上一页）
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    switchToPreviousImage()
                    return true
                }
                // 音量减小键（下一页）
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    switchToNextImage()
                    return true
                }
            }
        }
        // 调用父类方法
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 更新阅读记录
     */
    private fun updateReadRecord() {
        // Called on scroll idle, after each appended chapter and from onDestroy. Example: with a
        // previous chapter of 20 images, 15 appended and first visible global page 23, it records
        // page 3 of 15.
        if (comicId.isEmpty() || currentChapterId.isEmpty()) {
            Log.e("ChapterReadActivity", "漫画ID或章节ID为空，无法更新阅读记录")
            return
        }

        // 获取当前阅读页码
        // Page and total count within the current chapter. While the previous chapter's last pages
        // are still on screen, the appended chapter is recorded at its first page.
        val currentPage = (getCurrentPage() - currentChapterStartPosition).coerceAtLeast(1)
        val totalPages = chapterImages.size - currentChapterStartPosition

        // 获取章节名称
        val chapterName = titleTextView.text.toString()

        // 保存阅读记录到本地SharedPreferences
        sharedPreferencesManager.saveReadingRecord(comicId, currentChapterId, chapterName, currentPage, totalPages)
        Log.d("ChapterReadActivity", "本地阅读记录更新成功，页码: $currentPage/$totalPages")

        // 检查用户是否登录
        if (sharedPreferencesManager.isLoggedIn()) {
            val userId = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getToken()

            if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
                // Runs after the local save and only logs its result, so a failed upload leaves
                // the preferences record as the only copy.
                comicApiService.addReadRecord(
                    userId = userId,
                    userToken = token,
                    comicId = comicId,
                    chapterId = currentChapterId,
                    currentPage = currentPage,
                    totalPages = totalPages,
                    onSuccess = {
                        Log.d("ChapterReadActivity", "服务器阅读记录更新成功，页码: $currentPage/$totalPages")
                    },
                    onError = { exception ->
                        Log.e("ChapterReadActivity", "服务器阅读记录更新失败: ${exception.message}", exception)
                    }
                )
            }
        }
    }

    /**
     * 获取当前阅读页码
     * @return 当前页码
     */
    private fun getCurrentPage(): Int {
        // The same lookup as updatePageNumber: the first fully visible item, then the first partly
        // visible one, then 1. The result is a 1-based global position, which updateReadRecord
        // turns into a page within the chapter.
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        // 尝试获取第一个完全可见的位置，如果没有，则使用第一个可见位置
        var firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        }
        // 如果仍然没有找到位置，返回第一页
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return 1
        }
        return firstVisiblePosition + 1
    }

    /**
     * 加载Banner广告（每次进入都加载）
     */
    private fun loadBannerAd() {
        // 检查用户是否是有效VIP，如果是则跳过广告加载
        if (isValidVip()) {
            Log.d("ChapterReadActivity", "用户是有效VIP，跳过Banner广告")
            return
        }

        // The container becomes visible before the load finishes, and a successful load shows the
        // banner inside it. An exception from building the banner or calling loadAd is logged, and
        // reading continues without a banner.
        try {
            Log.d("ChapterReadActivity", "开始加载Banner广告，广告位ID: YOUR_BANNER_PLACEMENT_ID")
            // 显示广告容器
            bannerAdContainer?.visibility = View.VISIBLE

            // 创建Banner广告监听器
            val bannerListener = object : SVOnAdsSdkBannerListener {
                override fun onAdLoadSuccess(placementId: String) {
                    Log.d("ChapterReadActivity", "Banner广告加载成功: $placementId")
                    // 确保UI操作在主线程执行
                    runOnUiThread {
                        bannerAdContainer?.visibility = View.VISIBLE
                    }
                    // Banner广告加载成功，自动展示
                    val banner = bannerView
                    val container = bannerAdContainer
                    if (container != null && banner != null) {
                        banner.showAd(container)
                    }
                }

                override fun onAdLoadError(error: SVAdError, placementId: String) {
                    Log.e("ChapterReadActivity", "Banner广告加载失败: code=${error.code}, message=${error.msg}")
                }

                override fun onAdShown() {
                    Log.d("ChapterReadActivity", "Banner广告成功展示")
                }

                override fun onAdClicked() {
                    Log.d("ChapterReadActivity", "Banner广告被点击")
                }

                override fun onAdClosed() {
                    Log.d("ChapterReadActivity", "Banner广告关闭")
                }

                override fun onAdAutoRefreshed() {
                    Log.d("ChapterReadActivity", "Banner广告自动刷新成功")
                }

                override fun onAdAutoRefreshFail(error: SVAdError, placementId: String) {
                    Log.e("ChapterReadActivity", "Banner广告自动刷新失败: code=${error.code}, message=${error.msg}")
                }
            }

            // 创建Banner广告对象
            bannerView = SVAdsSdkBanner(this, bannerListener)
            // 创建广告请求
            val request = SVBannerAdRequest("YOUR_BANNER_PLACEMENT_ID", null, null)
            // 加载Banner广告
            bannerView?.loadAd(request)
            Log.d("ChapterReadActivity", "Banner广告初始化完成")
        } catch (e: Exception) {
            Log.e("ChapterReadActivity", "加载Banner广告失败: ${e.message}", e)
        }
    }

    /**
     * 显示Banner广告
     */
    private fun showBannerAd() {
        // Banner广告会在加载完成后自动显示
        Log.d("ChapterReadActivity", "Banner广告会在加载完成后自动显示")
    }

    /**
     * 检查广告是否解锁，未解锁则显示弹窗
     */
    private fun checkAndShowAdUnlockDialog() {
        // 检查用户是否是有效VIP，如果是则跳过广告逻辑
        if (isValidVip()) {
            Log.d("ChapterReadActivity", "用户是有效VIP，不显示广告解锁弹窗")
            return
        }

        // 检查今天是否已经免广告
        val currentDateStr = getCurrentDateString()
        // Decision order: a valid VIP skips everything, then a stored ad-free date equal to today
        // skips, and otherwise the daily count decides. isWithinDailyViewLimit also returns false
        // when maxViewsPerDay is 0 or less. The else branch therefore re-checks maxViewsPerDay to
        // tell "limit reached", which toasts and finishes, apart from "no ads required", which
        // lets reading go on.
        val savedDate = sharedPreferencesManager.getString(PREF_KEY_AD_FREE_DATE, "")
        if (savedDate != currentDateStr) {
            // 检查是否在今日观看次数限制内
            if (isWithinDailyViewLimit()) {
                // 检查广告延迟，如果大于0，则延迟显示广告弹窗
                if (adDelay > 0) {
                    // Example: adDelay 5 posts the dialog 5000 ms later on adDialogHandler,
                    // without waiting for the reward ad to load. onDestroy clears that Handler.
                    Log.d("ChapterReadActivity", "广告弹窗将在${adDelay}秒后显示")
                    // 使用Handler延迟显示广告弹窗（销毁时清理；销毁后才到的配置也不再弹窗）
                    adDialogHandler.postDelayed({
                        runOnUiThread {
                            if (!isDestroyed) showAdUnlockDialog()
                        }
                    }, adDelay * 1000L)
                } else {
                    // adDelay为0，检查广告是否已加载
                    if (isRewardVideoAdLoaded) {
                        // 广告已加载完成，立即显示广告弹窗
                        runOnUiThread {
                            // With zero delay and no loaded ad, nothing is shown here.
                            // onVideoAdLoadSuccess calls back into this method when adDelay is 0,
                            // so the dialog follows the load.
                            showAdUnlockDialog()
                        }
                    } else {
                        // 广告未加载完成，等待广告加载完成后显示弹窗
                        Log.d("ChapterReadActivity", "激励视频广告未加载，等待加载完成后显示弹窗")
                    }
                }
            } else {
                // 如果maxViewsPerDay大于0但超出限制，才提示观看过多广告次数
                if (maxViewsPerDay > 0) {
                    // 超出今日观看次数限制，提示用户
                    Log.d("ChapterReadActivity", "达到每日激励视频广告观看限制，今日最大观看次数=$maxViewsPerDay")
                    runOnUiThread {
                        ToastManager.showToast(this, "今日观看广告次数已达上限，请明日再试", Toast.LENGTH_SHORT)
                        finish()
                    }
                } else {
                    // maxViewsPerDay为0，不需要观看广告，直接进入阅读界面
                    Log.d("ChapterReadActivity", "maxViewsPerDay为0，不需要观看广告，直接进入阅读界面")
                }
            }
        } else {
            Log.d("ChapterReadActivity", "今天已经免广告，不显示弹窗")
        }
    }

    /**
     * 显示广告解锁弹窗
     */
    private fun showAdUnlockDialog() {
        // 关闭已显示的弹窗，避免重复弹窗
        adDialog?.dismiss()
        // 创建广告解锁弹窗
        adDialog = AlertDialog.Builder(this)
            .setView(R.layout.dialog_ad_unlock_comic)
            .setCancelable(true)
            .setOnCancelListener {
                // 清空弹窗引用
                adDialog = null
                // 用户点击返回键或触摸外部，返回上一页
                if (adDelay == 0) {
                    // Cancelling by Back or an outside touch leaves the screen only when adDelay
                    // is 0. With a delay, the dialog just closes and reading continues.
                    finish()
                }
            }
            .create()

        // 显示弹窗，确保dialog不为null
        adDialog?.show()

        // 设置弹窗宽度，添加边距
        val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        // The dialog is shown before its window is sized and before its inner views are looked up
        // through adDialog. It takes 80% of the display width.
        adDialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 获取当前观看次数和剩余次数
        val currentDateStr = getCurrentDateString()
        val key = "${PREF_KEY_REWARDED_AD_VIEWS}_$currentDateStr"
        val viewsStr = sharedPreferencesManager.getString(key, "0")
        val views = viewsStr?.toIntOrNull() ?: 0
        // Example: with maxViewsPerDay 3 and one view stored for today, the text asks for 2 more.
        val remainingViews = maxViewsPerDay - views

        // 更新弹窗内容，显示剩余次数
        val descriptionTextView = adDialog?.findViewById<TextView>(R.id.dialog_description)
        descriptionTextView?.text = "还需观看$remainingViews" + "个广告即可获得全天免广告"

        // 设置关闭按钮点击事件
        val closeButton = adDialog?.findViewById<ImageView>(R.id.dialog_close_button)
        // 根据adDelay决定是否显示关闭按钮
        if (adDelay != 0) {
            // adDelay不为0，显示关闭按钮
            closeButton?.visibility = View.VISIBLE
            // The close button exists only when adDelay is not 0, which matches the rule that a
            // zero delay makes the dialog mandatory.
            closeButton?.setOnClickListener {
                adDialog?.dismiss()
                // 清空弹窗引用
                adDialog = null
            }
        } else {
            // adDelay为0，不显示关闭按钮
            closeButton?.visibility = View.GONE
        }

        // 设置免广告按钮点击事件，观看广告全天免广告
        adDialog?.findViewById<Button>(R.id.btn_all_day_ad_free)?.setOnClickListener {
            // 检查广告是否已加载，如果已加载则立即展示
            if (isRewardVideoAdLoaded && rewardVideoAd != null) {
                // A ready ad plays at once. Otherwise a new load starts, and when adDelay is 0 its
                // success reopens the dialog through checkAndShowAdUnlockDialog. The dialog closes
                // either way.
                showRewardVideoAd()
            } else {
                // 广告未加载，重新加载
                loadRewardVideoAd()
            }
            // 关闭弹窗
            adDialog?.dismiss()
            adDialog = null
        }
    }

    /**
     * 重写onBackPressed方法，处理返回键事件
     */
    override fun onBackPressed() {
        // 检查广告弹窗是否正在显示
        if (adDialog != null) {
            // 广告弹窗正在显示，关闭弹窗
            adDialog?.dismiss()
            // Runs only while adDialog is still referenced; cancel, close and the unlock button
            // all clear it. With adDelay 0, Back also leaves the screen, the same as the dialog's
            // cancel rule.
            adDialog = null
            // 返回上一页
            if (adDelay == 0) {
                finish()
            }
        } else {
            // 广告弹窗未显示，调用super.onBackPressed()
            super.onBackPressed()
        }
    }



    /**
     * 从网络获取激励视频广告配置
     */
    private fun loadRewardedAdConfig() {
        // Only a Map response is read; any other response type skips the dialog check too. Values
        // come from the nested data map and accept an Int or a numeric String, while any other
        // type keeps the defaults of 3 and 0. Example: frequency "5" with delay 2 gives five views
        // and a two-second delay. On error, the saved config is loaded before checking.
        comicApiService.getRewardedAdConfig(
            onSuccess = { response ->
                // 确保UI操作在主线程执行
                runOnUiThread {
                    try {
                        // 解析API响应数据
                        if (response is Map<*, *>) {
                            // 获取data字段，包含实际的广告配置
                            val data = response["data"] as? Map<*, *>
                            // 默认值处理
                            var frequency = 3
                            var delay = 0
                            if (data != null) {
                                // 处理rewarded_ad_frequency，支持Int和String类型
                                val frequencyValue = data["rewarded_ad_frequency"]
                                frequency = when (frequencyValue) {
                                    is Int -> frequencyValue
                                    is String -> frequencyValue.toIntOrNull() ?: frequency
                                    else -> frequency
                                }

                                // 处理rewarded_ad_delay，支持Int和String类型
                                val delayValue = data["rewarded_ad_delay"]
                                delay = when (delayValue) {
                                    is Int -> delayValue
                                    is String -> delayValue.toIntOrNull() ?: delay
                                    else -> delay
                                }
                                Log.d("ChapterReadActivity", "从data字段解析rewarded_ad_frequency: $frequencyValue -> $frequency")
                                Log.d("ChapterReadActivity", "从data字段解析rewarded_ad_delay: $delayValue -> $delay")
                            }

                            // 保存配置
                            maxViewsPerDay = frequency
                            adDelay = delay

                            // 保存到SharedPreferences
                            val configJson = "{\"max_views_per_day\":$maxViewsPerDay,\"ad_delay\":$adDelay}"
                            // Stored as the JSON string that loadSavedRewardedAdConfig parses,
                            // with keys max_views_per_day and ad_delay.
                            sharedPreferencesManager.setString(PREF_KEY_REWARDED_AD_CONFIG, configJson)

                            Log.d("ChapterReadActivity", "获取激励视频广告配置成功: 观看${maxViewsPerDay}个广告才能全天免广告，广告延迟${adDelay}秒")

                            // 检查并显示解锁弹窗
                            checkAndShowAdUnlockDialog()
                        }
                    } catch (e: Exception) {
                        Log.e("ChapterReadActivity", "解析激励视频广告配置失败: ${e.message}")
                        // 解析失败时使用当前配置并检查显示弹窗
                        checkAndShowAdUnlockDialog()
                    }
                }
            },
            onError = { exception ->
                Log.e("ChapterReadActivity", "获取激励视频广告配置失败: ${exception.message}")
                // 从本地加载配置
                loadSavedRewardedAdConfig()
                // 检查并显示解锁弹窗
                checkAndShowAdUnlockDialog()
            }
        )
    }

    /**
     * 从本地加载激励视频广告配置
     */
    private fun loadSavedRewardedAdConfig() {
        // Used only when the config request fails. A missing or unparsable entry leaves the
        // in-memory values, which are 3 and 0 on a fresh start. optInt fills any missing key with
        // the same defaults.
        val configJson = sharedPreferencesManager.getString(PREF_KEY_REWARDED_AD_CONFIG, "")
        if (!configJson.isNullOrEmpty()) {
            try {
                val json = JSONObject(configJson)
                maxViewsPerDay = json.optInt("max_views_per_day", 3)
                adDelay = json.optInt("ad_delay", 0)
                Log.d("ChapterReadActivity", "从本地加载激励视频广告配置成功: 观看${maxViewsPerDay}个广告才能全天免广告，广告延迟${adDelay}秒")
            } catch (e: Exception) {
                Log.e("ChapterReadActivity", "解析本地激励视频广告配置失败: ${e.message}")
            }
        }
    }

    /**
     * 检查今日观看激励视频广告次数是否在限制内
     * @return 是否在限制内
     */
    private fun isWithinDailyViewLimit(): Boolean {
        // 如果maxViewsPerDay为0，不需要观看广告
        if (maxViewsPerDay <= 0) {
            // Returns false, not true, when no views are required, so callers must test
            // maxViewsPerDay themselves to read the result.
            Log.d("ChapterReadActivity", "maxViewsPerDay为0，不需要观看广告")
            return false
        }
        val currentDateStr = getCurrentDateString()
        val key = "${PREF_KEY_REWARDED_AD_VIEWS}_$currentDateStr"
        val viewsStr = sharedPreferencesManager.getString(key, "0")
        val views = viewsStr?.toIntOrNull() ?: 0
        // Example: with a maximum of 3, two views today is within the limit and three is not. A
        // non-numeric stored count is treated as 0.
        return views < maxViewsPerDay
    }

    /**
     * 增加今日观看激励视频广告次数
     */
    private fun incrementDailyViewCount() {
        val currentDateStr = getCurrentDateString()
        val key = "${PREF_KEY_REWARDED_AD_VIEWS}_$currentDateStr"
        val viewsStr = sharedPreferencesManager.getString(key, "0")
        val views = viewsStr?.toIntOrNull() ?: 0
        // A read-modify-write of a string counter under today's key. A non-numeric stored value
        // counts as 0 and becomes 1.
        sharedPreferencesManager.setString(key, (views + 1).toString())
        Log.d("ChapterReadActivity", "今日激励视频广告观看次数: ${views + 1}/$maxViewsPerDay")
    }

    /**
     * 加载激励视频广告
     */
    private fun loadRewardVideoAd() {
        try {
            Log.d("ChapterReadActivity", "开始加载激励视频广告，广告位ID: YOUR_REWARD_PLACEMENT_ID")
            // 创建广告请求
            val rewardAdRequest = SVRewardAdRequest("YOUR_REWARD_PLACEMENT_ID", null, null)
            // 如果广告对象为空，创建新的广告对象
            if (rewardVideoAd == null) {
                // The ad object and its listener are created only once and reused; later calls
                // only ask for another load. The request is fixed at construction, so it is the
                // same for every load.
                rewardVideoAd = SVAdsSdkReward(this, rewardAdRequest, object : SVOnAdsSdkRewardListener {
                    override fun onVideoAdLoadSuccess(placementId: String) {
                        Log.d("ChapterReadActivity", "激励视频广告加载成功: $placementId")
                        isRewardVideoAdLoaded = true
                        // Each freshly loaded ad starts unrewarded, so onVideoAdClosed can tell
                        // whether this particular play earned the reward.
                        isAdRewardEarned = false
                        // 广告加载成功后，检查是否需要显示解锁弹窗
                        if (adDelay == 0) {
                            // 广告已加载完成，且adDelay为0，检查并显示广告弹窗
                            checkAndShowAdUnlockDialog()
                        }
                    }

                    override fun onVideoAdPlayStart() {
                        Log.d("ChapterReadActivity", "激励视频广告开始播放")
                    }

                    override fun onVideoAdPlayError(error: SVAdError, placementId: String) {
                        Log.e("ChapterReadActivity", "激励视频广告播放失败: code=${error.code}, message=${error.msg}, placementId=$placementId")
                        // A play failure both clears the loaded flag and closes the reading
                        // screen.
                        isRewardVideoAdLoaded = false
                        runOnUiThread {
                            ToastManager.showToast(this@ChapterReadActivity, "广告播放失败，请稍后再试", Toast.LENGTH_SHORT)
                            finish()
                        }
                    }

                    override fun onVideoAdPlayEnd() {
                        Log.d("ChapterReadActivity", "激励视频广告播放完成")
                    }

                    override fun onVideoAdClicked() {
                        Log.d("ChapterReadActivity", "激励视频广告被点击")
                    }

                    override fun onVideoRewarded(transId: String, svRewardVerify: SVRewardVerify) {
                        // 验证广告奖励
                        Log.d("ChapterReadActivity", "激励视频广告奖励验证，isReward: ${svRewardVerify.isReward()}, errorCode: ${svRewardVerify.errorCode}, errorMsg: ${svRewardVerify.errorMsg}")
                        if (svRewardVerify.isReward()) {
                            // onVideoAdClosed reads this flag. When it is set, the next ad loads;
                            // when it is unset, the activity finishes.
                            isAdRewardEarned = true
                            // 广告观看完成，处理免广告逻辑
                            handleRewardVideoAdResult(true)
                        }
                    }

                    override fun onVideoAdClosed() {
                        Log.d("ChapterReadActivity", "激励视频广告关闭，isAdRewardEarned: $isAdRewardEarned")
                        // Closing without a reward leaves the reader. After a reward, a new ad
                        // loads; with adDelay 0, its success can reopen the unlock dialog while
                        // views are still needed.
                        if (!isAdRewardEarned) {
                            // 广告关闭但未获得奖励，返回漫画详细界面
                            runOnUiThread {
                                Log.d("ChapterReadActivity", "未获得奖励，返回漫画详细界面")
                                finish()
                            }
                        } else {
                            // 已获得奖励，重新加载下一个广告
                            loadRewardVideoAd()
                        }
                    }

                    override fun onVideoAdLoadError(error: SVAdError, placementId: String) {
                        Log.e("ChapterReadActivity", "激励视频广告加载失败: code=${error.code}, message=${error.msg}, placementId=$placementId")
                        // A load failure only shows a toast and keeps the screen open. The unlock
                        // button tries another load the next time it is tapped.
                        isRewardVideoAdLoaded = false
                        runOnUiThread {
                            // 显示加载失败提示
                            ToastManager.showToast(this@ChapterReadActivity, "广告加载失败，请稍后再试", Toast.LENGTH_SHORT)
                        }
                    }
                })
            }
            // 加载广告
            rewardVideoAd?.loadAd()
            Log.d("ChapterReadActivity", "激励视频广告加载请求已发送")
        } catch (e: Exception) {
            Log.e("ChapterReadActivity", "加载激励视频广告失败: ${e.message}", e)
            runOnUiThread {
                ToastManager.showToast(this, "广告加载失败，请稍后再试", Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * 显示激励视频广告
     */
    private fun showRewardVideoAd() {
        // An ad that is not ready closes the screen rather than retrying. An exception thrown
        // while showing the ad also toasts and finishes.
        try {
            // 检查广告对象是否存在且已准备好
            if (rewardVideoAd == null || !rewardVideoAd!!.isReady()) {
                Log.d("ChapterReadActivity", "激励视频广告未准备好")
                // 广告未准备好时，显示提示并关闭页面
                runOnUiThread {
                    ToastManager.showToast(this, "广告未准备好，请稍后再试", Toast.LENGTH_SHORT)
                    finish()
                }
                return
            }

            // 创建广告参数
            val params = HashMap<String, String>()
            params["key1"] = "value1" // 格式为String对String
            params["key2"] = "观看广告免广告"

            // 展示广告
            rewardVideoAd?.show(params)
            // 广告展示后需重新加载
            isRewardVideoAdLoaded = false
            Log.d("ChapterReadActivity", "激励视频广告开始播放")
        } catch (e: Exception) {
            Log.e("ChapterReadActivity", "显示激励视频广告失败: ${e.message}", e)
            runOnUiThread {
                ToastManager.showToast(this, "广告显示失败，请稍后再试", Toast.LENGTH_SHORT)
                finish()
            }
        }
    }

    /**
     * 处理激励视频广告观看结果
     * @param isRewardEarned 是否获得奖励
     */
    private fun handleRewardVideoAdResult(isRewardEarned: Boolean) {
        // Called only with true, from onVideoRewarded. The count is read back after incrementing.
        // Example with a maximum of 3: the third rewarded view stores today's date as the ad-free
        // date, so checks are skipped for the rest of the day. After the first view, it reports 2
        // remaining and reopens the dialog.
        if (isRewardEarned) {
            // 观看广告完成，增加今日观看次数
            incrementDailyViewCount()

            // 检查今日是否已达到免广告次数限制
            val currentDateStr = getCurrentDateString()
            val key = "${PREF_KEY_REWARDED_AD_VIEWS}_$currentDateStr"
            val viewsStr = sharedPreferencesManager.getString(key, "0")
            val currentViews = viewsStr?.toIntOrNull() ?: 0

            if (currentViews >= maxViewsPerDay) {
                // 已达到今日最大观看次数，设置今天免广告
                sharedPreferencesManager.setString(PREF_KEY_AD_FREE_DATE, currentDateStr)
                // 使用runOnUiThread确保UI操作在主线程执行
                runOnUiThread {
                    ToastManager.showToast(this, "恭喜您获得全天免广告权限", Toast.LENGTH_SHORT)
                }
                Log.d("ChapterReadActivity", "设置今天免广告: $currentDateStr")
            } else {
                // 还需要继续观看广告
                val remainingViews = maxViewsPerDay - currentViews
                Log.d("ChapterReadActivity", "已观看${currentViews}个广告，还需观看${remainingViews}个广告才能获得全天免广告权限")
                // 提示用户
                runOnUiThread {
                    ToastManager.showToast(this, "已观看${currentViews}个广告，还需观看${remainingViews}个广告才能获得全天免广告权限", Toast.LENGTH_SHORT)
                    // 显示广告解锁弹窗
                    showAdUnlockDialog()
                }
            }
        }
    }

    /**
     * 获取当前日期字符串（格式：yyyy-MM-dd）
     * @return 当前日期字符串
     */
    private fun getCurrentDateString(): String {
        // Uses the default time zone, so the day boundary for view counts and the ad-free date is
        // the device's local midnight.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        return sdf.format(Date())
    }

    /**
     * 检查用户是否是有效VIP
     * @return 是否是有效VIP
     */
    private fun isValidVip(): Boolean {
        // Only a VIP flag of "1" with a parsable expiry counts. An all-digit expiry is read as
        // seconds, so 1700000000 becomes 1700000000000 ms; digits too long for a Long throw and
        // count as not VIP. A value containing "-" is tried as date with time, then as date only,
        // and a date alone parses to local midnight of that day.
        try {
            // 检查是否是VIP
            val isVip = sharedPreferencesManager.getVip()
            if (isVip != "1") {
                Log.d("ChapterReadActivity", "用户不是VIP")
                return false
            }

            // 检查VIP有效期
            val vipTime = sharedPreferencesManager.getVipTime()
            if (vipTime.isNullOrEmpty()) {
                Log.d("ChapterReadActivity", "VIP有效期为空")
                return false
            }

            // 获取当前时间戳
            val currentTimeMillis = System.currentTimeMillis()
            var expireTime: Long

            // 尝试解析vipTime
            if (vipTime.matches(Regex("\\d+"))) {
                // 纯数字，按秒级时间戳处理
                expireTime = vipTime.toLong() * 1000 // 转换为毫秒级
            } else if (vipTime.contains("-")) {
                // 日期字符串格式，如"2025-12-31 23:59:59"或"2025-12-31"
                try {
                    // 尝试解析完整日期时间格式
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = sdf.parse(vipTime)
                    expireTime = date.time
                } catch (e: Exception) {
                    try {
                        // 尝试解析仅日期格式
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val date = sdf.parse(vipTime)
                        expireTime = date.time
                    } catch (e2: Exception) {
                        Log.e("ChapterReadActivity", "解析日期字符串失败: ${e2.message}", e2)
                        return false
                    }
                }
            } else {
                // 其他格式，无法解析，默认为不是有效VIP
                Log.d("ChapterReadActivity", "VIP已到期，有效期: $vipTime")
                return false
            }

            // 比较时间戳判断VIP是否有效
            val isValid = currentTimeMillis <= expireTime
            if (isValid) {
                Log.d("ChapterReadActivity", "VIP有效，有效期至: $expireTime, 当前时间: $currentTimeMillis")
            } else {
                Log.d("ChapterReadActivity", "VIP已过期，有效期至: $expireTime, 当前时间: $currentTimeMillis")
            }
            return isValid
        } catch (e: Exception) {
            Log.e("ChapterReadActivity", "检查VIP状态失败: ${e.message}", e)
            return false
        }
    }

    /**
     * updateReadRecord runs after super.onDestroy and still reads the list's layout manager, so
     * the last position reaches preferences and, when logged in, the server. Clearing all three
     * Handlers stops the auto-hide, the scroll loop and any delayed ad dialog from running
     * afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 在销毁前最后更新一次阅读记录
        updateReadRecord()
        // 停止自动阅读
        stopAutoRead()
        Log.d("ChapterReadActivity", "Banner广告会在Activity销毁时自动销毁")
        Log.d("ChapterReadActivity", "激励视频广告会在Activity销毁时自动销毁")
        // 清理定时器
        toolbarAutoHideTimer?.removeCallbacksAndMessages(null)
        autoReadHandler?.removeCallbacksAndMessages(null)
        adDialogHandler.removeCallbacksAndMessages(null)
    }

}
