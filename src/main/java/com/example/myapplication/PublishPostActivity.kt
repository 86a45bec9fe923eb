/*
 * Lets a logged-in user write a comment, optionally tied to a comic, and send it through
 * ComicApiService. The related-work fields hold the chosen comic: addRelatedWork fills them from
 * the selection dialog's callback and calls updateRelatedWorkUI to show the card, while
 * removeRelatedWork clears them and hides the card. addComment reads those fields only at submit
 * time, after checking login state, user id, trimmed content and token in that order. Each failed
 * check shows a toast and returns without a request. On success the screen closes; on error it
 * stays open with the text still in place.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.squareup.picasso.Picasso

class PublishPostActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnConfirmPublish: Button
    private lateinit var etContent: EditText
    private lateinit var btnAddRelated: Button
    private lateinit var layoutRelatedWork: LinearLayout
    private lateinit var imgRelatedCover: ImageView
    private lateinit var tvRelatedTitle: TextView
    private lateinit var tvRelatedAuthor: TextView
    private lateinit var btnRemoveRelated: Button
    
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    // 关联的作品信息
    private var relatedWorkId: String? = null
    /**
     * Only relatedWorkId goes into the request; name and cover are used only to fill the card. All
     * three stay null until a comic is picked.
     */
    private var relatedWorkName: String? = null
    private var relatedWorkCover: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // The layout must be set before initUI runs, or its findViewById calls would find no
        // views.
        setContentView(R.layout.activity_publish_post)

        // 初始化服务
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)

        // 初始化UI组件
        initUI()

        Log.d("PublishPostActivity", "添加评论页面已启动")
    }

    private fun initUI() {
        btnBack = findViewById(R.id.btn_back)
        btnConfirmPublish = findViewById(R.id.btn_confirm_publish)
        etContent = findViewById(R.id.et_content)
        btnAddRelated = findViewById(R.id.btn_add_related)
        layoutRelatedWork = findViewById(R.id.layout_related_work)
        imgRelatedCover = findViewById(R.id.img_related_cover)
        tvRelatedTitle = findViewById(R.id.tv_related_title)
        tvRelatedAuthor = findViewById(R.id.tv_related_author)
        btnRemoveRelated = findViewById(R.id.btn_remove_related)

        // 返回按钮点击事件
        btnBack.setOnClickListener {
            finish()
        }

        // 确认添加评论按钮点击事件
        btnConfirmPublish.setOnClickListener {
            addComment()
        }

        // 添加关联作品
        btnAddRelated.setOnClickListener {
            addRelatedWork()
        }

        // 移除关联作品
        btnRemoveRelated.setOnClickListener {
            removeRelatedWork()
        }
    }

    /**
     * Each check returns early, so at most one toast appears per tap and no request is made until
     * every check passes.
     */
    private fun addComment() {
        if (!sharedPreferencesManager.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = sharedPreferencesManager.getUserId()
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "用户信息错误，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Trimming happens before both length checks, so "   " counts as empty and surrounding
        // spaces do not count toward the limit.
        val content = etContent.text.toString().trim()

        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }

        // The limit counts UTF-16 chars of the trimmed text: 500 passes, 501 is rejected.
        if (content.length > 500) {
            Toast.makeText(this, "评论内容不能超过500字", Toast.LENGTH_SHORT).show()
            return
        }

        // The token is checked after the content checks, so a user with empty text sees the
        // content message even if the token is also missing.
        val token = sharedPreferencesManager.getToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "用户信息错误，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Without a related work the id is sent as an empty string. The comment type is always
        // "comic".
        comicApiService.addAppComment(
            type = "comic",
            content = content,
            resourceId = relatedWorkId ?: "",
            userId = userId,
            userToken = token,
            onSuccess = {
                runOnUiThread {
                    // The screen closes only here, after a successful add.
                    Toast.makeText(this@PublishPostActivity, "评论添加成功", Toast.LENGTH_SHORT).show()
                    finish()
                }
            },
            onError = {
                runOnUiThread {
                    // The activity stays open, so the user can tap publish again with the same
                    // text.
                    Toast.makeText(this@PublishPostActivity, "评论添加失败: ${it.message}", Toast.LENGTH_SHORT).show()
                    Log.e("PublishPostActivity", "添加评论失败: ${it.message}", it)
                }
            }
        )
    }

    private fun addRelatedWork() {
        // Each pick overwrites all three fields, so choosing a second comic replaces the first.
        val comicSelectionDialog = ComicSelectionDialog(this) { comic ->
            relatedWorkId = comic.id
            relatedWorkName = comic.name
            relatedWorkCover = comic.coverImage
            updateRelatedWorkUI()
        }
        comicSelectionDialog.show()
    }

    private fun removeRelatedWork() {
        // Clearing the id makes the next comment go out with an empty resourceId.
        relatedWorkId = null
        relatedWorkName = null
        relatedWorkCover = null
        // Resetting the cover means the hidden card keeps no image from the removed comic.
        imgRelatedCover.setImageResource(R.drawable.comic_cover_loading)
        layoutRelatedWork.visibility = android.view.View.GONE
    }

    private fun updateRelatedWorkUI() {
        tvRelatedTitle.text = relatedWorkName
        // A null or empty cover skips Picasso and shows the loading drawable; a URL that fails to
        // load falls back to the same drawable through error().
        if (!relatedWorkCover.isNullOrEmpty()) {
            Picasso.get()
                .load(relatedWorkCover)
                .placeholder(R.drawable.comic_cover_loading)
                .error(R.drawable.comic_cover_loading)
                .into(imgRelatedCover)
        } else {
            imgRelatedCover.setImageResource(R.drawable.comic_cover_loading)
        }
        // The author row is hidden on every update because the selection callback stores no
        // author.
        tvRelatedAuthor.visibility = android.view.View.GONE // 隐藏作者信息
        layoutRelatedWork.visibility = android.view.View.VISIBLE
    }
}
