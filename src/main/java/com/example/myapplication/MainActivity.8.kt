package com.example.myapplication

import android.animation.Animator
import android.content.Intent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.network.ComicApiService
import java.util.concurrent.ExecutorService

class MainActivity : AppCompatActivity() {
    
    private lateinit var latestRecyclerView: RecyclerView
    private lateinit var hotRecyclerView: RecyclerView
    private lateinit var tagComicRecyclerView: RecyclerView  // 标签漫画列表视图
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var comicApiService: ComicApiService
    private lateinit var scrollViewContent: ScrollView
    private lateinit var tagsScrollView: HorizontalScrollView
    private lateinit var tagsIndicator: View
    // 标签动画
    private var indicatorAnimator: Animator? = null
    
    private var lastClickTime = 0L
    private val CLICK_DELAY = 0L
    
    // 标签漫画列表加载状态
    private var currentTagId: String? = null
    private val tagComicList = mutableListOf<Comic>()
    private var currentTagPage = 0
    private val PAGE_SIZE = 20
    private var isLoadingTagComics = false
    private var currentRequestTagId: String? = null // 当前请求的标签ID，用于取消过期请求
    private var ongoingRequestTagId: String? = null // 正在进行的请求标签ID，用于防止重复请求
    
    // 主题相关
    private var currentThemeStyle: String? = null
    
    // 线程池用于后台缓存操作
    private lateinit var executorService: ExecutorService

    /**
     * 更新标签下方的指示器
     */
    private fun updateTagsIndicator(selectedTag: LinearLayout) {
        // 检查布局是否已经完成
        if (!selectedTag.isLaidOut) {
            // 如果布局未完成，等待布局完成后再执行
            selectedTag.post { updateTagsIndicator(selectedTag) }
            // Before layout, the window positions and widths read below are not final, so the same
            // call is posted to run after layout.
            return
        }
        
        // 如果正在执行指示器的过渡动画，取消它
        indicatorAnimator?.let { animator ->
            if (animator.isRunning) {
                // A running animation is stopped so the new one starts from wherever the margin
                // currently sits instead of two animators writing the margin.
                animator.cancel()
                indicatorAnimator = null
            }
        }
        
        // 获取标签内TextView的信息
        val textView = selectedTag.getChildAt(0) as? TextView ?: return
        
        // 在任何布局条件下，都重新获取尺寸和位置信息
        val textLeft = IntArray(2).also { textView.getLocationInWindow(it) }[0]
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
        // E.g. text at x=300 and 100 wide gives center 350; scroll view at x=20 gives 330; a 40 px
        // indicator gives 310; padding 16 plus offset 40 gives 366.
        val finalLeftMargin = indicatorLeft + tagsScrollView.paddingLeft + offset
        
        // 设置指示器的位置和宽度
        val params = tagsIndicator.layoutParams as? ConstraintLayout.LayoutParams ?: return
        // 获取当前的值
        val currentLeftMargin = params.leftMargin
        val currentWidth = params.width
        
        // 设置目标值
        params.leftMargin = finalLeftMargin
        params.width = fixedIndicatorWidth
        
        // 创建位置偏移的属性动画
        val marginAnimator = android.animation.ValueAnimator.ofInt(currentLeftMargin, finalLeftMargin).apply {
            duration = 300
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { animator ->
                val animatedValue = animator.animatedValue as Int
                // The params type was already checked before this animator was built, so a plain
                // cast is used on each frame.
                val layoutParams = tagsIndicator.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.leftMargin = animatedValue
                tagsIndicator.layoutParams = layoutParams
            }
        }
        
        // 创建透明度动画
        val alphaAnimator = android.animation.ObjectAnimator.ofFloat(tagsIndicator, "alpha", 0.5f, 1.0f).apply {
            duration = 200
        }
        
        // 创建动画集合并开始动画
        val animatorSet = android.animation.AnimatorSet().apply {
            // The set ends when the longer 300 ms margin animation finishes; the alpha fade
            // completes after 200 ms.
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
        // The second argument is true for any theme other than "classic", including when no theme
        // is set.
        val adapter = ComicAdapter(comicList.toMutableList(), currentThemeStyle != "classic") { comic ->
            val currentTime = System.currentTimeMillis()
            // With CLICK_DELAY at 0, only a click within the same millisecond as the last launch
            // is dropped; the first click passes because lastClickTime starts at 0.
            if (currentTime - lastClickTime > CLICK_DELAY) {
                // 跳转到漫画详情页面
                val intent = Intent(this@MainActivity, ComicDetailActivity::class.java).apply {
                    putExtra("comic_id", comic.id)
                    putExtra("comic_name", comic.name)
                    putExtra("comic_cover", comic.coverImage)
                }
                startActivity(intent)
                // Updated only when a detail page is actually opened.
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
            android.util.Log.d("MainActivity", "跳过重复请求 - 标签ID: $tagId")
            return
        }
        
        // 重置状态并隐藏其他视图
        runOnUiThread {
            // 重置标签ID和列表数据
            currentTagId = tagId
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
            val cachedData = loadTagComicList(tagId)
            
            // 在UI线程中更新缓存数据
            runOnUiThread {
                // 检查当前请求的标签ID是否仍然相同
                if (currentRequestTagId != tagId) return@runOnUiThread
                
                // 如果有缓存数据，先显示缓存数据
                if (cachedData != null && cachedData.isNotEmpty()) {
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
                    try {
                        // 检查当前请求的标签ID是否仍然相同
                        if (currentRequestTagId != tagId) {
                            android.util.Log.d("MainActivity", "Request cancelled: tag changed from $tagId to $currentRequestTagId")
                            return@runOnUiThread
                        }
                        
                        // 取第一个结果
                        val comicResponse = comicResponses.firstOrNull()
                        val newComicList = comicResponse?.comicList ?: emptyList()
                        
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
                    
                    // Cached items already on screen stay visible when the network fails; the
                    // error view appears only when nothing was loaded.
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

}
