/*
 * Shows a full-screen dialog, anchored to the bottom, where the user types a keyword, runs a comic
 * search through ComicApiService and sees the results in a list; tapping a result passes that
 * Comic to the caller's callback and closes the dialog. onCreate has to run first, because it sets
 * up the window, the service, the view references and the adapter before any click listener can
 * start a search. Search callbacks are posted to the main looper. There they refill the shared
 * comicList that the adapter reads from, and switch between the loading spinner, the list and the
 * empty message.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.model.Comic
import com.example.myapplication.network.ComicApiService

/**
 * 漫画选择弹窗
 */
class ComicSelectionDialog(
    context: Context,
    private val onComicSelected: (Comic) -> Unit
) : Dialog(context) {

    private lateinit var btnClose: Button
    private lateinit var etSearchComic: EditText
    private lateinit var btnSearch: Button
    private lateinit var rvComicList: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var comicAdapter: ComicAdapter
    private lateinit var comicApiService: ComicApiService
    /**
     * The adapter is given this same list instance, so new results are shown by changing it in
     * place and notifying the adapter, never by assigning a new list.
     */
    private var comicList: MutableList<Comic> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_comic)

        // 设置对话框样式，使其从底部弹出
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // The window fills the screen on both axes, so the layout decides where the visible
            // panel sits; bottom gravity and the animation style make it slide in from below.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(android.view.Gravity.BOTTOM)
            attributes?.windowAnimations = R.style.DialogBottomAnimation
        }

        // 初始化API服务
        comicApiService = ComicApiService()

        // 初始化视图
        initViews()

        // 初始化RecyclerView
        initRecyclerView()

        // 设置点击事件
        setListeners()
    }

    private fun initViews() {
        btnClose = findViewById(R.id.btn_close)
        etSearchComic = findViewById(R.id.et_search_comic)
        btnSearch = findViewById(R.id.btn_search)
        rvComicList = findViewById(R.id.rv_comic_list)
        loadingProgress = findViewById(R.id.loading_progress)
        tvEmpty = findViewById(R.id.tv_empty)
    }

    private fun initRecyclerView() {
        // The callback fires before dismiss, so the caller receives the comic while the dialog is
        // still showing.
        comicAdapter = ComicAdapter(comicList, onItemClick = { comic ->
            // 选择漫画，通知外部并关闭对话框
            onComicSelected(comic)
            dismiss()
        })
        rvComicList.layoutManager = LinearLayoutManager(context)
        rvComicList.adapter = comicAdapter
    }

    private fun setListeners() {
        // 关闭按钮
        btnClose.setOnClickListener {
            dismiss()
        }

        // 搜索按钮
        btnSearch.setOnClickListener {
            searchComics()
        }
    }

    private fun searchComics() {
        val keyword = etSearchComic.text.toString().trim()
        // Blank or whitespace-only input does nothing: no spinner appears, no request is sent and
        // the previous results stay.
        if (keyword.isEmpty()) {
            return
        }

        // 显示加载动画
        showLoading()

        // 执行搜索
        comicApiService.searchComics(
            keyword = keyword,
            onSuccess = { responses ->
                Handler(Looper.getMainLooper()).post {
                    // Posting to the main looper keeps all view and adapter updates on the UI
                    // thread, whatever thread the service calls back on.
                    hideLoading()
                    comicList.clear()
                    // Each response carries its own comicList, and the lists are joined in order;
                    // for example, responses with 3 and 2 comics give 5 rows.
                    val newComics = mutableListOf<Comic>()
                    responses.forEach { response ->
                        newComics.addAll(response.comicList)
                    }
                    comicList.addAll(newComics)
                    comicAdapter.notifyDataSetChanged()

                    // showLoading hid the list, so one of these two branches has to run to make
                    // either the list or the empty text visible again.
                    if (newComics.isEmpty()) {
                        showEmptyState()
                    } else {
                        hideEmptyState()
                    }
                }
            },
            onError = { error ->
                Handler(Looper.getMainLooper()).post {
                    hideLoading()
                    // On failure the old entries stay in comicList but are hidden behind the empty
                    // message, and only the log records the error text.
                    showEmptyState()
                    Log.e("ComicSelectionDialog", "搜索漫画失败: ${error.message}")
                }
            }
        )
    }

    private fun showLoading() {
        loadingProgress.visibility = View.VISIBLE
        // Hiding both the list and the empty text leaves only the spinner visible until a callback
        // decides which one to show.
        rvComicList.visibility = View.GONE
        tvEmpty.visibility = View.GONE
    }

    private fun hideLoading() {
        loadingProgress.visibility = View.GONE
    }

    private fun showEmptyState() {
        tvEmpty.visibility = View.VISIBLE
        rvComicList.visibility = View.GONE
    }

    private fun hideEmptyState() {
        tvEmpty.visibility = View.GONE
        rvComicList.visibility = View.VISIBLE
    }
}
