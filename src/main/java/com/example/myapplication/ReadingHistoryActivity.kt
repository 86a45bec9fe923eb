/*
 * Shows the signed-in user's comic reading history in a list and opens the reading screen for a
 * tapped entry. onCreate applies the stored night mode and sets the layout. It then runs
 * initComponents, which installs an empty adapter before any data arrives, and
 * loadReadingHistoryData, which makes one request. The request's callbacks move to the UI thread.
 * They either replace the adapter with the returned items or show the empty-state layout, and each
 * handled outcome makes one of the list and the empty view visible and the other gone.
 * handleReadingHistoryItemClick passes the tapped entry's chapter and comic ids to
 * ChapterReadActivity.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ReadingHistoryAdapter
import com.example.myapplication.model.ReadingHistoryItem
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager

class ReadingHistoryActivity : AppCompatActivity() {

    private lateinit var rvReadingHistory: RecyclerView
    private lateinit var llEmptyState: LinearLayout
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ReadingHistoryActivity", "onCreate called")
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 应用主题模式
        val preferences = SharedPreferencesManager.getInstance(this)
        val themeMode = preferences.getThemeMode()
        // The value from getThemeMode becomes this activity's local night mode; it is set before
        // setContentView so the layout is inflated in that mode.
        delegate.localNightMode = themeMode
        
        setContentView(R.layout.activity_reading_history)

        // initComponents and loadReadingHistoryData catch their own exceptions, so this catch sees
        // only failures while creating the service or the preferences manager; those close the
        // screen.
        try {
            // 初始化服务
            comicApiService = ComicApiService()
            sharedPreferencesManager = SharedPreferencesManager.getInstance(this)

            // 初始化界面组件
            initComponents()

            // 加载阅读历史数据
            loadReadingHistoryData()
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "onCreate failed: ${e.message}", e)
            ToastManager.showToast(this, "初始化失败: ${e.message}", Toast.LENGTH_SHORT)
            finish()
        }
    }

    private fun initComponents() {
        Log.d("ReadingHistoryActivity", "initComponents called")
        try {
            rvReadingHistory = findViewById(R.id.rv_reading_history)
            llEmptyState = findViewById(R.id.ll_empty_state)

            // 设置RecyclerView
            rvReadingHistory.layoutManager = LinearLayoutManager(this)
            // The placeholder adapter has no items and ignores clicks. A successful load replaces
            // it with a new adapter instead of updating it.
            rvReadingHistory.adapter = ReadingHistoryAdapter(emptyList()) { /* 处理点击事件的占位符 */ }
            Log.d("ReadingHistoryActivity", "initComponents completed")
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "initComponents failed: ${e.message}", e)
            ToastManager.showToast(this, "初始化界面组件失败: ${e.message}", Toast.LENGTH_SHORT)
            finish()
        }
    }

    private fun loadReadingHistoryData() {
        Log.d("ReadingHistoryActivity", "loadReadingHistoryData called")
        try {
            val userId = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getToken()
            // Only whether a token exists is logged, never its value.
            Log.d("ReadingHistoryActivity", "User ID: $userId, Token present: ${!token.isNullOrEmpty()}")

            // Both the user id and the token are required. If either is null or empty the screen
            // closes without a request. The single request that follows passes empty page
            // and size and is not repeated for later pages.
            if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
                Log.d("ReadingHistoryActivity", "User not logged in, finishing activity")
                ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
                finish()
                return
            }

            // 调用API获取阅读历史
            comicApiService.getReadingHistory(
                userId = userId,
                userToken = token,
                type = "comic",
                page = "",
                size = "",
                onSuccess = { response ->
                    Log.d("ReadingHistoryActivity", "API call successful, response: $response")
                    runOnUiThread {
                        try {
                            // A code of 1 is treated as success. Any other code shows the server's
                            // msg and the empty state, even if the response carries items.
                            if (response.code == 1) {
                                val historyItems = response.list.readHistory
                                Log.d("ReadingHistoryActivity", "Reading history items count: ${historyItems.size}")

                                // An empty readHistory on a successful response shows the same
                                // empty state as a failure, so the user cannot tell them apart
                                // from the screen.
                                if (historyItems.isEmpty()) {
                                    // 显示空状态
                                    rvReadingHistory.visibility = View.GONE
                                    llEmptyState.visibility = View.VISIBLE
                                } else {
                                    // 显示列表
                                    rvReadingHistory.visibility = View.VISIBLE
                                    // A fresh adapter is built from the returned items, and its
                                    // click callback routes taps to handleReadingHistoryItemClick.
                                    llEmptyState.visibility = View.GONE
                                    // 更新适配器
                                    rvReadingHistory.adapter = ReadingHistoryAdapter(historyItems) { historyItem ->
                                        handleReadingHistoryItemClick(historyItem)
                                    }
                                }
                            } else {
                                ToastManager.showToast(this, response.msg, Toast.LENGTH_SHORT)
                                // 显示空状态
                                rvReadingHistory.visibility = View.GONE
                                llEmptyState.visibility = View.VISIBLE
                            }

                            Log.d("ReadingHistoryActivity", "加载阅读历史数据完成")
                        } catch (e: Exception) {
                            // If a view update throws, the toast reports it and the list and empty
                            // view keep whatever visibility was set before the throw.
                            Log.e("ReadingHistoryActivity", "UI update failed: ${e.message}", e)
                            ToastManager.showToast(this, "更新界面失败: ${e.message}", Toast.LENGTH_SHORT)
                        }
                    }
                },
                onError = { error ->
                    Log.e("ReadingHistoryActivity", "API call failed: ${error.message}", error)
                    runOnUiThread {
                        // A network failure toasts the error message and falls back to the empty
                        // state. The screen stays open and there is no retry.
                        ToastManager.showToast(this, "网络错误: ${error.message}", Toast.LENGTH_SHORT)
                        // 显示空状态
                        rvReadingHistory.visibility = View.GONE
                        llEmptyState.visibility = View.VISIBLE
                    }
                }
            )
        } catch (e: Exception) {
            // This catches exceptions thrown while reading preferences or starting the request.
            // Unlike the not-logged-in case, the screen stays open here.
            Log.e("ReadingHistoryActivity", "loadReadingHistoryData failed: ${e.message}", e)
            ToastManager.showToast(this, "加载数据失败: ${e.message}", Toast.LENGTH_SHORT)
        }
    }

    /**
     * 处理阅读历史项的点击事件
     * @param historyItem 阅读历史项
     */
    private fun handleReadingHistoryItemClick(historyItem: ReadingHistoryItem) {
        try {
            Log.d("ReadingHistoryActivity", "用户点击了阅读历史项: ${historyItem.comicId}, 跳转到章节: ${historyItem.chapterId}")
            
            // 跳转到章节阅读页面
            val intent = Intent(this, ChapterReadActivity::class.java)
            // Only the chapter id, chapter name and comic id go to the reading screen; the comic
            // id is sent along with the chapter so both are known there.
            intent.putExtra("chapter_id", historyItem.chapterId)
            intent.putExtra("chapter_name", historyItem.chapterName)
            intent.putExtra("comic_id", historyItem.comicId)
            // If starting the activity throws, the catch below shows a toast and the history
            // screen stays where it is.
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("ReadingHistoryActivity", "Item click failed: ${e.message}", e)
            ToastManager.showToast(this, "跳转到章节失败: ${e.message}", Toast.LENGTH_SHORT)
        }
    }
}
