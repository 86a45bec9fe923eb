package com.example.myapplication

import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.model.ComicTag
import com.example.myapplication.network.ComicApiService
import java.util.concurrent.ExecutorService

// Comic tag loading and display, the all-tags dialog, and the background
// preloading of tag comic lists. Members used here and declared elsewhere in the class:
//   private fun createTagButton(tagName: String, tagId: String, isSelected: Boolean): LinearLayout
//   private fun handleTagClick(tagView: View, tagName: String, tagId: String)
//   private fun updateTagsIndicator(selectedTag: LinearLayout)
//   private fun showLatestComicList(comicList: List<Comic>)
//   private fun saveTagComicList(tagId: String, comicList: List<Comic>)
//   private fun loadTagComicList(tagId: String): List<Comic>?
//   private fun showHotComicList(comicList: List<Comic>)
//   private fun showRefreshTip()
class MainActivity : AppCompatActivity() {

    // 漫画API服务实例
    private lateinit var comicApiService: ComicApiService

    // 标签容器
    private lateinit var tagsContainer: LinearLayout

    // 标签滚动容器
    private lateinit var tagsScrollView: HorizontalScrollView
    
    // 标签列表缓存，用于对话框显示
    private val tagList: MutableList<ComicTag> = mutableListOf()

    // 每页加载的漫画数量
    private val PAGE_SIZE: Int

    // 后台任务线程池
    private val executorService: ExecutorService


    /**
     * 获取最新漫画列表数据
     */
    private fun fetchComicListByCategory() {
        comicApiService.getRecentComics(
            page = 1,
            count = 20,
            callback = { comicResponseList ->
                runOnUiThread {
                    try {
                        Log.d("MainActivity", "最近更新API返回数据大小: ${comicResponseList.size}")
                        // 从第一个ComicResponse中获取漫画列表
                        val firstComicResponse = comicResponseList.firstOrNull()
                        Log.d("MainActivity", "第一个ComicResponse: $firstComicResponse")
                        // Only the first response is used. An empty response list or a null
                        // comicList becomes an empty list, so nothing is shown.
                        val comicList = firstComicResponse?.comicList ?: emptyList()
                        Log.d("MainActivity", "漫画列表大小: ${comicList.size}")

                        // 取前6部漫画
                        val topComics = comicList.take(6)
                        // The list and the refresh tip are shown only when at least one comic
                        // arrived. At most 6 of the 20 requested are displayed.
                        if (topComics.isNotEmpty()) {
                            showLatestComicList(topComics)
                            showRefreshTip()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                    }
                }
            },
            errorCallback = { error ->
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
        comicApiService.getHotComics(
            page = 1,
            count = 20,
            callback = { comicResponseList ->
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
                        // As with the latest list, at most 6 of the 20 hot comics are displayed.
                        // An empty result leaves the current view untouched.
                        if (topComics.isNotEmpty()) {
                            showHotComicList(topComics)
                            showRefreshTip()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "热门推荐数据解析错误: ${e.message}", e)
                    }
                }
            },
            errorCallback = { error ->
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
        comicApiService.getComicTags(
            callback = { tagsList: List<ComicTag> ->
                runOnUiThread {
                    try {
                        // 显示所有标签（包括精选分类）
                        showComicTags(tagsList)
                        
                    } catch (e: Exception) {
                        Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                        // On failure the tags are rebuilt with the featured tag only, and tagList
                        // ends up empty.
                        showComicTags(emptyList()) // 显示空标签列表
                    }
                }
            },
            errorCallback = { error ->
                runOnUiThread {
                    Log.e("MainActivity", "获取漫画标签失败: ${error.message}", error)
                    // A network error gives the same result as a parse error: only the featured
                    // tag remains.
                    showComicTags(emptyList()) // 显示空标签列表
                }
            }
        )
    }
    
    /**
     * 显示所有标签对话框
     */
    private fun showTagsDialog() {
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
            columnCount = 6
            // This is ceiling division by the 6 columns: 13 tags give 3 rows, and 0 tags give 0
            // rows.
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
            val layoutParams = GridLayout.LayoutParams().apply {
                // Zero width combined with weight 1f in the column spec makes all 6 columns share
                // the row width equally.
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                // An UNDEFINED start lets GridLayout place buttons in sequence, six per row.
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
        // The window is sized after show() to 95% of screen width and 50% of height. For example,
        // 1080×2340 gives 1026×1170.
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
        return Button(this).apply {
            text = tagName
            textSize = 14f
            // 统一使用透明背景和黑色文字
            setBackgroundColor(resources.getColor(android.R.color.transparent))
            setTextColor(resources.getColor(android.R.color.black))
            setPadding(12, 8, 12, 8)
            
            setOnClickListener {
                // handleTagClick receives the dialog's button as the tag view, not the matching
                // item in tagsContainer.
                handleTagClick(this, tagName, tagId)
                // 关闭对话框
                (parent.parent.parent as? AlertDialog)?.dismiss()
            }
        }
    }


    /**
     * 显示漫画标签
     */
    private fun showComicTags(tagsList: List<ComicTag>) {
        // The container and tagList are reset together so index-based lookups in
        // preloadVisibleTagsData and the dialog stay aligned.
        tagsContainer.removeAllViews()
        
        // 缓存标签列表用于对话框显示
        tagList.clear()
        tagList.addAll(tagsList)

        resources.getDimensionPixelSize(R.dimen.tag_margin)
        
        // 准备所有标签项
        val tagItems = mutableListOf<LinearLayout>()
        
        // 总是添加精选标签作为第一个
        val featuredTagView = createTagButton("精选", "", true)
        // The featured tag is always added first and selected, even when tagsList is empty. That
        // is why every container index is offset by one from tagList.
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
            // This runs 100 ms later. If the container is not visible by then, the animation, the
            // indicator update and the preload are all skipped.
            if (tagsContainer.visibility == View.VISIBLE) {
                // Each tag starts 30 ms after the previous one. Index 9 starts at 270 ms and
                // finishes at 570 ms.
                tagItems.forEachIndexed { index, tagView ->
                    if (tagView.visibility == View.VISIBLE) {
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

        // Only the first 5 tags are preloaded. A cached list that is empty counts as missing and
        // is fetched again.
        preloadTags.forEach { tag ->
            // 检查缓存是否已存在，避免重复加载
            val cachedComicList = loadTagComicList(tag.id)
            if (cachedComicList.isNullOrEmpty()) {
                android.util.Log.d("MainActivity", "预加载标签数据 - 标签ID: ${tag.id}, 标签名称: ${tag.name}")
                comicApiService.getComicsByTag(
                    tagId = tag.id,
                    page = 1,
                    count = PAGE_SIZE,
                    callback = { comicResponseList ->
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
                    errorCallback = { error ->
                        android.util.Log.e("MainActivity", "预加载网络请求失败: ${error.message}", error)
                    }
                )
            } else {
                android.util.Log.d("MainActivity", "标签数据已缓存，跳过预加载 - 标签ID: ${tag.id}")
            }
        }
    }

    // 防抖变量
    private var lastPreloadTime = 0L
    private val PRELOAD_DEBOUNCE_INTERVAL: Long // 防抖间隔（毫秒）

    /**
     * 预加载可见标签的数据
     */
    private fun preloadVisibleTagsData() {
        // With no tags there is nothing to map container children to.
        if (tagList.isEmpty()) return

        // 防抖处理，避免过于频繁调用
        val currentTime = System.currentTimeMillis()
        // Calls inside the debounce interval are dropped, not queued. The first call always passes
        // because lastPreloadTime starts at 0.
        if (currentTime - lastPreloadTime < PRELOAD_DEBOUNCE_INTERVAL) {
            return
        }
        lastPreloadTime = currentTime

        // View geometry is read here on the calling thread. Only the resulting tag list is handed
        // to the executor.
        val visibleTags = mutableListOf<ComicTag>()
        val scrollX = tagsScrollView.scrollX
        val scrollViewWidth = tagsScrollView.width

        // 获取当前可见的标签索引范围（考虑缓冲区域）
        val childCount = tagsContainer.childCount
        for (i in 0 until childCount) {
            val childView = tagsContainer.getChildAt(i)
            // 跳过精选标签，它的索引为0
            if (i == 0) continue

            // Child 0 of tagsContainer is always the featured tag, so child i maps to tagList[i -
            // 1] (child 3 is tagList[2]). This holds only while showComicTags fills the container
            // and tagList together in the same order.
            val tagIndex = i - 1
            if (tagIndex < tagList.size) {
                val tag = tagList[tagIndex]

                // 检查标签是否在可见区域内（考虑200像素的缓冲区域）
                val tagRect = Rect()
                childView.getGlobalVisibleRect(tagRect)

                // 缓冲区域
                val bufferZone = 200 // 像素值

                // A tag counts as visible if it overlaps the visible span widened by 200 px on
                // each side. With scrollX 300 and width 1080, that means right > 100 and left <
                // 1580.
                if (tagRect.right > scrollX - bufferZone && tagRect.left < scrollX + scrollViewWidth + bufferZone) {
                    visibleTags.add(tag)
                }
            }
        }

        // 预加载可见标签的数据 - 异步处理，避免阻塞UI
        executorService.execute {
            // This loop runs on the executor thread, so the cache lookups stay off the UI thread.
            // Results still come back through runOnUiThread.
            visibleTags.forEach { tag ->
                // 检查缓存是否已存在
                val cachedComicList = loadTagComicList(tag.id)
                if (cachedComicList.isNullOrEmpty()) {
                    android.util.Log.d("MainActivity", "滚动预加载标签数据 - 标签ID: ${tag.id}, 标签名称: ${tag.name}")
                    comicApiService.getComicsByTag(
                        tagId = tag.id,
                        page = 1,
                        count = PAGE_SIZE,
                        callback = { comicResponseList ->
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
                        errorCallback = { error ->
                            android.util.Log.e("MainActivity", "滚动预加载网络请求失败: ${error.message}", error)
                        }
                    )
                }
            }
        }
    }

}
