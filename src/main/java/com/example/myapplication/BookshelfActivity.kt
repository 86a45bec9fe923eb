/*
 * Shows the logged-in user's favorite comics as a three-column grid, with a bottom tab bar that
 * leads to the other screens. onCreate applies the stored night mode, finds the views, marks the
 * bookshelf tab selected and then loads the favorites. Loading checks the login state, sends a
 * request through ComicApiService whose callbacks are moved back to the UI thread, and ends in one
 * of the show*State methods, each of which leaves exactly one of the progress bar, grid, error
 * text or empty view visible. Tapping a cover opens ComicDetailActivity with the comic's id, name
 * and cover. The remove action asks for confirmation, sends a removal request and, on success,
 * reloads the whole list.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.BookshelfAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.ScreenAdapter
import com.example.myapplication.util.SharedPreferencesManager

class BookshelfActivity : AppCompatActivity() {

    /**
     * Every request goes through this one instance. Its success and failure callbacks are wrapped
     * in runOnUiThread below, so views are touched only on the main thread.
     */
    private lateinit var comicApiService: ComicApiService
    /**
     * Supplies the login flag, user id and token, which are read again before each request rather
     * than cached here.
     */
    private lateinit var sharedPreferencesManager: SharedPreferencesManager

    // UI视图
    private lateinit var titleTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var bookshelfRecyclerView: RecyclerView
    /**
     * Serves both the empty-shelf state and the not-logged-in state, so on screen the two look the
     * same.
     */
    private lateinit var emptyStateView: View

    // 导航按钮
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout

    // 导航图标
    private lateinit var navIconHome: ImageView
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navIconCircle: ImageView
    private lateinit var navIconMy: ImageView

    // 导航文本
    private lateinit var navTextHome: TextView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView

    /**
     * Replaced by a new instance whenever a non-empty result arrives. The instance built in
     * initComponents only gives the grid an empty adapter until then.
     */
    private lateinit var bookshelfAdapter: BookshelfAdapter

    /**
     * Order matters: the lateinit views and sharedPreferencesManager must be assigned before
     * setupClickListeners, setNavItemSelected and loadBookshelfContent read them, or those calls
     * throw UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 设置主题模式
        val preferencesManager = SharedPreferencesManager.getInstance(this)
        // The stored value is passed straight to localNightMode, so it has to be one of
        // AppCompatDelegate's MODE_NIGHT_* constants.
        delegate.localNightMode = preferencesManager.getThemeMode()
        
        // 启用全面屏适配
        ScreenAdapter.setFullScreenWithCutoutSupport(this)
        
        setContentView(R.layout.activity_bookshelf)
        
        // 适配不同屏幕类型
        // Posted, so it runs once the window is attached: the bottom bar exists only after
        // setContentView, and the window insets only after attachment.
        window.decorView.post { adaptToDifferentScreenTypes() }

        // 初始化服务
        comicApiService = ComicApiService()
        // The theme code above used a local variable from getInstance. This call keeps the
        // instance in the field that the rest of the activity uses.
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)

        // 初始化UI组件并设置点击监听器
        initComponents()
        setupClickListeners()

        // 设置当前选中的导航项为书架
        setNavItemSelected(navItemBookshelf)

        // 加载书架内容
        loadBookshelfContent()
    }

    /**
     * The list is not reloaded here. It refreshes only through loadBookshelfContent, which is
     * called from onCreate and after a successful removal.
     */
    override fun onRestart() {
        super.onRestart()
        // Another tab was marked selected when its screen was started; back here, the bookshelf is.
        setNavItemSelected(navItemBookshelf)
    }

    /**
     * Every lookup expects activity_bookshelf to contain these ids. The grid's adapter and item
     * spacing are also set up here, before any data has arrived.
     */
    private fun initComponents() {
        // 初始化UI视图
        titleTextView = findViewById(R.id.bookshelf_title)
        progressBar = findViewById(R.id.bookshelf_progress)
        errorTextView = findViewById(R.id.bookshelf_error)
        bookshelfRecyclerView = findViewById(R.id.bookshelf_recycler_view)
        emptyStateView = findViewById(R.id.bookshelf_empty_state)

        // 初始化导航组件
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)

        // 初始化导航图标
        navIconHome = findViewById(R.id.nav_icon_home)
        navIconBookshelf = findViewById(R.id.nav_icon_bookshelf)
        navIconCircle = findViewById(R.id.nav_icon_circle)
        navIconMy = findViewById(R.id.nav_icon_my)

        // 初始化导航文本
        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)

        // 设置RecyclerView
        val layoutManager = GridLayoutManager(this, 3)
        bookshelfRecyclerView.layoutManager = layoutManager
        // 网格项之间的间距
        val itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Recomputed for every item. On a display with density 2.0 this is 8 * 2.0 = 16 px
                // per side, so neighboring items end up 32 px apart and edge items sit 16 px
                // inside the grid's border.
                val spacing = (8 * resources.displayMetrics.density).toInt()
                outRect.set(spacing, spacing, spacing, spacing)
            }
        }
        bookshelfRecyclerView.addItemDecoration(itemDecoration)
        
        // 初始化适配器
        bookshelfAdapter = BookshelfAdapter(
            comics = emptyList(),
            onItemClick = { comic ->
                val intent = Intent(this, ComicDetailActivity::class.java)
                intent.putExtra("comic_id", comic.id)
                intent.putExtra("comic_name", comic.name)
                intent.putExtra("comic_cover", comic.coverImage)
                startActivity(intent)
            },
            onRemoveClick = { comic ->
                // 显示确认对话框
                showRemoveConfirmationDialog(comic)
            }
        )
        // This empty adapter and the one built in getBookshelfContent carry the same click and
        // remove callbacks. Keep the two in step if the extras sent to ComicDetailActivity change.
        bookshelfRecyclerView.adapter = bookshelfAdapter
    }

    /**
     * Each tab plays the same press animation: 100 ms scaling down to 95%, then 100 ms back
     * through withEndAction. The tab is marked selected at once, without waiting for the
     * animation. Other tabs start their activity with FLAG_ACTIVITY_NO_ANIMATION. The bookshelf
     * tab only reselects itself, since it is the current screen.
     */
    private fun setupClickListeners() {
        // 设置底部导航栏点击事件（添加缩放效果）
        navItemHome.setOnClickListener {
            // 添加缩放动画效果
            navItemHome.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemHome.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
                
            // Home is marked while this screen is still visible. onRestart moves the marking back
            // to the bookshelf when the user returns here.
            setNavItemSelected(navItemHome)
            val intent = Intent(this, MainActivity::class.java)
            // 禁用跳转动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        navItemBookshelf.setOnClickListener {
            // 添加缩放动画效果
            navItemBookshelf.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemBookshelf.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
                
            setNavItemSelected(navItemBookshelf)
        }

        navItemCircle.setOnClickListener {
            // 添加缩放动画效果
            navItemCircle.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemCircle.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
                
            setNavItemSelected(navItemCircle)
            // 跳转到圈子页面
            val intent = Intent(this, CircleActivity::class.java)
            // 禁用跳转动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        navItemMy.setOnClickListener {
            // 添加缩放动画效果
            navItemMy.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    navItemMy.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
                
            // Login state is read at tap time, so logging in or out elsewhere changes the target
            // without this screen being recreated.
            setNavItemSelected(navItemMy)
            // 根据登录状态决定跳转到哪个页面
            val intent = if (sharedPreferencesManager.isLoggedIn()) {
                // 已登录，跳转到用户资料页面
                Intent(this, UserProfileActivity::class.java)
            } else {
                // 未登录，跳转到我的页面
                Intent(this, MyActivity::class.java)
            }
            // 禁用跳转动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
    }

    /**
     * First clears all twelve flags, then sets the three belonging to the chosen tab, so only one
     * tab's item, icon and text are ever selected. The when compares views by equality, so a
     * layout outside these four gets only its own flag set.
     */
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        // 重置所有导航项状态
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false

        // 重置所有图标状态
        navIconHome.isSelected = false
        navIconBookshelf.isSelected = false
        navIconCircle.isSelected = false
        navIconMy.isSelected = false

        // 重置所有文本状态
        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false

        // 设置选中项状态
        selectedItem.isSelected = true
        when (selectedItem) {
            navItemHome -> {
                navIconHome.isSelected = true
                navTextHome.isSelected = true
            }
            navItemBookshelf -> {
                navIconBookshelf.isSelected = true
                navTextBookshelf.isSelected = true
            }
            navItemCircle -> {
                navIconCircle.isSelected = true
                navTextCircle.isSelected = true
            }
            navItemMy -> {
                navIconMy.isSelected = true
                navTextMy.isSelected = true
            }
        }
    }

    /**
     * The spinner is always shown first. getBookshelfContent repeats the login check and also
     * requires a non-empty user id and token.
     */
    private fun loadBookshelfContent() {
        showLoadingState()
        if (sharedPreferencesManager.isLoggedIn()) {
            getBookshelfContent()
        } else {
            // 用户未登录，显示未登录状态
            showNotLoggedInState()
        }
    }

    private fun getBookshelfContent() {
        // 获取用户ID和令牌
        val userId = sharedPreferencesManager.getUserId()
        val token = sharedPreferencesManager.getToken()

        // If the login flag is set but the id or token is null or empty, no request is sent and
        // the not-logged-in view is shown instead.
        if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            // 获取用户收藏的漫画列表（书架内容）
            comicApiService.getUserFavorites(
                userId,
                token,
                0,
                { comics ->
                    runOnUiThread {
                        // An empty result shows the empty view without replacing the adapter. An
                        // older adapter, for example one still holding a comic that was just
                        // removed, stays attached but hidden.
                        if (comics.isNotEmpty()) {
                            // A new adapter is built on each load instead of updating the existing
                            // one. Its callbacks repeat those from initComponents.
                            bookshelfAdapter = BookshelfAdapter(
                                comics = comics,
                                onItemClick = { comic ->
                                    val intent = Intent(this, ComicDetailActivity::class.java)
                                    intent.putExtra("comic_id", comic.id)
                                    intent.putExtra("comic_name", comic.name)
                                    intent.putExtra("comic_cover", comic.coverImage)
                                    startActivity(intent)
                                },
                                onRemoveClick = { comic ->
                                    // 显示确认对话框
                                    showRemoveConfirmationDialog(comic)
                                }
                            )
                            bookshelfRecyclerView.adapter = bookshelfAdapter
                            showContentState()
                        } else {
                            // 书架为空，显示空状态
                            showEmptyState()
                        }
                    }
                }
            ) { exception ->
                runOnUiThread {
                    // The exception message is shown as-is. A null message appears as the text
                    // "null", because of how Kotlin string templates handle null.
                    showErrorState("加载书架内容失败: ${exception.message}")
                    Log.e("BookshelfActivity", "加载书架内容失败", exception)
                }
            }
            // Logged right after the request is sent and before any callback runs, so it marks the
            // start of the load, not its result.
            Log.d("BookshelfActivity", "加载书架内容")
        } else {
            // 用户未登录，显示未登录状态
            showNotLoggedInState()
        }
    }

    /**
     * Each show*State method sets all four views, so these methods can be called in any order
     * without leaving an earlier state visible.
     */
    private fun showLoadingState() {
        // 显示加载状态，隐藏其他状态
        progressBar.visibility = View.VISIBLE
        bookshelfRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.GONE
    }

    private fun showContentState() {
        // 显示内容状态，隐藏其他状态
        progressBar.visibility = View.GONE
        bookshelfRecyclerView.visibility = View.VISIBLE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.GONE
    }

    /**
     * Visibility and text change in the same main-thread call, so the error view is never drawn
     * with an old message.
     */
    private fun showErrorState(errorMessage: String) {
        // 显示错误状态，隐藏其他状态
        progressBar.visibility = View.GONE
        bookshelfRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.VISIBLE
        emptyStateView.visibility = View.GONE
        errorTextView.text = errorMessage
    }

    private fun showEmptyState() {
        // 显示空状态，隐藏其他状态
        progressBar.visibility = View.GONE
        bookshelfRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.VISIBLE
    }

    /**
     * The visibility matches showEmptyState exactly. Only the log line differs, so the two states
     * cannot be told apart on screen.
     */
    private fun showNotLoggedInState() {
        // 显示未登录状态，隐藏其他状态
        progressBar.visibility = View.GONE
        bookshelfRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.VISIBLE
        Log.d("BookshelfActivity", "用户未登录")
    }

    /**
     * Uses android.app.AlertDialog, not the AppCompat version. The negative button has a null
     * listener, so it only dismisses the dialog, and nothing is removed unless the positive button
     * is pressed.
     */
    private fun showRemoveConfirmationDialog(comic: Comic) {
        AlertDialog.Builder(this)
            .setTitle("移除收藏")
            .setMessage("确定要将《${comic.name}》从书架中移除吗？")
            .setPositiveButton("确定") { _, _ ->
                // 用户确认移除，执行移除操作
                removeComicFromFavorites(comic)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The id and token are read again at confirm time. On success this calls loadBookshelfContent,
     * which shows the spinner and refetches the whole list instead of dropping one item from the
     * adapter. On failure the current grid stays as it is and only a toast appears.
     */
    private fun removeComicFromFavorites(comic: Comic) {
        // 获取用户ID和令牌
        val userId = sharedPreferencesManager.getUserId()
        val token = sharedPreferencesManager.getToken()

        if (!userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            // 发送移除收藏请求到服务器
            comicApiService.removeFavorite(
                userId,
                token,
                comic.id,
                {
                    runOnUiThread {
                        Toast.makeText(this, "移除成功", Toast.LENGTH_SHORT).show()
                        Log.d("BookshelfActivity", "移除漫画收藏成功")
                        // 重新加载书架内容
                        loadBookshelfContent()
                    }
                }
            ) { exception ->
                runOnUiThread {
                    Toast.makeText(this, "移除失败: ${exception.message}", Toast.LENGTH_SHORT).show()
                    Log.e("BookshelfActivity", "移除漫画收藏失败", exception)
                }
            }
        } else {
            // 用户未登录，显示提示
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the four camera-cutout types (notch, water drop, hole punch, pill) change the layout.
     * The waterfall, foldable, under-display and traditional branches only log.
     */
    private fun adaptToDifferentScreenTypes() {
        val screenType = ScreenAdapter.getScreenType(this)
        
        when (screenType) {
            ScreenAdapter.ScreenType.NOTCH,
            ScreenAdapter.ScreenType.WATER_DROP,
            ScreenAdapter.ScreenType.HOLE_PUNCH,
            ScreenAdapter.ScreenType.PILL -> {
                // 适配刘海屏
                Log.d("BookshelfActivity", "Notch screen detected")
                adaptToNotchScreen()
            }
            ScreenAdapter.ScreenType.WATERFALL -> {
                // 适配瀑布屏
                Log.d("BookshelfActivity", "Waterfall screen detected")
            }
            ScreenAdapter.ScreenType.FOLDABLE -> {
                // 适配折叠屏
                Log.d("BookshelfActivity", "Foldable screen detected")
            }
            ScreenAdapter.ScreenType.UNDER_DISPLAY -> {
                // 适配屏下摄像头
                Log.d("BookshelfActivity", "Under-display camera screen detected")
            }
            ScreenAdapter.ScreenType.TRADITIONAL -> {
                // 适配传统屏幕
                Log.d("BookshelfActivity", "Traditional screen detected")
            }
        }
    }
    
    /**
     * Sets the bottom navigation's bottom margin to the safe inset's bottom value, replacing any
     * margin from the XML rather than adding to it. For example, an inset of 48 px lifts the bar
     * by 48 px, while 0 leaves it flush with the bottom. Assigning layoutParams again triggers a
     * new layout pass. If the view is absent, or its params are not margin params, nothing
     * changes.
     */
    private fun adaptToNotchScreen() {
        // 获取安全区域
        val safeInsets = ScreenAdapter.getSafeInsets(this)
        
        // 调整底部导航栏位置以避免被刘海区域遮挡
        val bottomNavLayout = findViewById<View>(R.id.bottom_navigation)
        if (bottomNavLayout != null) {
            val layoutParams = bottomNavLayout.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.let {
                it.bottomMargin = safeInsets.bottom
                bottomNavLayout.layoutParams = it
            }
        }
    }
}
