/*
 * Shows comic rankings in a three-column grid, with one tab per RankingType, and loads each
 * ranking through ComicApiService. onCreate sets up the views and listeners, then loads the
 * default TOTAL ranking. A tab click goes through switchRankingType, which stores the new type,
 * restyles the tabs and calls loadRankingData. loadRankingData shows the spinner and calls the
 * matching service method, whose callbacks end in handleRankingDataResponse or
 * handleRankingDataError. Both handlers check the result against currentRankingType, then either
 * refill the shared comicList or show the error layout, and updateComicList binds a fresh adapter
 * whose item clicks open ComicDetailActivity.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.network.ComicApiService

class RankingActivity : AppCompatActivity() {

    // 当前排行榜类型
    private var currentRankingType = RankingType.TOTAL
    /**
     * The activity owns this one backing list: handleRankingDataResponse clears and refills it in
     * place, and updateComicList passes this same instance to every new ComicAdapter it creates.
     */
    private val comicList: MutableList<Comic> = mutableListOf()

    // 视图组件
    private lateinit var backImageView: ImageView
    private lateinit var totalTab: TextView
    private lateinit var dailyTab: TextView
    private lateinit var weeklyTab: TextView
    private lateinit var completedTab: TextView
    private lateinit var serialTab: TextView
    private lateinit var favoritesTab: TextView
    private lateinit var monthlyTicketTab: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var comicRecyclerView: RecyclerView
    private lateinit var errorLayout: View
    private lateinit var retryButton: View

    // ComicApiService实例
    private lateinit var comicApiService: ComicApiService

    // 排行榜类型枚举
    enum class RankingType {
        /**
         * Each entry needs its own branch in setupClickListeners, updateTabStatus and
         * loadRankingData, so adding a ranking means touching all three places.
         */
        TOTAL,        // 总排行榜
        DAILY,        // 日排行榜
        WEEKLY,       // 周排行榜
        COMPLETED,    // 完结漫
        SERIAL,       // 连载榜
        FAVORITES,    // 热门追漫（收藏榜）
        MONTHLY_TICKET // 月票榜
    }

    /**
     * The order matters: setContentView must run before initUI so findViewById can find the views,
     * and initUI must assign the lateinit views before setupClickListeners or loadRankingData
     * touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()

        // 设置页面布局
        setContentView(R.layout.activity_ranking)

        // 初始化ComicApiService
        comicApiService = ComicApiService()

        // 初始化视图
        initUI()

        // 设置点击事件
        setupClickListeners()

        // 加载默认排行榜
        loadRankingData(currentRankingType)
    }

    private fun initUI() {
        backImageView = findViewById(R.id.iv_back)
        totalTab = findViewById(R.id.tab_total)
        dailyTab = findViewById(R.id.tab_daily)
        weeklyTab = findViewById(R.id.tab_weekly)
        completedTab = findViewById(R.id.tab_completed)
        serialTab = findViewById(R.id.tab_serial)
        favoritesTab = findViewById(R.id.tab_favorites)
        monthlyTicketTab = findViewById(R.id.tab_monthly_ticket)
        loadingProgress = findViewById(R.id.loading_progress)
        comicRecyclerView = findViewById(R.id.comic_recycler_view)
        errorLayout = findViewById(R.id.error_layout)
        retryButton = findViewById(R.id.retry_button)

        // 设置RecyclerView布局
        comicRecyclerView.layoutManager = GridLayoutManager(this, 3)

        // 网格项间距
        val itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The value is in raw pixels and is added on every side of every cell. Two
                // neighbouring cells are therefore 8 + 8 = 16 px apart, while the outer edge of
                // the grid gets only 8 px.
                val spacing = 8
                outRect.left = spacing
                outRect.right = spacing
                outRect.top = spacing
                outRect.bottom = spacing
            }
        }
        comicRecyclerView.addItemDecoration(itemDecoration)
    }

    private fun setupClickListeners() {
        // 返回按钮
        backImageView.setOnClickListener {
            finish()
        }

        // 标签页点击事件
        totalTab.setOnClickListener {
            switchRankingType(RankingType.TOTAL)
        }

        dailyTab.setOnClickListener {
            switchRankingType(RankingType.DAILY)
        }

        weeklyTab.setOnClickListener {
            switchRankingType(RankingType.WEEKLY)
        }

        completedTab.setOnClickListener {
            switchRankingType(RankingType.COMPLETED)
        }

        serialTab.setOnClickListener {
            switchRankingType(RankingType.SERIAL)
        }

        favoritesTab.setOnClickListener {
            switchRankingType(RankingType.FAVORITES)
        }

        monthlyTicketTab.setOnClickListener {
            switchRankingType(RankingType.MONTHLY_TICKET)
        }

        // 重试按钮
        retryButton.setOnClickListener {
            // Retry calls loadRankingData directly rather than switchRankingType, because the
            // equality guard there would stop a reload of the tab that is already selected.
            loadRankingData(currentRankingType)
        }
    }

    private fun switchRankingType(type: RankingType) {
        // Tapping the selected tab again does nothing, so it neither restyles the tabs nor sends a
        // duplicate request.
        if (currentRankingType == type) return

        // The type must be stored before loading starts, because the response handlers drop any
        // result whose type differs from currentRankingType.
        currentRankingType = type
        updateTabStatus()
        loadRankingData(type)
    }

    /**
     * Every tab is first reset to gray, then only the current one is turned blue. Selected and
     * unselected tabs use the same background drawable, so text colour alone marks the selection.
     */
    private fun updateTabStatus() {
        // 重置所有标签状态
        resetAllTabs()

        // 设置当前选中标签状态
        when (currentRankingType) {
            RankingType.TOTAL -> {
                totalTab.background = getDrawable(R.drawable.shape_option_item)
                totalTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
            RankingType.DAILY -> {
                dailyTab.background = getDrawable(R.drawable.shape_option_item)
                dailyTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
            RankingType.WEEKLY -> {
                weeklyTab.background = getDrawable(R.drawable.shape_option_item)
                weeklyTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
            RankingType.COMPLETED -> {
                completedTab.background = getDrawable(R.drawable.shape_option_item)
                completedTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
            RankingType.SERIAL -> {
                serialTab.background = getDrawable(R.drawable.shape_option_item)
                serialTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
            RankingType.FAVORITES -> {
                favoritesTab.background = getDrawable(R.drawable.shape_option_item)
                favoritesTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
            RankingType.MONTHLY_TICKET -> {
                monthlyTicketTab.background = getDrawable(R.drawable.shape_option_item)
                monthlyTicketTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
        }
    }

    private fun resetAllTabs() {
        // 重置所有标签为默认状态
        listOf(
            totalTab, dailyTab, weeklyTab, completedTab, serialTab, favoritesTab, monthlyTicketTab
        ).forEach { tab ->
            tab.background = getDrawable(R.drawable.shape_option_item)
            // Dark gray is the unselected colour, and updateTabStatus overrides it for the active
            // tab only.
            tab.setTextColor(getColor(android.R.color.darker_gray))
        }
    }

    /**
     * Each call first hides the grid and the error layout and shows the spinner. The type is
     * captured in every callback so the handlers can tell which tab the result belongs to. Nothing
     * here cancels an earlier request, so a slow answer for a previous tab can still arrive later.
     */
    private fun loadRankingData(type: RankingType) {
        showLoadingState()

        when (type) {
            RankingType.TOTAL -> {
                comicApiService.getTotalRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
            RankingType.DAILY -> {
                comicApiService.getDailyRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
            RankingType.WEEKLY -> {
                comicApiService.getWeeklyRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
            RankingType.COMPLETED -> {
                comicApiService.getCompletedRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
            RankingType.SERIAL -> {
                comicApiService.getSerialRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
            RankingType.FAVORITES -> {
                comicApiService.getFavoritesRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
            RankingType.MONTHLY_TICKET -> {
                comicApiService.getMonthlyTicketRanking(
                    onSuccess = { comicList ->
                        handleRankingDataResponse(type, comicList)
                    },
                    onError = { exception ->
                        handleRankingDataError(type, exception)
                    }
                )
            }
        }
    }

    /**
     * Runs on the UI thread because it touches views. Only the first response's comicList is
     * shown. An empty response list or a null comicList yields an empty grid, not the error state.
     * An answer for a tab that is no longer selected is dropped.
     */
    private fun handleRankingDataResponse(type: RankingType, comicResponseList: List<ComicResponse>) {
        runOnUiThread {
            if (type != currentRankingType) return@runOnUiThread
            try {
                hideLoadingState()

                // 提取漫画列表
                val firstResponse = comicResponseList.firstOrNull()
                val newComicList = firstResponse?.comicList ?: emptyList()

                // The list is cleared before addAll so that it holds only the new ranking;
                // otherwise comics from the previously viewed tab would pile up in the grid.
                comicList.clear()
                comicList.addAll(newComicList)

                updateComicList()
            } catch (e: Exception) {
                // Any exception thrown while swapping the list or building the adapter ends in the
                // same error layout a failed network call shows, so the retry button works for
                // both.
                Log.e("RankingActivity", "数据解析错误: ${e.message}", e)
                showErrorState()
            }
        }
    }

    /**
     * The stale check comes first, so a failure for a tab the user has already left cannot hide
     * the spinner or cover the results of the current request.
     */
    private fun handleRankingDataError(type: RankingType, exception: Exception) {
        runOnUiThread {
            if (type != currentRankingType) return@runOnUiThread
            Log.e("RankingActivity", "网络请求失败: ${exception.message}", exception)
            hideLoadingState()
            // The grid was already hidden by showLoadingState, so the error layout becomes the
            // only visible content.
            showErrorState()
        }
    }

    /**
     * This is one of three mutually exclusive screen states: loading, error, or grid, which
     * updateComicList makes visible.
     */
    private fun showLoadingState() {
        loadingProgress.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
        errorLayout.visibility = View.GONE
    }

    private fun hideLoadingState() {
        // Only the spinner is hidden here; the caller then decides whether the grid or the error
        // layout appears.
        loadingProgress.visibility = View.GONE
    }

    private fun showErrorState() {
        // The grid is also hidden here, so an error cannot appear on top of a list from an earlier
        // successful load.
        errorLayout.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
    }

    /**
     * A new adapter is created and attached on every load rather than notifying the old one, and
     * the grid is made visible first so the new data appears as soon as the adapter is set.
     */
    private fun updateComicList() {
        comicRecyclerView.visibility = View.VISIBLE
        val adapter = ComicAdapter(comicList) { comic ->
            // 跳转到漫画详情页面
            val intent = Intent(this, ComicDetailActivity::class.java).apply {
                // The extras are keyed by plain strings, so renaming a key here changes what the
                // receiving activity gets under that name.
                putExtra("comic_id", comic.id)
                putExtra("comic_name", comic.name)
                putExtra("comic_cover", comic.coverImage)
            }
            startActivity(intent)
        }
        comicRecyclerView.adapter = adapter
    }
}
