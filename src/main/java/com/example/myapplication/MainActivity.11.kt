package com.example.myapplication

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.model.ComicTag
import com.example.myapplication.util.ScreenAdapter
import java.util.Timer

/**
 * Tag views in tagsContainer are indexed with the featured tab at 0, so view i pairs with
 * tagList[i - 1] for every i above 0.
 */
class MainActivity : AppCompatActivity() {
    // UI组件
    private lateinit var categoryNavigation: LinearLayout
    private lateinit var tagsContainer: LinearLayout
    private lateinit var tagComicRecyclerView: RecyclerView
    
    /**
     * An empty value makes a tag switch show the tag list directly. A non-empty value makes it
     * slide the old list out first.
     */
    private var currentTagId: String = ""

    // 数据相关
    private val tagList = mutableListOf<ComicTag>()
    
    /**
     * Both thresholds are compared against the raw difference between the start and end touch
     * coordinates, with no density scaling applied here.
     */
    private val SWIPE_THRESHOLD = 100 // 滑动阈值，超过此值才会切换标签
    private val VERTICAL_SCROLL_THRESHOLD = 50 // 垂直滚动阈值，防止误触

    // Banner相关
    private var bannerTimer: Timer? = null
    /**
     * Stays within 0 until tagsContainer.childCount - 1. Index 0 is the featured tab, whose id is
     * the empty string.
     */
    private var currentTagIndex = 0

    // 存储页面级别的触摸坐标
    private var startX = 0f
    /**
     * Screen-position checks compare these against getLocationOnScreen, so the Y values are
     * assumed to be screen coordinates.
     */
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f

    /**
     * Accepts a gesture only when both its start and end lie strictly below the category
     * navigation bar. For example, with the bar at top 200 and height 120, startY 330 and endY 400
     * pass, but startY 320 fails.
     */
    private fun isTouchInAllowedArea(): Boolean {
        // 获取分类导航区域的屏幕位置
        val location = IntArray(2)
        // location[1] receives the view's top edge in screen pixels.
        categoryNavigation.getLocationOnScreen(location)
        val categoryTop = location[1]
        val categoryBottom = categoryTop + categoryNavigation.height
        
        // 打印调试信息
        Log.d("MainActivity", "Category navigation area - top: $categoryTop, bottom: $categoryBottom")
        Log.d("MainActivity", "Touch startY: $startY, endY: $endY")
        
        // 起点和终点都必须位于分类导航区域下方
        val isStartInAllowedArea = startY > categoryBottom
        val isEndInAllowedArea = endY > categoryBottom
        
        Log.d("MainActivity", "isStartInAllowedArea: $isStartInAllowedArea, isEndInAllowedArea: $isEndInAllowedArea")
        return isStartInAllowedArea && isEndInAllowedArea
    }

    /**
     * A switch needs more than 100 horizontally and at most 50 vertically. For example, dx -150
     * and dy 30 moves to the next tag. dx 150 and dy 60 is ignored. dx exactly 100 is also
     * ignored.
     */
    private fun handleSwipeGesture() {
        val horizontalSwipeDistance = endX - startX
        val verticalSwipeDistance = endY - startY
        
        // 打印调试信息
        Log.d("MainActivity", "handleSwipeGesture - horizontalSwipeDistance: $horizontalSwipeDistance, verticalSwipeDistance: $verticalSwipeDistance")
        Log.d("MainActivity", "SWIPE_THRESHOLD: $SWIPE_THRESHOLD, VERTICAL_SCROLL_THRESHOLD: $VERTICAL_SCROLL_THRESHOLD")
        Log.d("MainActivity", "Math.abs(horizontalSwipeDistance): ${Math.abs(horizontalSwipeDistance)}, Math.abs(verticalSwipeDistance): ${Math.abs(verticalSwipeDistance)}")
        
        val isHorizontalSwipe = Math.abs(horizontalSwipeDistance) > SWIPE_THRESHOLD
        val isVerticalSwipe = Math.abs(verticalSwipeDistance) > VERTICAL_SCROLL_THRESHOLD
        
        Log.d("MainActivity", "isHorizontalSwipe: $isHorizontalSwipe, isVerticalSwipe: $isVerticalSwipe")
        
        if (isHorizontalSwipe && !isVerticalSwipe) {
            // A positive dx means the finger moved right, which goes back one tag.
            if (horizontalSwipeDistance > 0) {
                Log.d("MainActivity", "向右滑动，切换到上一个标签")
                switchToPreviousTag()
            } else if (horizontalSwipeDistance < 0) {
                Log.d("MainActivity", "向左滑动，切换到下一个标签")
                switchToNextTag()
            }
        }
    }

    /**
     * Does nothing on the first tab. The index is decremented before the view lookup, so every
     * later step uses the new tab.
     */
    private fun switchToPreviousTag() {
        if (currentTagIndex > 0) {
            currentTagIndex--
            val tagLayout = tagsContainer.getChildAt(currentTagIndex) as? LinearLayout
            if (tagLayout != null) {
                // 获取标签名称和ID
                val tagName = if (currentTagIndex == 0) "精选" else tagList[currentTagIndex - 1].name
                val tagId = if (currentTagIndex == 0) "" else tagList[currentTagIndex - 1].id
                
                // 重置所有标签的状态
                resetAllTags()
                
                // 设置当前标签为选中状态
                if (tagLayout.childCount >= 2) {
                    val textView = tagLayout.getChildAt(0)
                    val indicator = tagLayout.getChildAt(1)
                    if (textView is TextView) {
                        textView.setTextColor(resources.getColor(R.color.purple_500))
                        textView.visibility = View.VISIBLE
                        textView.alpha = 1.0f
                    }
                    indicator.visibility = View.VISIBLE
                    indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
                }
                
                // 更新指示器位置
                updateTagsIndicator(tagLayout)
                
                // 切换标签时加载对应的内容
                if (tagId.isEmpty()) {
                    // 精选标签，加载首页内容
                    showHomeContent()
                    // Returning to the featured tab reloads both home lists every time.
                    fetchRecentComics()
                    fetchHotComics()
                } else {
                    // 其他标签，先显示右侧区域，再加载对应内容
                    if (currentTagId.isNotEmpty()) {
                        // 添加动画效果，从左侧滑入
                        tagComicRecyclerView.animate()
                            .translationX(tagComicRecyclerView.width.toFloat())
                            .setDuration(300)
                            .setInterpolator(DecelerateInterpolator(1.2f))
                            .withEndAction {
                                // 动画结束后重置位置
                                tagComicRecyclerView.translationX = 0f
                                // 设置起始位置并重新显示
                                tagComicRecyclerView.translationX = -tagComicRecyclerView.width.toFloat()
                                // After the slide-out, the list is placed one width off the
                                // opposite side and slides back to 0. fetchComicsByTag is called
                                // only after the slide-out ends, so the new data never appears in
                                // the leaving list.
                                tagComicRecyclerView.alpha = 1.0f
                                // 执行滑入动画
                                tagComicRecyclerView.animate()
                                    .translationX(0f)
                                    .setDuration(300)
                                    .setInterpolator(DecelerateInterpolator(1.2f))
                                    .start()
                                // 加载内容
                                fetchComicsByTag(tagId, tagName)
                            }
                            .start()
                    } else {
                        // No tag list is showing yet, so it is revealed at once with no slide.
                        showTagComicList()
                        fetchComicsByTag(tagId, tagName)
                    }
                }
            }
        }
    }

    private fun switchToNextTag() {
        // Bounded by the child views rather than tagList. The last index, childCount - 1, reads
        // tagList[childCount - 2].
        if (currentTagIndex < tagsContainer.childCount - 1) {
            currentTagIndex++
            val tagLayout = tagsContainer.getChildAt(currentTagIndex) as? LinearLayout
            if (tagLayout != null) {
                // 获取标签名称和ID
                val tagName = if (currentTagIndex == 0) "精选" else tagList[currentTagIndex - 1].name
                val tagId = if (currentTagIndex == 0) "" else tagList[currentTagIndex - 1].id
                
                // 重置所有标签的状态
                resetAllTags()
                
                // 设置当前标签为选中状态
                if (tagLayout.childCount >= 2) {
                    val textView = tagLayout.getChildAt(0)
                    val indicator = tagLayout.getChildAt(1)
                    if (textView is TextView) {
                        textView.setTextColor(resources.getColor(R.color.purple_500))
                        textView.visibility = View.VISIBLE
                        textView.alpha = 1.0f
                    }
                    indicator.visibility = View.VISIBLE
                    indicator.setBackgroundColor(resources.getColor(R.color.purple_500))
                }
                
                // 更新指示器位置
                updateTagsIndicator(tagLayout)
                
                // 切换标签时加载对应的内容
                if (tagId.isEmpty()) {
                    // 精选标签，加载首页内容
                    showHomeContent()
                    fetchRecentComics()
                    fetchHotComics()
                } else {
                    // 其他标签，先显示右侧区域，再加载对应内容
                    if (currentTagId.isNotEmpty()) {
                        // 添加动画效果，从右侧滑入
                        tagComicRecyclerView.animate()
                            .translationX(-tagComicRecyclerView.width.toFloat())
                            .setDuration(300)
                            .setInterpolator(DecelerateInterpolator(1.2f))
                            .withEndAction {
                                // 动画结束后重置位置
                                tagComicRecyclerView.translationX = 0f
                                // 设置起始位置并重新显示
                                tagComicRecyclerView.translationX = tagComicRecyclerView.width.toFloat()
                                tagComicRecyclerView.alpha = 1.0f
                                // 执行滑入动画
                                tagComicRecyclerView.animate()
                                    .translationX(0f)
                                    .setDuration(300)
                                    .setInterpolator(DecelerateInterpolator(1.2f))
                                    .start()
                                // 加载内容
                                fetchComicsByTag(tagId, tagName)
                            }
                            .start()
                    } else {
                        showTagComicList()
                        fetchComicsByTag(tagId, tagName)
                    }
                }
            }
        }
    }

    private fun adaptToDifferentScreenTypes() {
        // 优化刘海屏适配，更精确地处理不同类型的刘海屏
        ScreenAdapter.setFullScreenWithCutoutSupport(this)
        
        val screenType = ScreenAdapter.getScreenType(this)
        // TRADITIONAL and UNDER_DISPLAY only log. All four cutout shapes share the notch handling.
        when (screenType) {
            ScreenAdapter.ScreenType.TRADITIONAL -> {
                // 传统屏适配逻辑
                Log.d("MainActivity", "Traditional screen detected")
            }
            ScreenAdapter.ScreenType.NOTCH, 
            ScreenAdapter.ScreenType.WATER_DROP, 
            ScreenAdapter.ScreenType.HOLE_PUNCH,
            ScreenAdapter.ScreenType.PILL -> {
                // 异形屏适配逻辑
                Log.d("MainActivity", "Notch screen detected")
                adaptToNotchScreen()
            }
            ScreenAdapter.ScreenType.UNDER_DISPLAY -> {
                // 屏下摄像头适配逻辑
                Log.d("MainActivity", "Under-display camera screen detected")
            }
            ScreenAdapter.ScreenType.FOLDABLE -> {
                // 折叠屏适配逻辑
                Log.d("MainActivity", "Foldable screen detected")
                adaptToFoldableScreen()
            }
            ScreenAdapter.ScreenType.WATERFALL -> {
                // 瀑布屏适配逻辑
                Log.d("MainActivity", "Waterfall screen detected")
                adaptToWaterfallScreen()
            }
        }
    }
    
    /**
     * 刘海屏适配
     */
    private fun adaptToNotchScreen() {
        val safeInsets = ScreenAdapter.getSafeInsets(this)
        
        // 针对模糊背景视图添加安全内边距
        val blurBackgroundView = findViewById<View>(R.id.blur_background)
        if (blurBackgroundView != null) {
            val params = blurBackgroundView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                // The top margin is replaced by the inset, not added to it. Reassigning
                // layoutParams below makes the view lay out again.
                params.topMargin = safeInsets.top
                blurBackgroundView.layoutParams = params
            }
        }
        
        // 针对底部导航栏添加安全内边距
        val bottomNavigationView = findViewById<View>(R.id.bottom_navigation)
        if (bottomNavigationView != null) {
            val params = bottomNavigationView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                // Same as the top margin: the bottom inset replaces any existing bottom margin.
                params.bottomMargin = safeInsets.bottom
                bottomNavigationView.layoutParams = params
            }
        }
    }

    /**
     * 折叠屏适配
     */
    private fun adaptToFoldableScreen() {
        // Both states only log. No layout changes are made for either.
        if (ScreenAdapter.isFolded(this)) {
            // 折叠状态适配
            Log.d("MainActivity", "Foldable device is folded")
        } else {
            // 展开状态适配
            Log.d("MainActivity", "Foldable device is unfolded")
        }
    }

    /**
     * 瀑布屏适配
     */
    private fun adaptToWaterfallScreen() {
        val safeInsets = ScreenAdapter.getSafeInsets(this)
        
        // 针对瀑布屏边缘添加安全内边距
        val scrollViewContent = findViewById<View>(R.id.scroll_view_content)
        if (scrollViewContent != null) {
            val startPadding = safeInsets.left
            val endPadding = safeInsets.right
            
            // The insets are added on top of the current padding, so each call widens it again.
            // For example, padding 16 with inset 24 becomes 40, and 64 after a second call.
            scrollViewContent.setPadding(
                startPadding + scrollViewContent.paddingLeft,
                scrollViewContent.paddingTop,
                endPadding + scrollViewContent.paddingRight,
                scrollViewContent.paddingBottom
            )
        }
    }

    /**
     * 设置按钮区域的一致性
     */
    private fun setupConsistentButtonAreas() {
        // 设置分类按钮
        val categoryButton = findViewById<View>(R.id.category_button)
        // Each view is optional. An id missing from the current layout is skipped without error.
        if (categoryButton != null) {
            ScreenAdapter.setConsistentButtonArea(categoryButton, this)
        }
        
        // 设置排行榜按钮
        val rankingButton = findViewById<View>(R.id.ranking_button)
        if (rankingButton != null) {
            ScreenAdapter.setConsistentButtonArea(rankingButton, this)
        }
        
        // 设置最新/最热按钮
        val newComicButton = findViewById<View>(R.id.new_comic_button)
        if (newComicButton != null) {
            ScreenAdapter.setConsistentButtonArea(newComicButton, this)
        }
        
        val hottestButton = findViewById<View>(R.id.hottest_button)
        if (hottestButton != null) {
            ScreenAdapter.setConsistentButtonArea(hottestButton, this)
        }
        
        // 设置搜索编辑框
        val searchEditText = findViewById<View>(R.id.search_edit_text)
        if (searchEditText != null) {
            ScreenAdapter.setConsistentButtonArea(searchEditText, this)
        }
        
        // 设置导航项
        val navItemHome = findViewById<View>(R.id.nav_item_home)
        if (navItemHome != null) {
            ScreenAdapter.setConsistentButtonArea(navItemHome, this)
        }
        
        val navItemBookshelf = findViewById<View>(R.id.nav_item_bookshelf)
        if (navItemBookshelf != null) {
            ScreenAdapter.setConsistentButtonArea(navItemBookshelf, this)
        }
        
        val navItemCircle = findViewById<View>(R.id.nav_item_circle)
        if (navItemCircle != null) {
            ScreenAdapter.setConsistentButtonArea(navItemCircle, this)
        }
        
        val navItemMy = findViewById<View>(R.id.nav_item_my)
        if (navItemMy != null) {
            ScreenAdapter.setConsistentButtonArea(navItemMy, this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理资源
        bannerTimer?.cancel()
        // Cleared so a later null check sees no timer.
        bannerTimer = null
    }

    private fun refreshComicLists() {
        // 刷新漫画列表
        fetchComicListByCategory()
        // Category list first, then the hot list. The two fetches are independent calls.
        fetchHotComics()
    }

    companion object

    private fun showRefreshTip() {
    }
}
