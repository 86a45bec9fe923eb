/*
 * Shows one comic's chapter list. The comic id, name and cover come in as intent extras, the name
 * becomes the title, and chapters are requested from ComicApiService only when the id is
 * non-empty. The request's callbacks switch to the UI thread, hide the progress bar, and then
 * either install a new ChapterAdapter over the xid-sorted chapters or show an error text. Tapping
 * a chapter opens ChapterReadActivity with the chapter id, chapter name and comic id.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterAdapter
import com.example.myapplication.model.ComicChapter
import com.example.myapplication.network.ComicApiService

class ComicCatalogActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var chaptersRecyclerView: RecyclerView
    private lateinit var chaptersTitleTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView

    private lateinit var comicId: String
    private lateinit var comicName: String
    private lateinit var comicCover: String

    private lateinit var comicApiService: ComicApiService
    private lateinit var chaptersAdapter: ChapterAdapter
    /**
     * Assigned only when a fetch returns at least one chapter, so reading it before then throws.
     */
    private lateinit var chaptersList: List<ComicChapter>

    companion object {
        const val EXTRA_COMIC_ID = "comic_id"
        const val EXTRA_COMIC_NAME = "comic_name"
        const val EXTRA_COMIC_COVER = "comic_cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_catalog)

        // 隐藏 ActionBar
        supportActionBar?.hide()

        // 初始化服务
        comicApiService = ComicApiService()

        // 初始化UI
        initUI()

        // 获取传递过来的数据
        comicId = intent.getStringExtra(EXTRA_COMIC_ID) ?: ""
        comicName = intent.getStringExtra(EXTRA_COMIC_NAME) ?: ""
        comicCover = intent.getStringExtra(EXTRA_COMIC_COVER) ?: ""

        // 设置标题
        titleTextView.text = comicName

        // 设置RecyclerView
        chaptersRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // An empty adapter is attached at once so the list has an adapter before any data arrives.
        // Its click handler matches the one used after loading.
        chaptersAdapter = ChapterAdapter(emptyList()) { chapter ->
            // 处理章节点击事件 - 跳转到阅读页面
            val intent = Intent(this, ChapterReadActivity::class.java)
            intent.putExtra("chapter_id", chapter.id)
            intent.putExtra("chapter_name", chapter.name)
            intent.putExtra("comic_id", comicId)
            startActivity(intent)
        }
        chaptersRecyclerView.adapter = chaptersAdapter

        // 获取章节列表
        if (comicId.isNotEmpty()) {
            fetchChapterList(comicId)
        }
    }

    /**
     * Must run before the title or list are touched in onCreate, because it assigns the lateinit
     * views they use.
     */
    private fun initUI() {
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.page_title)
        chaptersRecyclerView = findViewById(R.id.chapters_recycler_view)
        chaptersTitleTextView = findViewById(R.id.chapters_title)
        progressBar = findViewById(R.id.loading_progress)
        errorTextView = findViewById(R.id.error_text)

        // 设置返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * The callbacks may come from any thread, so each one wraps its view changes in runOnUiThread.
     */
    private fun fetchChapterList(comicId: String) {
        // 获取漫画的所有章节列表
        comicApiService.getChapterList(
            comicId = comicId,
            sort = "",
            onSuccess = { chapterResponse ->
                runOnUiThread {
                    progressBar.visibility = View.GONE

                    // 处理章节列表
                    val chapters = if (chapterResponse.chapters.isNullOrEmpty()) {
                        chapterResponse.data?.chapters ?: emptyList()
                    } else {
                        chapterResponse.chapters
                    }

                    if (chapters.isNotEmpty()) {
                        // 对章节按 xid 数字排序
                        chaptersList = chapters.sortedWith(ComicCatalogComparator())

                        // 重新设置适配器，使用排序后的数据
                        chaptersAdapter = ChapterAdapter(chaptersList) { chapter ->
                            // 处理章节点击事件
                            val intent = Intent(this, ChapterReadActivity::class.java)
                            intent.putExtra("chapter_id", chapter.id)  // 把当前章节ID传过去
                            intent.putExtra("chapter_name", chapter.name)
                            intent.putExtra("comic_id", comicId)
                            startActivity(intent)
                        }
                        chaptersRecyclerView.adapter = chaptersAdapter

                        // The header shows the count of sorted chapters, including any with
                        // non-numeric xids.
                        chaptersTitleTextView.text = "共 ${chaptersList.size} 章"
                        chaptersRecyclerView.visibility = View.VISIBLE
                        errorTextView.visibility = View.GONE
                    } else {
                        chaptersRecyclerView.visibility = View.GONE
                        errorTextView.visibility = View.VISIBLE
                        errorTextView.text = "没有找到章节数据"
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    // Network or parse errors hide the list and show the exception message.
                    progressBar.visibility = View.GONE
                    chaptersRecyclerView.visibility = View.GONE
                    errorTextView.visibility = View.VISIBLE
                    errorTextView.text = "获取章节列表失败: ${e.message}"
                }
            }
        )
    }
}
