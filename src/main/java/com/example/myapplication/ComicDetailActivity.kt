/*
 * Shows one comic, identified by the comic_id extra. onCreate fills the title and covers from the
 * optional name and cover extras, then fires independent requests for detail, cover, tags,
 * chapters, comments and bookshelf state, and each answer updates only its own views inside
 * runOnUiThread. The chapter list and the locally stored reading record together drive the read
 * button, which is refreshed when chapters arrive and on every onResume. Actions that change
 * server data (bookshelf, gifts, comments) first go through requireLogin for the user id and
 * token. With an empty comic_id no request is made, and only the passed-in name and cover show.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterAdapter
import com.example.myapplication.adapter.CommentAdapter
import com.example.myapplication.adapter.GiftAdapter
import com.example.myapplication.model.ComicChapter
import com.example.myapplication.model.Comment
import com.example.myapplication.model.Gift
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.BlurTransformation
import com.example.myapplication.util.SharedPreferencesManager
import com.squareup.picasso.Picasso
import org.json.JSONObject

/**
 * 漫画详情页面
 * 展示漫画信息、标签、章节列表和评论，并提供阅读、目录、书架、礼物和评论入口
 */
class ComicDetailActivity : AppCompatActivity() {

    // 顶部封面和信息
    private lateinit var topBackground: ImageView
    private lateinit var verticalCover: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var authorTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var tagsContainer: LinearLayout

    // 加载状态
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView

    // 简介和章节
    private lateinit var descriptionTextView: TextView
    private lateinit var latestChapterInfo: TextView
    private lateinit var catalogText: TextView
    private lateinit var orderSwitchButton: TextView
    private lateinit var chapterRecyclerView: RecyclerView

    // 评论
    private lateinit var commentsTitle: TextView
    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var emptyCommentsIcon: ImageView
    private lateinit var postCommentButton: TextView
    private lateinit var commentAdapter: CommentAdapter
    /**
     * Handed once to commentAdapter and refilled in place by loadComments, so it must not be
     * reassigned.
     */
    private val commentsList = mutableListOf<Comment>()

    // 底部操作栏
    private lateinit var bookshelfButton: TextView
    private lateinit var giftButton: TextView
    private lateinit var readButton: LinearLayout
    private lateinit var readButtonText: TextView
    private lateinit var readButtonChapter: TextView

    /**
     * Set from the intent in onCreate; comicName, and comicCover when it was empty, are later
     * replaced by the detail response, and openCatalog forwards whatever they hold at tap time.
     */
    private lateinit var comicId: String
    private lateinit var comicName: String
    private lateinit var comicCover: String

    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager

    /**
     * Kept in server order; showChapters only sorts copies, so toggling the order never compounds.
     */
    private var chapters: List<ComicChapter> = emptyList()
    /**
     * Affects only the display order of the chapter list; the latest-chapter line and the read
     * button ignore it.
     */
    private var isAscending = true
    /**
     * Changed only by a successful add or remove or by checkFavoriteStatus, so the button text
     * follows confirmed server state.
     */
    private var isFavorite = false
    // 用户已点过书架按钮：之后才到的书架状态不再覆盖按钮
    private var favoriteToggled = false

    /**
     * The key strings other screens put into the starting Intent; ComicListActivity and
     * SearchActivity write the same strings as literals.
     */
    companion object {
        const val EXTRA_COMIC_ID = "comic_id"
        const val EXTRA_COMIC_NAME = "comic_name"
        const val EXTRA_COMIC_COVER = "comic_cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored theme mode is applied before the layout is inflated, so the first inflation
        // already uses it.
        delegate.localNightMode = SharedPreferencesManager.getInstance(this).getThemeMode()
        setContentView(R.layout.activity_comic_detail)

        // 隐藏 ActionBar
        supportActionBar?.hide()

        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)

        // Must run before the extras are read, because the next lines write into titleTextView and
        // every loader below touches views that initUI binds.
        initUI()

        // 获取传递过来的数据（分类页只传漫画ID）
        comicId = intent.getStringExtra(EXTRA_COMIC_ID) ?: ""
        // A missing name or cover becomes an empty string; an empty cover skips the early image
        // load, and an empty name leaves the title blank until the detail arrives.
        comicName = intent.getStringExtra(EXTRA_COMIC_NAME) ?: ""
        comicCover = intent.getStringExtra(EXTRA_COMIC_COVER) ?: ""

        titleTextView.text = comicName
        // 先用传入的封面占位，接口返回后再替换
        if (comicCover.isNotEmpty()) {
            loadCovers(comicCover)
        }

        // The six requests start together and may answer in any order, because none waits for
        // another; a missing id leaves the page with only the intent data.
        if (comicId.isNotEmpty()) {
            loadComicDetail()
            loadComicCover()
            loadComicTags()
            loadChapters()
            loadComments()
            checkFavoriteStatus()
        }
    }

    /**
     * Also runs right after onCreate, while chapters is still empty, so at first the button shows
     * either the record's chapter or an empty chapter name.
     */
    override fun onResume() {
        super.onResume()
        // 从阅读页返回后阅读记录可能已更新
        updateReadButton()
    }

    private fun initUI() {
        topBackground = findViewById(R.id.top_background)
        verticalCover = findViewById(R.id.comic_detail_vertical_cover)
        titleTextView = findViewById(R.id.comic_detail_title_top)
        authorTextView = findViewById(R.id.comic_detail_author_top)
        statusTextView = findViewById(R.id.comic_detail_status_top)
        tagsContainer = findViewById(R.id.comic_tags_container_top)
        progressBar = findViewById(R.id.comic_detail_progress)
        errorTextView = findViewById(R.id.comic_detail_error)
        descriptionTextView = findViewById(R.id.comic_detail_description)
        latestChapterInfo = findViewById(R.id.latest_chapter_info)
        catalogText = findViewById(R.id.catalog_text)
        orderSwitchButton = findViewById(R.id.btn_order_switch)
        chapterRecyclerView = findViewById(R.id.chapter_list_recycler_view)
        commentsTitle = findViewById(R.id.comments_title)
        commentsRecyclerView = findViewById(R.id.comments_content)
        emptyCommentsIcon = findViewById(R.id.empty_comments_icon)
        postCommentButton = findViewById(R.id.post_comment_button)
        bookshelfButton = findViewById(R.id.bookshelf_button)
        giftButton = findViewById(R.id.gift_button)
        readButton = findViewById(R.id.read_button)
        readButtonText = findViewById(R.id.read_button_text)
        readButtonChapter = findViewById(R.id.read_button_chapter)

        // The chapter list gets its adapter only in showChapters, which builds a new one each
        // time; the comment list keeps one adapter for its whole life.
        chapterRecyclerView.layoutManager = LinearLayoutManager(this)
        chapterRecyclerView.isNestedScrollingEnabled = false

        commentAdapter = CommentAdapter(commentsList)
        commentsRecyclerView.layoutManager = LinearLayoutManager(this)
        commentsRecyclerView.isNestedScrollingEnabled = false
        commentsRecyclerView.adapter = commentAdapter

        // Each tap flips the order and rebuilds the list from chapters; e.g. from 正序, a tap sets
        // isAscending to false, shows 倒序 and re-sorts descending.
        orderSwitchButton.setOnClickListener {
            isAscending = !isAscending
            orderSwitchButton.text = if (isAscending) "正序" else "倒序"
            showChapters()
        }
        catalogText.setOnClickListener { openCatalog() }
        readButton.setOnClickListener { startReading() }
        bookshelfButton.setOnClickListener { toggleFavorite() }
        giftButton.setOnClickListener { showGiftListDialog() }
        postCommentButton.setOnClickListener { showPostCommentDialog() }
    }

    /**
     * 获取漫画详细信息（标题、作者、连载状态、简介）
     */
    private fun loadComicDetail() {
        // The progress bar tracks only this request; the other loaders report failures in their
        // own views or in the log.
        progressBar.visibility = View.VISIBLE
        comicApiService.getComicDetail(
            comicId = comicId,
            onSuccess = { response ->
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    val detail = response.comicDetail
                    // Overwritten so that openCatalog forwards the server's name rather than the
                    // intent's.
                    comicName = detail.name
                    titleTextView.text = detail.name
                    authorTextView.text = detail.author
                    statusTextView.text = detail.serialize
                    descriptionTextView.text = detail.content
                    // 没有传入封面时使用详情中的封面
                    if (comicCover.isEmpty()) {
                        // pic wins when it is non-empty, otherwise coverImage is used; this
                        // changes only what openCatalog passes on, because the images on screen
                        // come from loadCovers.
                        comicCover = if (detail.pic.isNotEmpty()) detail.pic else detail.coverImage
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    // Once shown, the error text stays visible; nothing here hides it again.
                    progressBar.visibility = View.GONE
                    errorTextView.visibility = View.VISIBLE
                    errorTextView.text = "获取漫画详情失败: ${e.message}"
                }
            }
        )
    }

    /**
     * 获取漫画封面，加载竖屏封面和模糊背景
     */
    private fun loadComicCover() {
        comicApiService.getComicCover(
            comicId = comicId,
            onSuccess = { coverUrl ->
                runOnUiThread {
                    // An empty URL keeps whatever the intent's cover loaded; a non-empty one
                    // reloads both images, and Picasso's into() on the same ImageView replaces any
                    // earlier request for it.
                    if (coverUrl.isNotEmpty()) {
                        loadCovers(coverUrl)
                    }
                }
            },
            onError = { e ->
                Log.e("ComicDetailActivity", "获取漫画封面失败: ${e.message}", e)
            }
        )
    }

    /**
     * Makes two separate Picasso requests for the same URL: the sharp portrait cover, using the
     * loading drawable as both placeholder and error image, and a copy passed through
     * BlurTransformation with 25f into topBackground, with no placeholder; it runs from onCreate
     * with the intent's cover and again from loadComicCover.
     */
    private fun loadCovers(coverUrl: String) {
        Picasso.get()
            .load(coverUrl)
            .placeholder(R.drawable.comic_cover_loading)
            .error(R.drawable.comic_cover_loading)
            .into(verticalCover, ComicDetailPortraitCoverCallback())
        Picasso.get()
            .load(coverUrl)
            .transform(BlurTransformation(this, 25f))
            .into(topBackground, ComicDetailBackgroundCoverCallback(this))
    }

    /**
     * 背景封面加载完成后叠加半透明深色，保证上面的白色文字可读
     */
    fun addCoverBackgroundColor() {
        // Public, unlike the other helpers; 0x66 alpha over black is about 40% opacity (102/255),
        // and SRC_ATOP tints only the pixels the image itself draws.
        topBackground.setColorFilter(Color.parseColor("#66000000"), PorterDuff.Mode.SRC_ATOP)
    }

    private fun loadComicTags() {
        comicApiService.getComicTagsById(
            comicId = comicId,
            onSuccess = { tags ->
                runOnUiThread {
                    // Clearing first means a repeated call shows each tag once instead of
                    // appending duplicates; an empty tag list leaves the row empty.
                    tagsContainer.removeAllViews()
                    for (tag in tags) {
                        val tagView = TextView(this)
                        tagView.text = tag
                        tagView.setTextColor(Color.WHITE)
                        tagView.textSize = 12f
                        // The 16 right padding is in raw pixels, not dp, and is the only gap
                        // between the tags in the row.
                        tagView.setPadding(0, 0, 16, 0)
                        tagsContainer.addView(tagView)
                    }
                }
            },
            onError = { e ->
                Log.e("ComicDetailActivity", "获取漫画标签失败: ${e.message}", e)
            }
        )
    }

    private fun loadChapters() {
        // The sort argument is left empty; the order on screen is decided locally by showChapters.
        comicApiService.getChapterList(
            comicId = comicId,
            sort = "",
            onSuccess = { chapterResponse ->
                runOnUiThread {
                    // The field must be set before both calls, because showChapters and
                    // updateReadButton read chapters, not the response.
                    chapters = chapterResponse.chapters
                    showChapters()
                    updateReadButton()
                }
            },
            onError = { e ->
                runOnUiThread {
                    // A failure reuses the latest-chapter line for its message; the list and the
                    // read button keep their previous state.
                    latestChapterInfo.text = "获取章节列表失败: ${e.message}"
                }
            }
        )
    }

    /**
     * 按当前排序方式显示章节列表
     */
    private fun showChapters() {
        // sortedWith returns a new list, so chapters itself is never reordered.
        val comparator = if (isAscending) ComicDetailSortAscComparator() else ComicDetailSortDescComparator()
        val sortedChapters = chapters.sortedWith(comparator)
        // A fresh ChapterAdapter is built on every call; tapping a row opens that chapter
        // directly.
        chapterRecyclerView.adapter = ChapterAdapter(sortedChapters) { chapter ->
            openChapter(chapter.id, chapter.name)
        }
        // The latest chapter is always the first one under the descending comparator, whatever
        // isAscending says; e.g. three chapters give 共 3 章 · 更新至 plus that chapter's name, and
        // none give 暂无章节.
        val latest = chapters.sortedWith(ComicDetailSortDescComparator()).firstOrNull()
        latestChapterInfo.text = if (latest != null) "共 ${chapters.size} 章 · 更新至 ${latest.name}" else "暂无章节"
    }

    /**
     * 有本地阅读记录时继续阅读，否则从第一章开始
     */
    private fun updateReadButton() {
        val record = latestReadingRecord()
        if (record != null) {
            readButtonText.text = "继续阅读"
            // optString yields an empty string when the record has no chapterName.
            readButtonChapter.text = record.optString("chapterName")
        } else {
            readButtonText.text = "开始阅读"
            // Without a record, the button names the first chapter under
            // ComicDetailFirstChapterComparator, or nothing before the chapters have loaded.
            readButtonChapter.text = chapters.sortedWith(ComicDetailFirstChapterComparator()).firstOrNull()?.name ?: ""
        }
    }

    private fun startReading() {
        // Uses the same priority as updateReadButton, so a tap opens what the button names: the
        // record first, then the first chapter.
        val record = latestReadingRecord()
        if (record != null) {
            // A record without chapterId still opens the reader, with an empty chapter id.
            openChapter(record.optString("chapterId"), record.optString("chapterName"))
            return
        }
        val firstChapter = chapters.sortedWith(ComicDetailFirstChapterComparator()).firstOrNull()
        // Reached only with no record and an empty chapters list, which includes the time before
        // loadChapters answers.
        if (firstChapter == null) {
            Toast.makeText(this, "暂无章节", Toast.LENGTH_SHORT).show()
            return
        }
        openChapter(firstChapter.id, firstChapter.name)
    }

    /** The local reading record of this comic, or null when there is none or it does not parse. */
    private fun latestReadingRecord(): JSONObject? =
        sharedPreferencesManager.getLatestReadingRecord(comicId)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Every route into the reader passes through here, and comicId always travels with the chapter
     * id and name.
     */
    private fun openChapter(chapterId: String, chapterName: String) {
        val intent = Intent(this, ChapterReadActivity::class.java)
        intent.putExtra(ChapterReadActivity.EXTRA_CHAPTER_ID, chapterId)
        intent.putExtra(ChapterReadActivity.EXTRA_CHAPTER_NAME, chapterName)
        intent.putExtra(ChapterReadActivity.EXTRA_COMIC_ID, comicId)
        startActivity(intent)
    }

    /**
     * Forwards comicName and comicCover as they stand at tap time: the intent values or, once
     * loadComicDetail has answered, the server's.
     */
    private fun openCatalog() {
        val intent = Intent(this, ComicCatalogActivity::class.java)
        intent.putExtra(ComicCatalogActivity.EXTRA_COMIC_ID, comicId)
        intent.putExtra(ComicCatalogActivity.EXTRA_COMIC_NAME, comicName)
        intent.putExtra(ComicCatalogActivity.EXTRA_COMIC_COVER, comicCover)
        startActivity(intent)
    }

    /**
     * 返回用户ID和令牌；未登录时提示并跳转到登录页面，返回null
     */
    private fun requireLogin(): Pair<String, String>? {
        // All three must hold: the logged-in flag, a non-empty id and a non-empty token; e.g.
        // logged in with a blank token still counts as logged out.
        val userId = sharedPreferencesManager.getUserId()
        val token = sharedPreferencesManager.getToken()
        if (!sharedPreferencesManager.isLoggedIn() || userId.isNullOrEmpty() || token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            // Opens MyActivity on top of this page while the caller simply stops, so the action
            // has to be tapped again after logging in.
            startActivity(Intent(this, MyActivity::class.java))
            return null
        }
        // The null-or-empty checks above let userId and token smart-cast to non-null here.
        return Pair(userId, token)
    }

    /**
     * 登录用户查询本漫画是否已在书架中
     */
    private fun checkFavoriteStatus() {
        val userId = sharedPreferencesManager.getUserId()
        val token = sharedPreferencesManager.getToken()
        // Uses the same test as requireLogin, but silently: a logged-out visitor gets no prompt,
        // and the bookshelf button keeps its layout text.
        if (!sharedPreferencesManager.isLoggedIn() || userId.isNullOrEmpty() || token.isNullOrEmpty()) return
        // Asks for page 0 of the favorites, so only the comics in that one answer are searched for
        // comicId; a failure is only logged.
        comicApiService.getUserFavorites(
            userId,
            token,
            0,
            { comics ->
                runOnUiThread {
                    if (favoriteToggled) return@runOnUiThread
                    // True when any returned comic's id equals comicId.
                    isFavorite = comics.any { it.id == comicId }
                    updateBookshelfButton()
                }
            }
        ) { e ->
            Log.e("ComicDetailActivity", "获取书架状态失败: ${e.message}", e)
        }
    }

    private fun updateBookshelfButton() {
        bookshelfButton.text = if (isFavorite) "已在书架" else "加入书架"
    }

    private fun toggleFavorite() {
        val (userId, token) = requireLogin() ?: return
        // Set before the request goes out and kept even if it fails, so from the first tap on
        // checkFavoriteStatus no longer touches the button.
        favoriteToggled = true
        // The branch reads isFavorite as it is now; it changes only in the success callbacks, so
        // until the server answers, another tap sends the same request again.
        if (isFavorite) {
            comicApiService.removeFavorite(
                userId,
                token,
                comicId,
                {
                    runOnUiThread {
                        isFavorite = false
                        updateBookshelfButton()
                        Toast.makeText(this, "已移出书架", Toast.LENGTH_SHORT).show()
                    }
                }
            ) { e ->
                runOnUiThread {
                    // On failure, isFavorite and the button text stay as they were.
                    Toast.makeText(this, "移出书架失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            comicApiService.addFavorite(
                userId,
                token,
                comicId,
                {
                    runOnUiThread {
                        isFavorite = true
                        updateBookshelfButton()
                        Toast.makeText(this, "已加入书架", Toast.LENGTH_SHORT).show()
                    }
                }
            ) { e ->
                runOnUiThread {
                    Toast.makeText(this, "加入书架失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 礼物列表对话框，点击礼物进入赠送对话框
     */
    private fun showGiftListDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_gift_list, null)
        val giftRecyclerView = dialogView.findViewById<RecyclerView>(R.id.gift_list_recycler_view)
        // Shows three gifts per row.
        giftRecyclerView.layoutManager = GridLayoutManager(this, 3)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // The dialog opens empty and the grid fills when getGiftList answers; on an error, the
        // dialog is closed again with a toast.
        dialog.show()

        comicApiService.getGiftList(
            onSuccess = { gifts ->
                runOnUiThread {
                    // Picking a gift closes this list before the send dialog opens, so only one
                    // dialog is on screen at a time.
                    giftRecyclerView.adapter = GiftAdapter(gifts) { gift ->
                        dialog.dismiss()
                        showGiftSendDialog(gift)
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    Toast.makeText(this, "获取礼物列表失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        )
    }

    /**
     * 赠送礼物对话框：选择数量、填写留言后赠送
     */
    private fun showGiftSendDialog(gift: Gift) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_gift_send, null)
        val giftImage = dialogView.findViewById<ImageView>(R.id.gift_send_image)
        val quantityText = dialogView.findViewById<TextView>(R.id.quantity_text)
        val messageEditText = dialogView.findViewById<EditText>(R.id.message_edit_text)
        // Local to this dialog and captured by the button lambdas; each opening starts again at 1.
        var quantity = 1

        Picasso.get()
            .load(gift.iconUrl)
            .placeholder(R.drawable.nav_bar_bg)
            .error(R.drawable.nav_bar_bg)
            .into(giftImage)
        dialogView.findViewById<TextView>(R.id.gift_send_name).text = gift.name
        dialogView.findViewById<TextView>(R.id.gift_send_price).text = "${gift.price} 金币"
        quantityText.text = quantity.toString()

        dialogView.findViewById<View>(R.id.quantity_decrease_button).setOnClickListener {
            // The count never drops below 1; e.g. at 1 a decrease does nothing, and two increases
            // from 1 show 3 and send num = 3.
            if (quantity > 1) {
                quantity--
                quantityText.text = quantity.toString()
            }
        }
        dialogView.findViewById<View>(R.id.quantity_increase_button).setOnClickListener {
            quantity++
            quantityText.text = quantity.toString()
        }

        // The dialog is created before the send listener is attached, so the success callback can
        // dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        dialogView.findViewById<View>(R.id.send_gift_button).setOnClickListener {
            // Login is checked at send time, not when the dialog opens; a logged-out tap opens
            // MyActivity while this dialog stays open.
            val (userId, token) = requireLogin() ?: return@setOnClickListener
            // The message is trimmed and may be empty; comicId travels as mid.
            comicApiService.sendGift(
                userId = userId,
                userToken = token,
                giftId = gift.id,
                num = quantity,
                mid = comicId,
                text = messageEditText.text.toString().trim(),
                onSuccess = {
                    runOnUiThread {
                        Toast.makeText(this, "赠送成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                },
                onError = { e ->
                    runOnUiThread {
                        // A failed send leaves the dialog open with its quantity and message, so
                        // it can be sent again.
                        Toast.makeText(this, "赠送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        dialog.show()
    }

    private fun loadComments() {
        // Only the first 20 comments are fetched, while the title can still show a larger total
        // from the server.
        comicApiService.getComments(
            comicId = comicId,
            page = 1,
            size = 20,
            onSuccess = { response ->
                runOnUiThread {
                    // Refilled in place because commentAdapter was built on this same list;
                    // notifyDataSetChanged then redraws every row.
                    commentsList.clear()
                    commentsList.addAll(response.list.comments)
                    commentAdapter.notifyDataSetChanged()
                    // Uses the server's total when present, otherwise the loaded count; e.g. a
                    // null total with 7 comments loaded gives 评论 (7).
                    commentsTitle.text = "评论 (${response.total ?: commentsList.size})"
                    // With no comments, the empty icon takes the list's place.
                    if (commentsList.isEmpty()) {
                        emptyCommentsIcon.visibility = View.VISIBLE
                        commentsRecyclerView.visibility = View.GONE
                    } else {
                        emptyCommentsIcon.visibility = View.GONE
                        commentsRecyclerView.visibility = View.VISIBLE
                    }
                }
            },
            onError = { e ->
                Log.e("ComicDetailActivity", "获取评论失败: ${e.message}", e)
            }
        )
    }

    private fun showPostCommentDialog() {
        // Login is required before the dialog even opens, and the id and token captured here are
        // the ones used when sending.
        val (userId, token) = requireLogin() ?: return
        val editText = EditText(this)
        editText.hint = "写下你的评论..."
        AlertDialog.Builder(this)
            .setTitle("发表评论")
            .setView(editText)
            .setPositiveButton("发送") { _, _ ->
                val content = editText.text.toString().trim()
                // Whitespace-only input counts as empty after the trim; the positive button closes
                // the dialog either way, so the user must open it again.
                if (content.isEmpty()) {
                    Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                comicApiService.addComment(
                    comicId = comicId,
                    userId = userId,
                    userToken = token,
                    text = content,
                    onSuccess = {
                        runOnUiThread {
                            Toast.makeText(this, "评论发送成功", Toast.LENGTH_SHORT).show()
                            // On success, page 1 is reloaded so that the new comment and the new
                            // count appear.
                            loadComments()
                        }
                    },
                    onError = { e ->
                        runOnUiThread {
                            Toast.makeText(this, "评论发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
