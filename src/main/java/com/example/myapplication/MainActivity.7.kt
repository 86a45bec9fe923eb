package com.example.myapplication

import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.model.ComicTag

class MainActivity : AppCompatActivity() {
    private lateinit var scrollViewContent: ScrollView
    private lateinit var latestRecyclerView: RecyclerView
    private lateinit var hotRecyclerView: RecyclerView
    private lateinit var tagComicRecyclerView: RecyclerView
    private lateinit var tagsContainer: LinearLayout
    /**
     * Entries are offset by one from tagsContainer children, because child 0 is the fixed featured
     * tag.
     */
    private val tagList = mutableListOf<ComicTag>()

    // 滑动检测相关变量
    private var startX = 0f
    private var endX = 0f

    /**
     * 显示标签漫画列表
     */
    private fun showTagComicList() {
        // View properties and animators may only be touched on the main thread, so the whole
        // switch is posted there even if this is called from a background callback.
        runOnUiThread {
            // Cancel any ongoing animations before adjusting tag comic views
            scrollViewContent.animate().cancel()
            tagComicRecyclerView.animate().cancel()
            latestRecyclerView.animate().cancel()
            hotRecyclerView.animate().cancel()

            if (scrollViewContent.visibility == View.VISIBLE ||
                latestRecyclerView.visibility == View.VISIBLE ||
                hotRecyclerView.visibility == View.VISIBLE) {

                // 执行卡片切换动画
                tagComicRecyclerView.visibility = View.VISIBLE
                // 确保tagComicRecyclerView位于前面
                tagComicRecyclerView.translationX = tagComicRecyclerView.width.toFloat() // 从右侧滑入
                tagComicRecyclerView.alpha = 1.0f
                tagComicRecyclerView.bringToFront()

                // 滑出动画 - 当前显示的内容滑出
                scrollViewContent.animate()
                    .translationX(-scrollViewContent.width.toFloat())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .withEndAction {
                        // 动画结束后隐藏内容
                        scrollViewContent.visibility = View.GONE
                        // Only the scrollViewContent animation has an end action, so the other two
                        // lists are hidden here too; this relies on all three using the same 300
                        // ms duration.
                        latestRecyclerView.visibility = View.GONE
                        hotRecyclerView.visibility = View.GONE

                        // 重置位置为初始状态，避免影响下次显示
                        scrollViewContent.translationX = 0f
                        latestRecyclerView.translationX = 0f
                        hotRecyclerView.translationX = 0f
                        // 确保tagComicRecyclerView位于最前面
                        tagComicRecyclerView.bringToFront()
                    }
                    .start()

                latestRecyclerView.animate()
                    .translationX(-latestRecyclerView.width.toFloat())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()

                hotRecyclerView.animate()
                    .translationX(-hotRecyclerView.width.toFloat())
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()

                // tagComicRecyclerView从右侧滑入
                tagComicRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()
            } else if (tagComicRecyclerView.visibility == View.VISIBLE) {
                // 如果已经显示，添加简单的进入/退出动画
                val direction = if (endX - startX < 0) 1 else -1
                val screenWidth = tagComicRecyclerView.width

                tagComicRecyclerView.translationX = screenWidth * direction.toFloat()
                tagComicRecyclerView.alpha = 1.0f
                tagComicRecyclerView.animate()
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(1.2f))
                    .start()
            } else {
                // 如果所有内容都隐藏，直接显示
                scrollViewContent.visibility = View.GONE
                latestRecyclerView.visibility = View.GONE
                hotRecyclerView.visibility = View.GONE
                tagComicRecyclerView.visibility = View.VISIBLE
                tagComicRecyclerView.alpha = 1.0f
                tagComicRecyclerView.bringToFront() // 确保在最前面
            }
        }
    }

    /**
     * Each tag child is expected to hold a TextView at index 0 and an indicator at index 1;
     * children with fewer views are skipped.
     */
    private fun resetAllTags() {
        for (i in 0 until tagsContainer.childCount) {
            val child = tagsContainer.getChildAt(i)
            if (child is LinearLayout) {
                val tagContainer = child
                if (tagContainer.childCount >= 2) {
                    val textView = tagContainer.getChildAt(0)
                    val indicatorLayout = tagContainer.getChildAt(1)

                    if (textView is TextView) {
                        textView.visibility = View.VISIBLE
                        textView.setTextColor(resources.getColor(android.R.color.black))
                        textView.alpha = 1.0f // 恢复透明度确保重置
                    }
                    indicatorLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun setTagSelected(tagContainer: LinearLayout) {
        if (tagContainer.childCount >= 2) {
            val textView = tagContainer.getChildAt(0)
            val indicatorLayout = tagContainer.getChildAt(1)

            // The indicator is shown only when child 0 is a TextView.
            if (textView is TextView) {
                textView.visibility = View.VISIBLE
                textView.setTextColor(resources.getColor(R.color.purple_500))
                textView.alpha = 1.0f // 恢复透明度确保选中状态
                textView.bringToFront()
                indicatorLayout.visibility = View.VISIBLE
                indicatorLayout.setBackgroundColor(resources.getColor(R.color.purple_500))
            }
        }
    }

    private fun selectTagAtIndex(index: Int) {
        Log.d("MainActivity", "selectTagAtIndex - index: $index")
        Log.d("MainActivity", "tagsContainer.childCount: ${tagsContainer.childCount}")

        // 确保索引有效
        if (index < 0 || index >= tagsContainer.childCount) {
            return
        }

        val tagContainer = tagsContainer.getChildAt(index)
        Log.d("MainActivity", "tagContainer: $tagContainer, class: ${tagContainer.javaClass.name}")

        if (tagContainer is LinearLayout) {
            val container = tagContainer as LinearLayout
            Log.d("MainActivity", "tagContainer.childCount: ${container.childCount}")

            // 获取标签名称和ID
            val tagName: String
            val tagId: String

            // Index 0 is the featured tag with an empty id; any other index needs tagList to hold
            // at least index entries.
            if (index == 0) {
                tagName = "精选"
                tagId = ""
            } else {
                // 标签索引对应于列表中的位置，减1因为精选在第一位
                tagName = tagList[index-1].name
                tagId = tagList[index-1].id
            }
            Log.d("MainActivity", "tagName: $tagName, tagId: $tagId")

            // 执行点击操作
            handleTagClick(tagContainer, tagName, tagId)

            // Posting defers the scroll until after layout, so the visible rect reflects the tag's
            // final position.
            container.post(Runnable {
                // 获取容器在屏幕中的位置
                val tagRect = Rect()
                container.getGlobalVisibleRect(tagRect)

                // 通知父视图滚动到该区域
                container.requestRectangleOnScreen(tagRect)

                // 在UI线程上更新指示器
                runOnUiThread(Runnable {
                    // 强制更新指示器
                    updateTagsIndicator(container)

                    // 强制窗口重新绘制
                    window.decorView.requestLayout()
                    window.decorView.invalidate()
                })
            })
        }
    }
}
