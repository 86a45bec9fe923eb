/*
 * Shows one comic's name as a header and loads its chapters into a vertical list. onCreate reads
 * the intent extras, binds the views, wires the back button and only then requests chapters. The
 * list arrives asynchronously and is shown by installing a new adapter on the main thread. A
 * failure produces only a log line and a toast.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ChapterAdapter
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager

/**
 * Header and chapter list for one comic, identified by the "comicId" and "comicName" extras.
 */
class ChapterManagementActivity : AppCompatActivity() {
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvComicName: TextView
    private lateinit var rvChapters: RecyclerView
    
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    /**
     * Both fields stay "" when the extra is absent. The request is still sent with an empty id,
     * and the header then reads "漫画：" alone.
     */
    private var comicId: String = ""
    private var comicName: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        supportActionBar?.hide()
        setContentView(R.layout.activity_chapter_management)
        
        // 获取传递的参数
        comicId = intent.getStringExtra("comicId") ?: ""
        comicName = intent.getStringExtra("comicName") ?: ""
        
        // 初始化服务
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 初始化组件
        initComponents()
        
        // 设置点击监听器
        setupClickListeners()
        
        Log.d("ChapterManagementActivity", "章节管理界面已打开，漫画ID: $comicId, 漫画名称: $comicName")
        
        // 加载章节列表
        loadChapters()
    }
    
    /**
     * 初始化组件
     */
    private fun initComponents() {
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        tvComicName = findViewById(R.id.tv_comic_name)
        rvChapters = findViewById(R.id.chapter_list_recycler_view)
        // The RecyclerView needs a layout manager before it can lay out any items from the adapter
        // set in loadChapters.
        rvChapters.layoutManager = LinearLayoutManager(this)
        
        tvTitle.text = "管理话"
        tvComicName.text = "漫画：$comicName"
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            finish()
            Log.d("ChapterManagementActivity", "用户点击了返回按钮")
        }
    }
    
    /**
     * 加载章节列表
     */
    private fun loadChapters() {
        Log.d("ChapterManagementActivity", "加载章节列表，漫画ID: $comicId")
        // The second argument is passed as "", and the two lambdas are the success and error
        // callbacks.
        comicApiService.getChapterList(comicId, "", { response ->
            val chapters = response.chapters
            runOnUiThread {
                // Each successful load installs a fresh adapter, replacing any earlier list.
                // Tapping a chapter only logs its name and id.
                rvChapters.adapter = ChapterAdapter(chapters) { chapter ->
                    Log.d("ChapterManagementActivity", "点击章节: ${chapter.name}, ID: ${chapter.id}")
                }
            }
        }, { e ->
            Log.e("ChapterManagementActivity", "加载章节列表失败: ${e.message}")
            // The toast goes through runOnUiThread, so it is shown on the main thread whichever
            // thread runs the error callback.
            runOnUiThread { ToastManager.showToast(this, "加载章节列表失败，请稍后重试") }
        })
    }
}
