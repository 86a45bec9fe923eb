/*
 * Lists comics in a three-column grid, one page of 12 at a time, with region and status tabs above
 * it that restart the listing when tapped. onCreate wires the views and adapters, asks
 * ComicApiService for the region categories, then loads page one. A region name is turned into a
 * category id through categoryIdMap, and that decides whether loadComics sends the all-comics
 * request or the per-category request. The fields currentPage, hasMore, isLoading and
 * loadGeneration are shared by every load path, so only one request is live at a time and replies
 * for a replaced filter are thrown away on the UI thread.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.adapter.FilterTabAdapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager

class CategoryActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var regionFilterTabs: RecyclerView
    private lateinit var statusFilterTabs: RecyclerView
    private lateinit var comicListRecyclerView: RecyclerView
    /**
     * showLoading, showError and showEmpty each make their own view visible and hide the other two
     * and the list, while loadMoreView works as a footer that is toggled on its own.
     */
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var loadMoreView: View
    private lateinit var retryButton: TextView
    
    private lateinit var statusTabAdapter: FilterTabAdapter
    private lateinit var regionTabAdapter: FilterTabAdapter
    /**
     * Its itemCount decides whether a failed load replaces the screen with the error view or
     * leaves the rows already shown in place.
     */
    private lateinit var comicAdapter: ComicAdapter
    
    private lateinit var comicApiService: ComicApiService
    
    // 地区筛选标签
    private var regionTabs = mutableListOf("全部")
    
    // 状态筛选标签
    private val statusTabs = listOf("全部", "连载中", "已完结")
    
    // 分类映射（分类名称 -> 分类ID）
    private val categoryIdMap = mutableMapOf<String, String>()
    
    // 当前选中的筛选状态
    private var selectedRegion = "全部"
    /**
     * A status tap stores its value here before the reset, but the requests in loadComics send
     * only the region's category, the page and the size.
     */
    private var selectedStatus = "全部"

    // 当前页码
    private var currentPage = 1
    /**
     * Set when a request is sent and cleared when the reply for the current generation arrives;
     * while it is set, loadComics returns at once, so retry and scroll cannot send a second
     * request.
     */
    private var isLoading = false
    /**
     * Cleared once a page returns fewer than 12 items, and set again only by resetAndLoadComics;
     * loadMoreComics and the scroll listener both check it.
     */
    private var hasMore = true
    // Raised on each filter reset, so an answer to a request made before it is dropped.
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 获取主题设置并应用到当前Activity
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        val themeMode = sharedPreferencesManager.getThemeMode()
        // The night mode is applied before setContentView, so the layout is inflated in the chosen
        // theme.
        delegate.localNightMode = themeMode
        
        setContentView(R.layout.activity_category)

        // initUI must run before initAdapters because the adapters are attached to RecyclerViews
        // it assigns, and lateinit fields throw if they are read before assignment.
        initUI()
        initAdapters()
        
        // Created before both load calls below, which use it; the category request and the first
        // page request then run side by side, and the first page takes the "全部" path because
        // selectedRegion starts there.
        comicApiService = ComicApiService()
        
        // 加载地区分类
        loadComicCategories()
        
        setListeners()
        
        // 加载漫画列表（会根据当前选中的地区自动选择接口）
        loadComics()
    }

    private fun initUI() {
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.category_title)
        regionFilterTabs = findViewById(R.id.region_filter_tabs)
        statusFilterTabs = findViewById(R.id.status_filter_tabs)
        comicListRecyclerView = findViewById(R.id.comic_list_recycler_view)
        loadingView = findViewById(R.id.loading_view)
        errorView = findViewById(R.id.error_view)
        emptyView = findViewById(R.id.empty_view)
        loadMoreView = findViewById(R.id.load_more_view)
        retryButton = findViewById(R.id.retry_button)
        
        // 设置标题为"漫画分类"
        titleTextView.text = "漫画分类"
    }

    /**
     * Each tab adapter gets its list, its current selection and a callback that stores the tapped
     * value and then calls resetAndLoadComics.
     */
    private fun initAdapters() {
        // 初始化状态筛选标签适配器
        statusTabAdapter = FilterTabAdapter(statusTabs, selectedStatus) { status ->
            selectedStatus = status
            resetAndLoadComics()
        }
        statusFilterTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        statusFilterTabs.adapter = statusTabAdapter
        
        // 初始化地区筛选器（默认只有"全部"，加载数据后更新）
        regionTabAdapter = FilterTabAdapter(regionTabs, selectedRegion) { region ->
            selectedRegion = region
            resetAndLoadComics()
        }
        regionFilterTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        regionFilterTabs.adapter = regionTabAdapter
        
        // 初始化漫画列表适配器
        comicAdapter = ComicAdapter(mutableListOf()) { comic ->
            // 点击漫画进入详情页
            val intent = Intent(this, ComicDetailActivity::class.java)
            // The detail screen is started with the comic's id under the extra key "comic_id".
            intent.putExtra("comic_id", comic.id)
            startActivity(intent)
        }
        
        // With three columns, a full page of 12 fills four rows.
        comicListRecyclerView.layoutManager = GridLayoutManager(this, 3)
        comicListRecyclerView.adapter = comicAdapter
    }
    
    /**
     * On a reply with code 1 and at least one category, regionTabs is rebuilt as "全部" followed by
     * the category names in reply order, and categoryIdMap maps each name to its id. On any other
     * reply, or on an error, both are left as they were, so only "全部" remains. Both callbacks run
     * on the UI thread because they touch fields and adapters read there.
     */
    private fun loadComicCategories() {
        // 加载漫画分类（地区分类）
        comicApiService.getComicCategories(
            onSuccess = { response ->
                runOnUiThread {
                    if (response.code == 1 && response.categories.isNotEmpty()) {
                        // 更新地区标签列表
                        regionTabs.clear()
                        regionTabs.add("全部")
                        categoryIdMap.clear()
                        
                        response.categories.forEach { category ->
                            regionTabs.add(category.name)
                            // If two categories share a name, both appear as tabs, but the later
                            // id overwrites the earlier one here.
                            categoryIdMap[category.name] = category.id
                        }
                        
                        // 更新地区筛选器
                        regionTabAdapter.updateTabs(regionTabs)
                    } else {
                        Log.w("CategoryActivity", "未获取到漫画分类数据，使用默认分类")
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("CategoryActivity", "加载漫画分类失败: ${error.message}", error)
                }
            }
        )
    }

    private fun setListeners() {
        backButton.setOnClickListener {
            finish()
        }
        
        // Retry asks again for the current page; on page 1 this brings back the full-screen
        // loading view.
        retryButton.setOnClickListener {
            loadComics()
        }
        
        // RecyclerView滚动监听（加载更多）
        comicListRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list cannot move further down, and the
                // check runs only when scrolling settles to IDLE, so one fling ends in at most one
                // request.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动到底部，加载更多
                    if (!isLoading && hasMore) {
                        loadMoreComics()
                    }
                }
            }
        })
    }
    
    /**
     * Page, hasMore and the adapter are reset before loading so page 1 replaces the list instead
     * of appending to it. A request still in flight is superseded: its answer is dropped.
     */
    private fun resetAndLoadComics() {
        currentPage = 1
        hasMore = true
        // loadComics captures this value, and its callbacks return before touching any state once
        // it has moved on.
        loadGeneration++
        isLoading = false
        // Emptying the adapter brings itemCount to 0, so if the new first page fails, the error
        // view shows instead of rows from the old filter.
        comicAdapter.clear()
        loadComics()
    }
    
    private fun loadComics() {
        // Only one request runs at a time; retry and scroll-to-bottom funnel through here and are
        // dropped while a request is in flight. A filter tap resets first, so it always loads.
        if (isLoading) return
        // For example, if a region is tapped while page 1 of the all-comics list is in flight,
        // loadGeneration goes from 0 to 1, and the reply carrying 0 is dropped without clearing
        // isLoading again or changing the page.
        val generation = loadGeneration
        
        // Page 1 blanks the grid behind the full-screen loader, while later pages keep the rows
        // and show only the footer.
        if (currentPage == 1) {
            showLoading()
            hideLoadMore()
        } else {
            hideLoading()
            showLoadMore()
        }
        
        isLoading = true
        
        // 根据选中的地区调用不同的API接口
        if (selectedRegion == "全部") {
            // 使用获取全部漫画列表接口
            comicApiService.getAllComicList(
                page = currentPage,
                size = 12,
                onSuccess = { responseList ->
                    runOnUiThread {
                        if (generation != loadGeneration) return@runOnUiThread
                        isLoading = false
                        hideLoading()
                        hideLoadMore()
                        
                        try {
                            // Only the first element of the reply list is read; any others are
                            // ignored.
                            val response = responseList.firstOrNull()
                            if (response == null) {
                                if (currentPage == 1) {
                                    showEmpty()
                                } else {
                                    showNoMore()
                                }
                                return@runOnUiThread
                            }
                            
                            val comics = response.comicList ?: emptyList()
                            // A null comicList counts as empty: page 1 shows the empty view, and a
                            // later page only hides the footer.
                            if (comics.isEmpty()) {
                                if (currentPage == 1) {
                                    showEmpty()
                                } else {
                                    showNoMore()
                                }
                                return@runOnUiThread
                            }
                            
                            // 添加数据
                            if (currentPage == 1) {
                                // Page 1 replaces the adapter's rows and later pages are appended,
                                // which is why resetAndLoadComics sets currentPage back to 1.
                                comicAdapter.updateData(comics)
                            } else {
                                comicAdapter.addData(comics)
                            }
                            
                            // 每页请求12条，不足12条说明没有更多
                            if (comics.size < 12) {
                                hasMore = false
                            }
                            
                            // The page advances only after a non-empty page has been shown, so a
                            // retry after a failure asks for the same page again.
                            currentPage++
                            
                        } catch (e: Exception) {
                            // isLoading is already cleared here, so the error view appears only
                            // when nothing is listed; otherwise the rows stay and a later scroll
                            // tries the same page again.
                            if (comicAdapter.itemCount == 0) {
                                showError()
                            }
                        }
                    }
                },
                onError = { error ->
                    runOnUiThread {
                        if (generation != loadGeneration) return@runOnUiThread
                        isLoading = false
                        hideLoading()
                        hideLoadMore()
                        // A failed later page leaves the loaded rows visible with the footer
                        // hidden, and currentPage unchanged.
                        if (comicAdapter.itemCount == 0) {
                            showError()
                        }
                    }
                }
            )
        } else {
            // 使用根据分类ID获取漫画列表接口
            val categoryId = categoryIdMap[selectedRegion] ?: "1" // 默认使用分类ID 1
        
        // The reply handling matches the all-comics branch step for step; only the request
        // differs, because it carries categoryId.
        comicApiService.getComicListByCategory(
            categoryId = categoryId,
            page = currentPage,
            size = 12,
            onSuccess = { responseList ->
                runOnUiThread {
                    if (generation != loadGeneration) return@runOnUiThread
                    isLoading = false
                    hideLoading()
                    hideLoadMore()
                    
                    try {
                        val response = responseList.firstOrNull()
                        if (response == null) {
                            if (currentPage == 1) {
                                showEmpty()
                            } else {
                                showNoMore()
                            }
                            return@runOnUiThread
                        }
                        
                        val comics = response.comicList ?: emptyList()
                        if (comics.isEmpty()) {
                            if (currentPage == 1) {
                                showEmpty()
                            } else {
                                showNoMore()
                            }
                            return@runOnUiThread
                        }
                        
                        // 添加数据
                        if (currentPage == 1) {
                            comicAdapter.updateData(comics)
                        } else {
                            comicAdapter.addData(comics)
                        }
                        
                        // 每页请求12条，不足12条说明没有更多
                        if (comics.size < 12) {
                            hasMore = false
                        }
                        
                        currentPage++
                        
                    } catch (e: Exception) {
                        if (comicAdapter.itemCount == 0) {
                            showError()
                        }
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (generation != loadGeneration) return@runOnUiThread
                    isLoading = false
                    hideLoading()
                    hideLoadMore()
                    if (comicAdapter.itemCount == 0) {
                        showError()
                    }
                }
            }
        )
        }
    }
    
    /**
     * Repeats the scroll listener's checks so the method holds its guard for any caller;
     * loadComics then decides again on the loader or the footer from currentPage.
     */
    private fun loadMoreComics() {
        if (isLoading || !hasMore) return
        showLoadMore()
        loadComics()
    }
    
    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        emptyView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }
    
    /**
     * Shows the list but leaves the error and empty views as they are, which showEmpty and
     * showError then set when a reply calls for them.
     */
    private fun hideLoading() {
        loadingView.visibility = View.GONE
        comicListRecyclerView.visibility = View.VISIBLE
    }
    
    private fun showError() {
        errorView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        emptyView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }
    
    private fun showEmpty() {
        emptyView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }
    
    private fun showLoadMore() {
        loadMoreView.visibility = View.VISIBLE
    }
    
    private fun hideLoadMore() {
        loadMoreView.visibility = View.GONE
    }
    
    /**
     * Only the footer is hidden; hasMore and currentPage are left as they were.
     */
    private fun showNoMore() {
        // 没有更多数据时隐藏加载更多
        hideLoadMore()
    }
}
