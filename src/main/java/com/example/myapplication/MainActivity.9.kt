package com.example.myapplication

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.model.ComicTag
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MainActivity : AppCompatActivity() {

    // 布局文件中控件与代码中变量的对接，延迟初始化
    private lateinit var latestRecyclerView: RecyclerView
    private lateinit var hotRecyclerView: RecyclerView
    private lateinit var scrollViewContent: ScrollView

    // 网络请求和数据处理相关变量
    private lateinit var comicApiService: ComicApiService
    private var isLoadingTagComics = false      // 是否正在加载标签漫画
    // 记录当前正在请求哪个tagId，用于取消旧请求
    private var currentRequestTagId: String = ""

    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    // 存储标签列表的成员变量
    private val tagList: MutableList<ComicTag> = mutableListOf()
    // 当前选中标签在标签列表中的序号（从1开始）
    private var currentTagIndex = 0

    // 标签标签相关的UI组件
    private lateinit var tagComicRecyclerView: RecyclerView
    // 用于修改当前标签ID的成员变量
    private var currentTagId: String = ""
    // 标签漫画列表的成员变量
    private val tagComicList: MutableList<Comic> = mutableListOf()
    // 当前标签漫画列表页
    private var currentTagPage = 0
    // 每次加载的标签漫画数量
    private val PAGE_SIZE: Int

    // 内存缓存相关变量
    private val memoryCache = mutableMapOf<String, Pair<Long, List<Comic>>>()
    private val MAX_MEMORY_CACHE_SIZE: Int  // 最多缓存的标签数量
    
    // 当前主题样式
    private var currentThemeStyle: String? = null

    // 防止重复点击：上次点击时间与最小点击间隔
    private var lastClickTime = 0L
    private val CLICK_DELAY: Long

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
            val isSimpleStyle = currentThemeStyle != "classic"
            
            // 复用或创建Adapter
            val existingAdapter = tagComicRecyclerView.adapter as? ComicAdapter
            // Reusing the adapter keeps the scroll position and updates rows in place. The fade
            // only plays when the list was hidden.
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
                val adapter = ComicAdapter(comicList.toMutableList(), isSimpleStyle, onClick = { selectedComic ->
                    val now = System.currentTimeMillis()
                    if (now - lastClickTime > CLICK_DELAY) {
                        // lastClickTime is shared with the hot list. A tap within CLICK_DELAY of
                        // the last opened comic from either list is ignored, and ignored taps do
                        // not restart the interval.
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

    private fun updateMemoryCache(tagId: String, comicList: List<Comic>) {
        // 清理旧缓存
        if (memoryCache.size >= MAX_MEMORY_CACHE_SIZE) {
            // 找到最早的缓存条目
            var oldestEntry: MutableMap.MutableEntry<String, Pair<Long, List<Comic>>>? = null
            var oldestTimestamp = Long.MAX_VALUE
            for (entry in memoryCache.entries) {
                val timestamp = entry.value.first
                // Timestamps are write times, so the entry written longest ago goes first, however
                // recently it was read. Strict < keeps the first of equal timestamps in the map's
                // iteration order.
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
        
        // Set before the request so that a second call made while this page is in flight returns
        // at the guard above. It is cleared only in the finally block and in the error callback.
        isLoadingTagComics = true
        
        comicApiService.getComicsByTag(
            currentTagId,
            currentTagPage,
            PAGE_SIZE,
            { comicResponseList: List<ComicResponse> ->
                runOnUiThread {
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
                        
                        if (newComics.isNotEmpty()) {
                            // 增量添加数据
                            val oldSize = tagComicList.size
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
            // Failures are only logged, so callers never see a save error.
            android.util.Log.e("MainActivity", "保存漫画列表失败: ${e.message}", e)
        }
    }
    // 从SharedPreferences加载漫画列表
    private fun loadTagComicList(tagId: String): List<Comic>? {
        try {
            val key = "tag_comic_$tagId"
            val timestampKey = "${key}_timestamp"
            
            // 检查缓存是否过期（1小时）
            val timestamp = sharedPreferencesManager.getLong(timestampKey, 0)
            val currentTime = System.currentTimeMillis()
            // 60 * 60 * 1000 = 3,600,000 ms, compared against the age in milliseconds.
            val expireTime = 60 * 60 * 1000 // 1小时
            
            // A missing timestamp reads as 0, so an entry with no saved time always counts as
            // expired. An age of exactly one hour is still accepted because the test is strictly
            // greater.
            if (currentTime - timestamp > expireTime) {
                // 缓存过期，清除并返回null
                android.util.Log.d("MainActivity", "缓存已过期，清除旧数据")
                // Both keys are removed so a stale list is never read later without its timestamp.
                sharedPreferencesManager.remove(key)
                sharedPreferencesManager.remove(timestampKey)
                return null
            }
            
            val jsonString = sharedPreferencesManager.getString(key, "")
            android.util.Log.d("MainActivity", "加载缓存数据 - 键: $key, 数据长度: ${jsonString?.length}")
            // An empty or null string returns null, the same as a miss. Parse failures are caught
            // below and also return null.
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
     * A new adapter is built on every call, and no tag-mode check applies here.
     */
    private fun showHotComicList(comicList: List<Comic>) {
        // 检查是否为经典样式
        val isSimpleStyle = currentThemeStyle != "classic"
        
        // 直接更新热门列表
        hotRecyclerView.adapter = ComicAdapter(comicList.toMutableList(), isSimpleStyle, onClick = { selectedComic ->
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

}
