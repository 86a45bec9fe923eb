package com.example.myapplication

import android.content.Intent
import android.graphics.Outline
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager

class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var comicApiService: ComicApiService
    private lateinit var drawerTvUsername: TextView
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var navIconHome: ImageView
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navIconCircle: ImageView
    private lateinit var navIconMy: ImageView
    private lateinit var navTextHome: TextView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView

    private lateinit var categoryButton: Button
    private lateinit var rankingButton: Button
    private lateinit var newComicButton: Button
    private lateinit var hottestButton: Button

    // 更新侧滑栏用户信息
    private fun updateDrawerUserInfo() {
        val manager = SharedPreferencesManager.getInstance(this)
        val tvUsername = drawerTvUsername
        if (manager.isLoggedIn()) {
            val nichen = manager.getNichen()
            val displayName = when {
                // A non-null nickname wins over the username, even if it is blank.
                nichen != null -> nichen
                else -> manager.getUsername() ?: "用户名称"
            }
            tvUsername.text = displayName
        } else {
            tvUsername.text = "用户名称"
        }
    }

    // 设置底部导航栏
    private fun setupBottomNavigation() {
        // 首页
        navItemHome.setOnClickListener {
            // Home only animates and reselects, with no navigation, because this activity is
            // already the home screen.
            navItemHome.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemHome.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }.start()
            setNavItemSelected(navItemHome)
        }
        // 书架
        navItemBookshelf.setOnClickListener {
            navItemBookshelf.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                // The target opens only after both 100 ms scale steps finish, about 200 ms after
                // the tap. finish() then removes this screen from the back stack, and
                // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition.
                navItemBookshelf.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction {
                    val intent = Intent(this, BookshelfActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }.start()
            }.start()
            // The highlight switches at once on tap, before the animation that leads to navigation
            // has ended.
            setNavItemSelected(navItemBookshelf)
        }
        // 圈子
        navItemCircle.setOnClickListener {
            navItemCircle.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemCircle.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction {
                    val intent = Intent(this, CircleActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }.start()
            }.start()
            setNavItemSelected(navItemCircle)
        }
        // 我的
        navItemMy.setOnClickListener {
            navItemMy.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                navItemMy.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction {
                    // Login state is read when the animation ends, not at the tap. A logged-in
                    // user gets UserProfileActivity, anyone else MyActivity.
                    val sharedPrefsManager = SharedPreferencesManager.getInstance(this@MainActivity)
                    val intent = if (sharedPrefsManager.isLoggedIn()) {
                        Intent(this, UserProfileActivity::class.java)
                    } else {
                        Intent(this, MyActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    finish()
                }.start()
            }.start()
            setNavItemSelected(navItemMy)
        }

        // This opens on top without finish(), unlike the bottom items, so Back returns here.
        categoryButton.setOnClickListener { startActivity(Intent(this, CategoryActivity::class.java)) }

        rankingButton.setOnClickListener { startActivity(Intent(this, RankingActivity::class.java)) }

        newComicButton.setOnClickListener {
            startActivity(Intent(this, ComicListActivity::class.java).apply {
                putExtra("list_type", "recent")
            })
        }

        hottestButton.setOnClickListener {
            startActivity(Intent(this, ComicListActivity::class.java).apply {
                putExtra("list_type", "hottest")
            })
        }
    }

    // 设置视图圆角
    private fun setViewRoundedCorners(view: View, cornerRadius: Float) {
        // 自定义圆角Outline Provider
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The current width and height are read on each outline request, so the rounding
                // follows size changes.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        // Without clipping, the outline would only shape the shadow, not the drawn content.
        view.clipToOutline = true
    }

    // 设置导航项选中状态
    private fun setNavItemSelected(selected: LinearLayout) {
        // 先全部取消选中
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        navIconHome.isSelected = false
        navIconBookshelf.isSelected = false
        navIconCircle.isSelected = false
        navIconMy.isSelected = false
        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false
        // 选中当前
        selected.isSelected = true
        when (selected) {
            navItemHome -> { navIconHome.isSelected = true; navTextHome.isSelected = true }
            navItemBookshelf -> { navIconBookshelf.isSelected = true; navTextBookshelf.isSelected = true }
            navItemCircle -> { navIconCircle.isSelected = true; navTextCircle.isSelected = true }
            navItemMy -> { navIconMy.isSelected = true; navTextMy.isSelected = true }
        }
    }

    // 获取最新的6部漫画
    private fun fetchRecentComics() {
        // This requests page 1 with 20 items, but only the first 6 are shown. Both callbacks post
        // to the UI thread because they touch views.
        comicApiService.getRecentComics(1, 20, { response ->
            runOnUiThread {
                try {
                    Log.d("MainActivity", "API返回数据大小: ${response.size}")
                    // Only the first ComicResponse is used. An empty response gives an empty list.
                    val comicResponse = response.firstOrNull()
                    Log.d("MainActivity", "第一个ComicResponse: $comicResponse")
                    val comicList = comicResponse?.comicList ?: emptyList()
                    Log.d("MainActivity", "漫画列表大小: ${comicList.size}")
                    val latestComics = comicList.take(6)
                    // With no comics, the previous list stays and no refresh tip appears.
                    if (latestComics.isNotEmpty()) {
                        showLatestComicList(latestComics)
                        showRefreshTip()
                    }
                } catch (e: Exception) {
                    // Parse and display errors are logged and dropped, so the screen keeps its old
                    // content.
                    Log.e("MainActivity", "数据解析错误: ${e.message}", e)
                }
            }
        }, { error ->
            runOnUiThread {
                Log.e("MainActivity", "网络请求失败: ${error.message}", error)
            }
        })
    }

}
