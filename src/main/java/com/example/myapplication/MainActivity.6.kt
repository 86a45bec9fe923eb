package com.example.myapplication

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {
    private lateinit var latestRecyclerView: RecyclerView
    private lateinit var hotRecyclerView: RecyclerView
    private lateinit var tagsContainer: LinearLayout
    private lateinit var tagComicRecyclerView: RecyclerView
    private lateinit var scrollViewContent: ScrollView
    private var currentTagId: String = ""
    private var currentRequestTagId: String = ""  // 用于追踪当前请求的tagId
    private var currentTagIndex = 0
    
    
    
    // 创建标签按钮
    private fun createTagButton(tagName: String, tagId: String, isSelected: Boolean): LinearLayout {
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.tag_margin)

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            
            // 标签文字
            val textView = TextView(this@MainActivity).apply {
                text = tagName
                textSize = 16f
                minHeight = resources.getDimensionPixelSize(R.dimen.tag_text_min_height)
                visibility = android.view.View.VISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                }
            }
            
            // 下划线
            val underline = android.view.View(this@MainActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,  // 宽度随内容变化
                    3  // 下划线高度
                ).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                }
            }
            
            // 设置初始状态
            if (isSelected) {
                textView.setTextColor(resources.getColor(android.R.color.white))
                textView.visibility = android.view.View.VISIBLE // 显示文字
                underline.visibility = android.view.View.VISIBLE // 显示下划线
                underline.setBackgroundColor(resources.getColor(android.R.color.white))
            } else {
                textView.setTextColor(resources.getColor(android.R.color.white))
                textView.visibility = android.view.View.VISIBLE // 显示文字
                underline.visibility = android.view.View.GONE // 隐藏下划线
            }
            
            // 设置下划线与文字的间距
            textView.setPadding(0, 0, 0, 4)
            
            // Keep this order. handleTagClick reads child 0 as the text and child 1 as the
            // underline.
            addView(textView)
            addView(underline)
            
            // Passes the container itself, which is the shape handleTagClick expects for a
            // LinearLayout tag.
            setOnClickListener { handleTagClick(this, tagName, tagId) }
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Each side gets tag_margin plus 8 px. For example, a tag_margin of 12 px gives a
                // 20 px margin on each side.
                setMargins(horizontalMargin + 8, 0, horizontalMargin + 8, 0)
            }
        }
    }

    // 处理标签点击
    private fun handleTagClick(tagView: View, tagName: String, tagId: String) {
        Log.d("MainActivity", "handleTagClick - tagName: $tagName, tagId: $tagId")
        
        // Clears every tag first, so only the clicked tag ends up highlighted.
        resetAllTags()
        
        if (tagView is LinearLayout) {
            // Relies on the child order from createTagButton: text at index 0, underline at index
            // 1.
            if (tagView.childCount >= 2) {
                val textView = tagView.getChildAt(0) as? TextView
                val underline = tagView.getChildAt(1)
                
                textView?.apply {
                    setTextColor(resources.getColor(R.color.purple_500))
                    // 确保文字可见性
                    visibility = android.view.View.VISIBLE
                    alpha = 1f
                }
                
                underline.visibility = android.view.View.VISIBLE
                underline.setBackgroundColor(resources.getColor(R.color.purple_500))
            }
            
            // indexOfChild returns -1 if tagView is not a direct child of tagsContainer.
            currentTagIndex = tagsContainer.indexOfChild(tagView)
        } else if (tagView is Button) {
            (tagView as Button).setTextColor(resources.getColor(R.color.purple_500))
        }

        // An empty tagId means the "recommended" tab, which returns to the home content.
        if (tagId.isEmpty()) {
            // 点击"推荐"时，显示首页并重新加载首页数据
            showHomeContent()
            fetchRecentComics()
            fetchHotComics()
        } else if (currentTagId.isNotEmpty() && currentTagId != tagId) {
            // 如果是不同的标签，添加水平滑动效果
            val animator = tagComicRecyclerView.animate()
                .translationX(-tagComicRecyclerView.width.toFloat())
                .setDuration(300)
                .setInterpolator(android.view.animation.DecelerateInterpolator(1.2f))
                .withEndAction {
                    // Moves the list back to its resting position before new data is requested.
                    // The new list appears in place, with no slide in.
                    tagComicRecyclerView.translationX = 0f
                    // 获取新的标签漫画数据
                    fetchComicsByTag(tagId, tagName)
                }
            animator.start()
        } else {
            // 首次点击或再次点击同一标签，显示列表并获取数据
            showTagComicList()
            fetchComicsByTag(tagId, tagName)
        }
        
        // 在点击事件后更新下划线位置
        if (tagView is LinearLayout) {
            // Posted so the indicator is updated after the click's view changes have been laid
            // out.
            tagView.post { updateTagsIndicator(tagView) }
        }
    }

    private fun showHomeContent() {
        // Runs at once on the UI thread, or is posted there when called from another thread.
        runOnUiThread {
            // 重置请求ID
            currentRequestTagId = ""
            
            // 取消所有正在进行的动画
            scrollViewContent.animate().cancel()
            // Cancelling drops any pending withEndAction from handleTagClick's slide, because
            // ViewPropertyAnimator runs end actions only on normal completion. A tag fetch that
            // was waiting on that slide is therefore not started.
            tagComicRecyclerView.animate().cancel()
            latestRecyclerView.animate().cancel()
            hotRecyclerView.animate().cancel()
            
            // Animates only when leaving a visible tag list. Otherwise the home views are shown
            // instantly.
            if (tagComicRecyclerView.visibility == View.VISIBLE) {
                // 从标签列表返回首页的动画
                scrollViewContent.visibility = View.VISIBLE
                latestRecyclerView.visibility = View.VISIBLE
                hotRecyclerView.visibility = View.VISIBLE
                
                // 设置初始位置（从左侧看不见的位置进入）
                scrollViewContent.translationX = -scrollViewContent.width.toFloat()
                latestRecyclerView.translationX = -latestRecyclerView.width.toFloat()
                hotRecyclerView.translationX = -hotRecyclerView.width.toFloat()
                
                // 确保所有视图都完全可见
                scrollViewContent.alpha = 1f
                latestRecyclerView.alpha = 1f
                hotRecyclerView.alpha = 1f
                
                // 将要消失的标签列表移到上层
                tagComicRecyclerView.bringToFront()
                
                // 标签列表向右滑出的目标位置
                val initialTranslation = tagComicRecyclerView.width.toFloat()
                
                // 使用同一个时间和插值器为所有动画
                val duration = 300L
                // All four animations share this duration and interpolator, so the views move in
                // step.
                val interpolator = android.view.animation.DecelerateInterpolator(1.2f)
                
                // 使用统一的动画设置
                tagComicRecyclerView.animate()
                    .translationX(initialTranslation)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .withEndAction {
                        tagComicRecyclerView.visibility = View.GONE
                        tagComicRecyclerView.translationX = 0f
                        
                        // 恢复原来的Z轴顺序
                        scrollViewContent.bringToFront()
                        latestRecyclerView.bringToFront()
                        hotRecyclerView.bringToFront()
                    }
                    .start()
                
                scrollViewContent.animate()
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start()
                
                latestRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start()
                
                hotRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start()
            } else {
                // 直接显示首页内容（无动画）
                tagComicRecyclerView.visibility = View.GONE
                scrollViewContent.visibility = View.VISIBLE
                latestRecyclerView.visibility = View.VISIBLE
                hotRecyclerView.visibility = View.VISIBLE
                
                // 确保所有视图都完全可见
                scrollViewContent.alpha = 1f
                latestRecyclerView.alpha = 1f
                hotRecyclerView.alpha = 1f
                
                // 显示首页内容时把首页视图移到上层
                scrollViewContent.bringToFront()
                latestRecyclerView.bringToFront()
                hotRecyclerView.bringToFront()
            }
        }
    }
}
