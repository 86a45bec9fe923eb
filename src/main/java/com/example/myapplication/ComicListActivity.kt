/*
 * Shows a three-column grid of comics, either the hottest or the most recent depending on the
 * list_type extra, loaded twelve at a time. Coming to rest at the bottom of the grid calls
 * loadComics, which asks for currentPage; isLoading and hasMore gate each call. The success
 * handler decides whether to replace or append, whether to advance the page and whether to stop
 * paging. Tapping a comic opens ComicDetailActivity with its id, name and cover.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager

/**
 * 漫画列表页面：首页“最新”“最热”入口打开，extra "list_type" 为 "recent" 或 "hottest"
 */
class ComicListActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var comicListRecyclerView: RecyclerView
    private lateinit var loadingView: View
    private lateinit var emptyView: TextView
    private lateinit var comicAdapter: ComicAdapter
    private lateinit var comicApiService: ComicApiService

    // 列表类型：recent（最新）或 hottest（最热）
    private var listType = "recent"

    // 当前页码
    private var currentPage = 1
    private var isLoading = false
    private var hasMore = true
    private val PAGE_SIZE = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏ActionBar
        supportActionBar?.hide()
        delegate.localNightMode = SharedPreferencesManager.getInstance(this).getThemeMode()
        setContentView(R.layout.activity_comic_list)

        // Any value other than hottest, including a missing extra, loads the recent list.
        listType = intent.getStringExtra("list_type") ?: "recent"
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.page_title)
        comicListRecyclerView = findViewById(R.id.comic_list_recycler_view)
        loadingView = findViewById(R.id.loading_view)
        emptyView = findViewById(R.id.empty_view)
        titleTextView.text = if (listType == "hottest") "最热漫画" else "最新更新"

        comicApiService = ComicApiService()
        comicAdapter = ComicAdapter(mutableListOf()) { comic ->
            // 点击漫画进入详情页
            val intent = Intent(this, ComicDetailActivity::class.java)
            // These literals match the values of ComicDetailActivity's EXTRA_ constants.
            intent.putExtra("comic_id", comic.id)
            intent.putExtra("comic_name", comic.name)
            intent.putExtra("comic_cover", comic.coverImage)
            startActivity(intent)
        }
        comicListRecyclerView.layoutManager = GridLayoutManager(this, 3)
        comicListRecyclerView.adapter = comicAdapter
        comicListRecyclerView.addItemDecoration(GridItemDecoration())

        backButton.setOnClickListener { finish() }
        // RecyclerView滚动监听（加载更多）
        comicListRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false when no content lies below, so a load starts
                // only when a scroll comes to rest at the bottom.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadComics()
                }
            }
        })

        loadComics()
    }

    private fun loadComics() {
        // Only one request at a time, and none past the last page.
        if (isLoading || !hasMore) return
        isLoading = true
        // Only the first page shows the loading view; later pages load behind the grid that is
        // already there.
        if (currentPage == 1) loadingView.visibility = View.VISIBLE
        val onSuccess = { responseList: List<ComicResponse> ->
            runOnUiThread {
                isLoading = false
                loadingView.visibility = View.GONE
                // Only the first response element's comicList is used; an empty response list
                // counts as an empty page.
                val comics = responseList.firstOrNull()?.comicList ?: emptyList()
                if (currentPage == 1) {
                    comicAdapter.updateData(comics)
                } else {
                    comicAdapter.addData(comics)
                }
                // 不足一页说明没有更多
                if (comics.size < PAGE_SIZE) hasMore = false
                // Worked through: page 1 returns 12, so hasMore stays true and currentPage becomes
                // 2; page 2 returns 5, which are appended, hasMore turns false and currentPage
                // becomes 3 but is never requested; an empty page stops paging without advancing.
                if (comics.isNotEmpty()) currentPage++
                emptyView.visibility = if (comicAdapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }
        val onError = { error: Exception ->
            runOnUiThread {
                Log.e("ComicListActivity", "加载漫画列表失败: ${error.message}", error)
                // currentPage and hasMore are left as they were, so the next bottom scroll retries
                // the same page.
                isLoading = false
                loadingView.visibility = View.GONE
                // The failure text appears only when nothing is listed; with items already shown,
                // the error is only logged.
                if (comicAdapter.itemCount == 0) {
                    emptyView.text = "网络请求失败"
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
        if (listType == "hottest") {
            comicApiService.getHotComics(currentPage, PAGE_SIZE, onSuccess, onError)
        } else {
            comicApiService.getRecentComics(currentPage, PAGE_SIZE, onSuccess, onError)
        }
    }
}
