/*
 * Searches comics by a keyword, confirmed with the search button or the keyboard's search or Enter
 * action, and shows the first 20 hits in a three-column grid. Each search stores its trimmed
 * keyword in currentKeyword, and both callbacks compare against it, so only the latest search may
 * change the screen. Tapping a result opens ComicDetailActivity.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager

/**
 * 搜索页面：首页搜索框打开，按关键字搜索漫画
 */
class SearchActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: TextView
    private lateinit var searchResultText: TextView
    private lateinit var searchRecyclerView: RecyclerView
    private lateinit var comicAdapter: ComicAdapter
    private lateinit var comicApiService: ComicApiService

    // 当前搜索的关键字，用于丢弃过期的结果
    private var currentKeyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏ActionBar
        supportActionBar?.hide()
        delegate.localNightMode = SharedPreferencesManager.getInstance(this).getThemeMode()
        setContentView(R.layout.activity_search)

        backButton = findViewById(R.id.back_button)
        searchEditText = findViewById(R.id.search_edit_text)
        searchButton = findViewById(R.id.btn_search)
        searchResultText = findViewById(R.id.search_result_text)
        searchRecyclerView = findViewById(R.id.search_recycler_view)

        comicApiService = ComicApiService()
        comicAdapter = ComicAdapter(mutableListOf()) { comic ->
            // 点击搜索结果进入详情页
            val intent = Intent(this, ComicDetailActivity::class.java)
            // Same key strings as ComicDetailActivity's EXTRA_ constants.
            intent.putExtra("comic_id", comic.id)
            intent.putExtra("comic_name", comic.name)
            intent.putExtra("comic_cover", comic.coverImage)
            startActivity(intent)
        }
        searchRecyclerView.layoutManager = GridLayoutManager(this, 3)
        searchRecyclerView.adapter = comicAdapter
        searchRecyclerView.addItemDecoration(GridItemDecoration())

        backButton.setOnClickListener { finish() }
        searchButton.setOnClickListener { searchComics(searchEditText.text.toString()) }
        // Fires on the IME search action or on an Enter key-down; returning true marks the event
        // handled, and every other action is returned as unhandled.
        searchEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                searchComics(searchEditText.text.toString())
                true
            } else {
                false
            }
        }
    }

    private fun searchComics(input: String) {
        val keyword = input.trim()
        // Blank or whitespace-only input only shows a hint; currentKeyword and the results on
        // screen stay as they were.
        if (keyword.isEmpty()) {
            searchResultText.text = "请输入漫画名称"
            return
        }
        // Set before the request, so a pending answer for an older keyword is dropped; e.g. search
        // a, then ab, and a late reply for a fails the check, while repeating the same keyword
        // lets both replies through.
        currentKeyword = keyword
        searchResultText.text = "搜索中..."
        comicApiService.searchComics(
            keyword = keyword,
            page = 1,
            size = 20,
            onSuccess = { responseList ->
                runOnUiThread {
                    // A slower answer to an earlier keyword is dropped.
                    if (keyword != currentKeyword) return@runOnUiThread
                    // Unlike ComicListActivity, comics from every response element are merged;
                    // only page 1 with size 20 is ever requested.
                    val comics = responseList.flatMap { it.comicList }
                    comicAdapter.updateData(comics)
                    searchResultText.text = if (comics.isEmpty()) "没有找到与“$keyword”相关的漫画" else "找到${comics.size}部漫画"
                    // An empty result hides the grid, so only the message shows.
                    searchRecyclerView.visibility = if (comics.isEmpty()) View.GONE else View.VISIBLE
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("SearchActivity", "搜索失败: ${error.message}", error)
                    // The previous results stay on screen after a failure, and only a failure for
                    // the latest keyword changes the message.
                    if (keyword == currentKeyword) searchResultText.text = "搜索失败，请检查网络"
                }
            }
        )
    }
}
