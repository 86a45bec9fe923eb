/*
 * Shows one circle post handed over in the intent, a paged list of its comments, and a box for
 * posting a new comment. onCreate takes the post from the intent, initUI binds the views, fills
 * the header and wires the listeners, then loadComments fetches page 1, and a scroll listener asks
 * for later pages. Every ComicApiService callback is wrapped in runOnUiThread before it touches
 * commentsList, the paging flags or any view. User titles for the post author and for each comment
 * come from separate requests and are patched into the screen when they arrive.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Outline
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.CommentAdapter
import com.example.myapplication.model.CirclePost
import com.example.myapplication.model.Comment
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.network.ComicApiService
import java.text.SimpleDateFormat

/**
 * 动态详情页面
 * 展示动态的完整内容和评论列表
 */
class CirclePostDetailActivity : AppCompatActivity() {

    // 动态内容
    private lateinit var postContent: TextView
    private lateinit var postUsername: TextView
    private lateinit var postUserTitle: TextView

    private lateinit var postTime: TextView
    private lateinit var postLikes: TextView

    // 评论相关
    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var commentsAdapter: CommentAdapter
    /**
     * Passed to CommentAdapter in initUI, and every change made to it here is followed by a notify
     * call on the adapter.
     */
    private val commentsList = mutableListOf<Comment>()
    /**
     * Last page that loaded successfully, set only in handleCommentsResponse, so after a failed
     * request the next scroll asks for the same next page again.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set when a request starts and cleared on every result path, so loadComments returns at once
     * while a request is in flight and scroll events cannot stack requests.
     */
    private var isLoading = false
    /**
     * Becomes true when any page comes back empty and stops scroll paging; a later reload whose
     * page 1 has comments sets it back to false.
     */
    private var isLastPage = false

    // 底部发送评论
    private lateinit var commentInput: EditText
    private lateinit var sendCommentButton: Button

    // 加载状态
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var emptyCommentsText: TextView

    private lateinit var comicApiService: ComicApiService
    /**
     * Stays null when the intent has no EXTRA_POST, in which case the header is left blank,
     * loadComments shows an error and sendComment refuses to send.
     */
    private var currentPost: CirclePost? = null

    companion object {
        const val EXTRA_POST_ID = "extra_post_id"
        const val EXTRA_POST = "extra_post"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()
        setContentView(R.layout.activity_circle_post_detail)

        // 初始化API服务
        comicApiService = ComicApiService(this@CirclePostDetailActivity)

        // 获取传递的动态数据
        val postFromIntent = intent.getParcelableExtra<CirclePost>(EXTRA_POST)
        // This id is only logged; comment loading and sending use currentPost.id instead.
        val postId = intent.getStringExtra(EXTRA_POST_ID)

        // 设置动态数据
        if (postFromIntent != null) {
            // Must be set before initUI runs, because initUI reads it to fill the header and may
            // start the author-title request.
            currentPost = postFromIntent
        }

        // 初始化UI组件
        initUI()

        // 加载评论数据
        loadComments()

        Log.d("CirclePostDetailActivity", "动态详情页面已启动，postId: $postId")
    }

    private fun initUI() {
        // 初始化UI组件
        val backButton = findViewById<ImageView>(R.id.back_button)

        postContent = findViewById(R.id.post_content)
        postUsername = findViewById(R.id.post_username)
        postUserTitle = findViewById(R.id.post_user_title)

        postTime = findViewById(R.id.post_time)
        postLikes = findViewById(R.id.post_likes)

        commentsRecyclerView = findViewById(R.id.comments_recycler_view)

        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        emptyCommentsText = findViewById(R.id.empty_comments_text)

        // 设置返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }

        // 设置动态数据
        currentPost?.let { post ->
            postUsername.text = post.username
            // 优先使用传递过来的用户称号，如果没有则尝试从API获取
            if (!post.userTitle.isNullOrEmpty()) {
                postUserTitle.text = post.userTitle
                postUserTitle.visibility = View.VISIBLE
            } else {
                // The title stays hidden unless the request in fetchUserTitle succeeds; a failure
                // is only logged.
                postUserTitle.visibility = View.GONE
                // 尝试从API获取用户称号
                fetchUserTitle(post.userId)
            }
            // For example, a createTime two hours in the past is shown as "2小时前".
            postTime.text = formatTime(post.createTime)
            postContent.text = post.content
            postLikes.text = post.likes.toString()

        }

        // 设置头像
        val avatarImageView = findViewById<ImageView>(R.id.post_avatar)
        avatarImageView.setImageResource(R.mipmap.apptb)
        // Deferred through post onto the UI queue; the provider clips the image to an oval that
        // fills its bounds, which is a circle when width equals height.
        avatarImageView.post {
            avatarImageView.clipToOutline = true
            // 圆形头像裁剪
            avatarImageView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
        }

        // 初始化评论列表适配器
        commentsAdapter = CommentAdapter(commentsList)
        commentsRecyclerView.layoutManager = LinearLayoutManager(this)
        commentsRecyclerView.adapter = commentsAdapter
        // 滚动到底部时加载下一页，直到某页为空
        commentsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Fires when the last item is visible, e.g. with 20 items and last visible
                // position 19, 19 >= 19 and page 2 is requested; it also fires on any scroll when
                // the whole list fits on screen.
                if (!isLoading && !isLastPage && layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1) {
                    loadComments(currentPage + 1)
                }
            }
        })

        // 设置初始状态
        commentsRecyclerView.visibility = View.VISIBLE
        // This initial state is replaced at once by the loading state set in loadComments.
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE

        // 设置错误重试点击事件
        errorLayout.setOnClickListener {
            // Retrying always reloads from page 1, replacing whatever was listed.
            loadComments()
        }

        // 初始化底部评论输入区域
        commentInput = findViewById(R.id.comment_input)
        sendCommentButton = findViewById(R.id.send_comment_button)

        // 设置发送评论按钮点击事件
        sendCommentButton.setOnClickListener {
            sendComment()
        }
    }

    private fun loadComments(page: Int = 1) {
        // Drops the call entirely rather than queueing it, so a reload requested during a running
        // load is lost.
        if (isLoading) return

        isLoading = true

        // 显示加载状态
        commentsRecyclerView.visibility = View.GONE
        loadingProgress.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE

        // 从API获取评论数据 - 使用app评论接口
        val postId = currentPost?.id
        if (postId != null) {
            // Asks for pageSize (20) comments for this post; results go to handleCommentsResponse
            // with the requested page number or to handleCommentsError.
            comicApiService.getAppComments(
                page = page,
                size = pageSize,
                isForDetail = true,
                targetPostId = postId,
                onSuccess = { commentsResponse ->
                    handleCommentsResponse(commentsResponse, page)
                },
                onError = { exception ->
                    handleCommentsError(exception)
                }
            )
        } else {
            // Clears isLoading so that tapping the error panel can retry.
            runOnUiThread {
                isLoading = false
                showErrorState("无效的动态ID")
            }
        }
    }

    /**
     * 处理评论API响应
     */
    private fun handleCommentsResponse(commentsResponse: CommentsResponse, page: Int) {
        runOnUiThread {
            isLoading = false

            val newComments = commentsResponse.list.comments

            // Page 1 replaces the list and scrolls to the top; any other page is appended.
            if (page == 1) {
                commentsList.clear()
                // 滚动到顶部
                commentsRecyclerView.scrollToPosition(0)
            }

            // 为每条评论获取用户称号
            for (comment in newComments) {
                // Each new comment starts its own title request, so a full page of 20 starts 20
                // getUserTitle calls.
                commentsList.add(comment)
                // 使用user_id获取用户称号
                fetchCommentUserTitle(comment, comment.userId)
            }

            // A full refresh covers both the replace and the append case.
            commentsAdapter.notifyDataSetChanged()

            currentPage = page
            // Paging ends only when a page comes back empty.
            isLastPage = newComments.isEmpty()

            // 根据数据状态更新UI
            if (commentsList.isEmpty()) {
                // Only shown when the whole list is empty, e.g. page 1 returns nothing; an empty
                // later page keeps the existing list visible.
                showEmptyState()
            } else {
                showCommentsList()
            }

            Log.d("CirclePostDetailActivity", "获取到 ${newComments.size} 条评论，总评论数: ${commentsList.size}")
        }
    }

    /**
     * 处理评论加载错误
     */
    private fun handleCommentsError(exception: Exception) {
        runOnUiThread {
            isLoading = false
            // Falls back to a fixed message when the exception has no message.
            showErrorState(exception.message ?: "加载评论失败")
            Log.e("CirclePostDetailActivity", "获取评论失败: ${exception.message}", exception)
        }
    }

    /**
     * 显示错误状态
     */
    private fun showErrorState(errorMessage: String) {
        // Each of the three show methods makes one panel visible and hides the other three views,
        // spinner included, so after any of them exactly one panel is showing.
        errorLayout.visibility = View.VISIBLE
        errorText.text = errorMessage
        commentsRecyclerView.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        emptyCommentsText.visibility = View.VISIBLE
        commentsRecyclerView.visibility = View.GONE
        errorLayout.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * 显示评论列表
     */
    private fun showCommentsList() {
        commentsRecyclerView.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        emptyCommentsText.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * 格式化时间显示
     */
    private fun formatTime(timeString: String): String {
        return try {
            // Parses with the device's default time zone, so the difference is measured against
            // local wall-clock time.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = sdf.parse(timeString)
            val now = System.currentTimeMillis()
            val diff = now - date.time

            // Integer division floors: 150,000 ms gives "2分钟前", 7,200,000 ms gives "2小时前",
            // 90,000,000 ms gives "1天前", and a future time gives a negative diff and "刚刚".
            when {
                diff < 60_000 -> "刚刚"
                diff < 3600_000 -> "${diff / 60_000}分钟前"
                diff < 86400_000 -> "${diff / 3600_000}小时前"
                else -> "${diff / 86400_000}天前"
            }
        } catch (e: Exception) {
            // An unparsable string is shown unchanged.
            timeString
        }
    }

    /**
     * 从API获取用户称号
     */
    private fun fetchUserTitle(userId: String) {
        // A missing token is sent as an empty string instead of skipping the request.
        val token = com.example.myapplication.util.SharedPreferencesManager.getInstance(this).getToken() ?: ""
        
        comicApiService.getUserTitle(
            userId = userId,
            userToken = token,
            onSuccess = { title ->
                runOnUiThread {
                    // 更新当前帖子数据
                    currentPost?.let { post ->
                        currentPost = post.copy(userTitle = title)
                        // 更新UI显示
                        postUserTitle.text = title
                        postUserTitle.visibility = View.VISIBLE
                    }
                }
            },
            onError = { exception ->
                runOnUiThread {
                    Log.e("CirclePostDetailActivity", "获取用户称号失败", exception)
                    // 获取失败时不显示称号
                }
            }
        )
    }

    /**
     * 为评论项获取用户称号
     */
    private fun fetchCommentUserTitle(comment: Comment, userId: String) {
        val token = com.example.myapplication.util.SharedPreferencesManager.getInstance(this).getToken() ?: ""
        
        comicApiService.getUserTitle(
            userId = userId,
            userToken = token,
            onSuccess = { title ->
                runOnUiThread {
                    // 更新评论项的用户称号
                    val index = commentsList.indexOf(comment)
                    if (index != -1) {
                        // Mutates the Comment object held in the list, then redraws only that row.
                        comment.userTitle = title
                        commentsAdapter.notifyItemChanged(index)
                    }
                }
            },
            onError = { exception ->
                runOnUiThread {
                    Log.e("CirclePostDetailActivity", "获取评论用户称号失败", exception)
                    // 获取失败时不显示称号
                }
            }
        )
    }

    /**
     * 发送评论
     */
    private fun sendComment() {
        // Trimmed first, so input that is only whitespace counts as empty.
        val commentText = commentInput.text.toString().trim()
        if (commentText.isEmpty()) {
            android.widget.Toast.makeText(this, "请输入评论内容", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        val postId = currentPost?.id
        if (postId == null) {
            android.widget.Toast.makeText(this, "无法发送评论，请稍后重试", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // 获取用户信息
        val sharedPreferencesManager = com.example.myapplication.util.SharedPreferencesManager.getInstance(this@CirclePostDetailActivity)
        // Two login checks: the stored logged-in flag, then an actual user id and token; either
        // failing opens MyActivity instead of sending.
        if (!sharedPreferencesManager.isLoggedIn()) {
            android.widget.Toast.makeText(this, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
            // 跳转到登录页面
            startActivity(Intent(this@CirclePostDetailActivity, MyActivity::class.java))
            return
        }

        val userId = sharedPreferencesManager.getUserId()
        val token = sharedPreferencesManager.getToken()

        if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
            android.widget.Toast.makeText(this, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
            startActivity(Intent(this@CirclePostDetailActivity, MyActivity::class.java))
            return
        }

        // 禁用发送按钮
        sendCommentButton.isEnabled = false
        sendCommentButton.text = "发送中..."

        // 调用API发送评论
        comicApiService.sendComment(
            postId = postId,
            content = commentText,
            userId = userId,
            userToken = token,
            onSuccess = { success, message ->
                runOnUiThread {
                    // 恢复发送按钮
                    sendCommentButton.isEnabled = true
                    sendCommentButton.text = "发送"

                    // On success the input is cleared and comments reload from page 1 to include
                    // the new one; the server's message is shown in both branches.
                    if (success) {
                        // 清空输入框
                        commentInput.text.clear()
                        // 重新加载评论列表以显示新评论
                        loadComments()
                        // 显示成功提示
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        // 显示错误提示
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onError = { exception ->
                runOnUiThread {
                    // 恢复发送按钮
                    sendCommentButton.isEnabled = true
                    sendCommentButton.text = "发送"

                    // Network or parse failures get a fixed message, and the exception is only
                    // logged.
                    android.widget.Toast.makeText(this, "评论发送失败，请稍后重试", android.widget.Toast.LENGTH_SHORT).show()
                    Log.e("CirclePostDetailActivity", "发送评论失败: ${exception.message}", exception)
                }
            }
        )
    }
}
