/*
 * Shows a paged feed of site-wide comments as circle posts, with a bottom tab bar and a publish
 * button. onCreate finds the views through initUI and then requests page 1. The scroll listener
 * asks loadNextPage for more pages, and each reply goes through handlePostsResponse, which turns
 * comments into CirclePost items, merges them into postsList and the adapter, and picks the list,
 * empty or error view. For each post, a title request and an optional comic-detail request later
 * patch the matching postsList entry by id. The isLoading, currentPage and isLastPage fields are
 * only changed on the UI thread and keep page requests running one at a time.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.CirclePostAdapter
import com.example.myapplication.model.CirclePost
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.ScreenAdapter
import com.example.myapplication.util.SharedPreferencesManager

/**
 * 圈子页面 - 展示用户动态
 */
class CircleActivity : AppCompatActivity() {
    
    // UI组件
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var btnPublish: ImageButton
    
    // 动态列表相关
    private lateinit var postsRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var emptyPostsText: TextView
    private lateinit var postsAdapter: CirclePostAdapter
    
    // 数据
    private var postsList: MutableList<CirclePost> = mutableListOf()
    /**
     * True from the moment loadPosts starts a request until its success or error handler runs.
     * Both loadPosts and the scroll listener check it, so a second page request never starts while
     * one is in flight.
     */
    private var isLoading: Boolean = false
    /**
     * Last page that loaded successfully. It changes only in handlePostsResponse, so after a
     * failed request the next scroll asks for the same page again.
     */
    private var currentPage: Int = 1
    /**
     * Set from the latest response and never reset to false on its own. Only a reply whose size is
     * zero sets it, and that stops the scroll listener from asking for more.
     */
    private var isLastPage: Boolean = false
    /**
     * Sent as the size of every page request.
     */
    private val pageSize: Int = 20
    
    // API服务
    private lateinit var comicApiService: ComicApiService
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 设置主题模式
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        // Applied before setContentView so the inflated layout picks up the stored night mode.
        delegate.localNightMode = sharedPreferencesManager.getThemeMode()
        
        // 设置全面屏适配 - 启用沉浸式体验并处理刘海屏
        ScreenAdapter.setFullScreenWithCutoutSupport(this)
        
        // Must run before initUI and loadPosts, because both need views that only exist once this
        // layout is inflated.
        setContentView(R.layout.activity_circle)
        
        // 根据不同屏幕类型进行适配
        // Posted, so it runs once the window is attached: the bottom bar exists only after
        // setContentView, and the window insets only after attachment.
        window.decorView.post { adaptToDifferentScreenTypes() }
        
        // 初始化API服务
        comicApiService = ComicApiService()
        
        // 初始化UI组件
        initUI()
        
        // 加载动态列表数据
        loadPosts()
        
        // Logs only. Loading has already started, so the first page may still be in flight here.
        Log.d("CircleActivity", "圈子页面已启动")
    }
    
    /**
     * 初始化UI组件和事件监听器
     */
    private fun initUI() {
        // 初始化动态列表相关
        postsRecyclerView = findViewById(R.id.comments_recycler_view)
        // Each lookup assumes activity_circle contains the id. A missing id leaves a null in a
        // non-null lateinit field and fails at this line.
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        emptyPostsText = findViewById(R.id.empty_comments_text)
        
        // 初始化动态列表
        postsAdapter = CirclePostAdapter(postsList)
        // The adapter is built over postsList. Later updates use postsList indexes with
        // notifyItemChanged, which relies on the adapter rows staying in the same order as
        // postsList.
        postsRecyclerView.layoutManager = LinearLayoutManager(this)
        postsRecyclerView.adapter = postsAdapter
        
        // 设置滚动监听，用于加载更多
        postsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast holds because this class set a LinearLayoutManager just above.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                
                // 当剩余项目数小于等于阈值时，预加载下一页
                val visibleThreshold = if (totalItemCount > 10) 5 else 1
                if (!isLoading && !isLastPage && 
                    (visibleItemCount + firstVisibleItemPosition) >= totalItemCount - visibleThreshold) {
                    loadNextPage()
                }
            }
        })
        
        // 设置初始视图状态
        postsRecyclerView.visibility = View.VISIBLE
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        emptyPostsText.visibility = View.GONE
        
        // 设置重试按钮点击事件
        errorLayout.setOnClickListener {
            // Retrying always goes back to page 1, which replaces the whole list when it succeeds.
            loadPosts()
        }
        
        // 初始化底部导航栏
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemMy = findViewById(R.id.nav_item_my)
        
        // Must follow the four findViewById calls above, because setNavItemSelected writes all
        // four nav fields.
        setNavItemSelected(navItemCircle)
        
        // 初始化发布按钮
        btnPublish = findViewById(R.id.btn_publish)
        
        // 设置发布按钮点击事件
        btnPublish.setOnClickListener {
            // 跳转到发布动态页面
            val intent = Intent(this, PublishPostActivity::class.java)
            // Opens the publish screen on top of this one. The feed is not reloaded when the user
            // comes back, because onResume does nothing extra.
            startActivity(intent)
        }
        
        // 设置底部导航栏点击事件
        setupBottomNavigation()
    }
    
    /**
     * 设置底部导航栏功能
     */
    private fun setupBottomNavigation() {
        // 首页按钮
        navItemHome.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // 切换页面时不使用过渡动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            // finish() removes this screen, so switching tabs does not pile activities on the back
            // stack. The same pattern is used for the other tabs.
            finish()
        }
        
        // 书架按钮
        navItemBookshelf.setOnClickListener {
            val intent = Intent(this, BookshelfActivity::class.java)
            // 切换页面时不使用过渡动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }
        
        // 圈子按钮
        navItemCircle.setOnClickListener {
            // 当前已经是圈子页面，不需要做任何操作
        }
        
        // 我的按钮
        navItemMy.setOnClickListener {
            val intent = Intent(this, MyActivity::class.java)
            // 切换页面时不使用过渡动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            finish()
        }
    }
    
    /**
     * 加载动态列表数据
     */
    private fun loadPosts(page: Int = 1) {
        // 防止重复加载
        if (isLoading) return
        // Set before the request starts, so scroll events that arrive while it runs are ignored.
        isLoading = true
        
        // 调用API获取全站评论数据（用作圈子动态）
        comicApiService.getAppComments(
            page = page,
            size = pageSize,
            onSuccess = { response ->
                handlePostsResponse(response, page)
            },
            onError = { error ->
                handlePostsError(error)
            }
        )
    }
    
    /**
     * 加载下一页动态数据
     */
    private fun loadNextPage() {
        // Repeats the checks made in the scroll listener. The page number is not increased here,
        // so a failed page is requested again on the next scroll.
        if (!isLoading && !isLastPage) {
            // 当前页码在加载成功后才更新
            val nextPage = currentPage + 1
            loadPosts(nextPage)
            Log.d("CircleActivity", "加载第 $nextPage 页数据")
        }
    }
    
    /**
     * 处理API响应
     */
    private fun handlePostsResponse(response: CommentsResponse, page: Int) {
        runOnUiThread {
            isLoading = false
            
            // Maps every comment into a CirclePost. The title and comic fields start as null and
            // are filled in later by the fetch methods.
            val commentList = response.list.comments
            
            // 将评论转换为圈子动态数据类
            val newPosts = commentList.map { comment ->
                CirclePost(
                    id = comment.id,
                    userId = comment.userId,
                    username = comment.username,
                    avatar = comment.avatar,
                    userTitle = null, // 官方称号初始为null，后续通过用户信息接口获取
                    content = comment.content,
                    createTime = comment.createTime,
                    likes = comment.likes,
                    replies = comment.replies,
                    type = comment.type,
                    resourceId = comment.resourceId,
                    comicName = null, // 初始为null，后续通过漫画详情接口获取
                    comicCover = null, // 初始为null，后续通过漫画详情接口获取
                    topicId = comment.topic_id,
                    topicUsername = comment.topic_username
                )
                
            }
            
            // 获取每个动态的用户官方称号
            newPosts.forEach { post ->
                fetchUserTitle(post, post.userId)
                
                // 有关联的漫画id时，需要获取漫画信息
                if (post.resourceId != null && post.resourceId.isNotEmpty() && post.resourceId != "0") {
                    // Only runs for a resourceId that is not null, not empty and not "0". Every
                    // post still gets a title request. These requests start before the posts are
                    // added to postsList, and their results look up postsList by id when they
                    // arrive. A post later dropped as a duplicate still sends requests, and their
                    // results update the existing entry that has the same id.
                    fetchComicDetail(post, post.resourceId)
                }
            }
            
            // 过滤掉重复的动态评论，只保留真正需要新增的
            val uniqueNewPosts = newPosts.filter { newItem ->
                // 检查是否已经存在相同ID的动态
                postsList.none { existingItem ->
                    existingItem.id == newItem.id
                }
            }
            
            // 根据页码更新适配器
            if (page == 1) {
                // 首次加载或重新加载，替换所有数据
                postsList.clear()
                // Page 1 uses all of newPosts, not uniqueNewPosts, so duplicates inside a single
                // page-1 reply are kept. Duplicates are only removed when a later page is
                // appended.
                postsList.addAll(newPosts)
                postsAdapter.updateData(newPosts)
                // 重置列表到顶部
                postsRecyclerView.scrollToPosition(0)
            } else {
                // 加载更多，只添加不重复的数据
                postsList.addAll(uniqueNewPosts)
                // Only posts whose id is not already in postsList are added. If a page is made up
                // entirely of repeats, nothing is added, but currentPage still moves forward.
                postsAdapter.addData(uniqueNewPosts)
            }
            
            // 更新分页信息
            currentPage = page
            // Decided from the response's size field, not from how many new posts arrived. A page
            // full of duplicates therefore does not end pagination.
            isLastPage = response.size == 0
            
            // 根据数据情况显示不同状态
            if (postsList.isEmpty()) {
                // The empty view shows only when postsList is empty after the merge. An empty
                // later page leaves the existing list on screen.
                showEmptyState()
            } else {
                showPostsList()
            }
            
            Log.d("CircleActivity", "获取到 ${newPosts.size} 条动态，过滤后 ${uniqueNewPosts.size} 条，总动态数: ${postsList.size}")
        }
    }
    
    /**
     * 获取用户官方称号
     */
    private fun fetchUserTitle(post: CirclePost, userId: String) {
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        // With no stored token, the request is sent with an empty token instead of being skipped.
        val token = sharedPreferencesManager.getToken() ?: ""
        
        comicApiService.getUserTitle(
            userId = userId,
            userToken = token,
            onSuccess = { title ->
                // 在主线程更新UI
                runOnUiThread {
                    // 找到对应的动态并更新官方称号
                    val index = postsList.indexOfFirst { it.id == post.id }
                    // Matched by id, so a comic already filled in does not hide the post. When no
                    // entry matches, for example after a reload dropped the post, the title is
                    // discarded.
                    if (index != -1) {
                        val updatedPost = postsList[index].copy(userTitle = title)
                        postsList[index] = updatedPost
                        // Only this one row is refreshed. The copied post replaces the old entry,
                        // so any comic fields already set on it are kept.
                        postsAdapter.notifyItemChanged(index)
                    }
                }
            },
            onError = { error ->
                // 获取称号失败，不影响动态显示
                runOnUiThread {
                    Log.e("CircleActivity", "获取用户称号失败", error)
                }
            }
        )
    }
    
    /**
     * 获取漫画详情信息
     */
    private fun fetchComicDetail(post: CirclePost, comicId: String) {
        comicApiService.getComicDetail(comicId, onSuccess = { response ->
            // 在主线程更新UI
            runOnUiThread {
                // 找到对应的动态并更新漫画信息
                val index = postsList.indexOfFirst { it.id == post.id }
                // When the post is no longer in postsList, for example after a page-1 reload
                // replaced it, the comic detail is thrown away.
                if (index != -1) {
                    val comicDetail = response.comicDetail
                    // 优先使用comicDetail中的pic字段，如果为空再使用comicData中的pic字段
                    val comicPic = if (comicDetail.pic.isNotEmpty()) {
                        comicDetail.pic
                    } else {
                        response.comicData.pic
                    }
                    val updatedPost = postsList[index].copy(
                        comicName = comicDetail.name,
                        comicCover = comicPic
                    )
                    postsList[index] = updatedPost
                    postsAdapter.notifyItemChanged(index)
                }
            }
        }, onError = { error ->
            // 获取漫画详情失败，不影响动态显示
            Log.e("CircleActivity", "获取漫画详情失败: ${error.message}", error)
        })
    }
    
    /**
     * 处理API错误
     */
    private fun handlePostsError(error: Exception) {
        runOnUiThread {
            isLoading = false
            // An error on a later page also hides the list and shows the error view, even though
            // postsList still holds the posts loaded earlier.
            showErrorState(error.message ?: "加载动态失败")
            Log.e("CircleActivity", "获取动态失败: ${error.message}", error)
        }
    }
    
    /**
     * 显示错误状态
     */
    private fun showErrorState(errorMessage: String) {
        // This method and the two below each make one of the list, empty and error views visible,
        // hide the other two, and also hide the progress bar.
        errorLayout.visibility = View.VISIBLE
        errorText.text = errorMessage
        postsRecyclerView.visibility = View.GONE
        emptyPostsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        emptyPostsText.visibility = View.VISIBLE
        postsRecyclerView.visibility = View.GONE
        errorLayout.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }
    
    /**
     * 显示动态列表
     */
    private fun showPostsList() {
        postsRecyclerView.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        emptyPostsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }
    
    /**
     * 设置导航项选中状态
     */
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        // Clears all four tabs first, so exactly one tab ends up selected, even if this is called
        // again.
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        
        selectedItem.isSelected = true
    }
    
    override fun onResume() {
        super.onResume()
    }
    
    /**
     * 根据不同屏幕类型进行适配
     */
    private fun adaptToDifferentScreenTypes() {
        // Runs from the post in onCreate, after the layout is inflated. Only the notch-style types
        // change the layout; every other type only writes a log line.
        val screenType = ScreenAdapter.getScreenType(this)
        
        when (screenType) {
            ScreenAdapter.ScreenType.TRADITIONAL -> {
                // 传统矩形屏幕，使用默认布局
                Log.d("CircleActivity", "Traditional screen detected")
            }
            ScreenAdapter.ScreenType.NOTCH,
            ScreenAdapter.ScreenType.WATER_DROP,
            ScreenAdapter.ScreenType.HOLE_PUNCH,
            ScreenAdapter.ScreenType.PILL -> {
                // 不同类型的刘海/挖孔屏
                Log.d("CircleActivity", "Notch screen detected")
                adaptToNotchScreen()
            }
            ScreenAdapter.ScreenType.UNDER_DISPLAY -> {
                // 屏下摄像头
                Log.d("CircleActivity", "Under-display camera screen detected")
            }
            ScreenAdapter.ScreenType.FOLDABLE -> {
                // 可折叠屏幕
                Log.d("CircleActivity", "Foldable screen detected")
            }
            ScreenAdapter.ScreenType.WATERFALL -> {
                // 曲面屏幕
                Log.d("CircleActivity", "Waterfall screen detected")
            }
        }
    }
    
    /**
     * 刘海屏适配
     */
    private fun adaptToNotchScreen() {
        // 获取安全区域
        val safeInsets = ScreenAdapter.getSafeInsets(this)
        
        // 应用安全区域到底部导航栏
        findViewById<View>(R.id.bottom_navigation)?.let { bottomNav ->
            val layoutParams = bottomNav.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                // Sets the bottom bar's bottom margin to the bottom safe inset, replacing any
                // margin set in XML. Assigning layoutParams back makes the view lay itself out
                // again. Nothing changes if the bar is missing or its layout params are not margin
                // params.
                layoutParams.bottomMargin = safeInsets.bottom
                bottomNav.layoutParams = layoutParams
            }
        }
    }
}
