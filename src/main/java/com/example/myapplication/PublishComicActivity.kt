/*
 * Shows the signed-in user's own comics and links to the screens for publishing a new comic,
 * adding chapters and managing chapters. onCreate creates the API service and preferences manager,
 * binds the views, attaches click handlers and then calls loadMyWorks, which reads the stored user
 * id and token, sends an asynchronous OkHttp request and parses the JSON reply into Comic objects.
 * The reply is handled off the main thread, and every view change is posted back with
 * runOnUiThread. Each card's two buttons pass the comic's id and name as extras to the chapter
 * screens.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.model.Comic
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Holds no list state of its own; the adapter owns the current Comic list, and the two container
 * views are switched between list and empty state.
 */
class PublishComicActivity : AppCompatActivity() {

    // 组件初始化
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var rvMyWorks: RecyclerView
    /**
     * Shown instead of rvMyWorks whenever the request fails, the reply cannot be parsed or no
     * comics are found.
     */
    private lateinit var llNoWorks: LinearLayout
    private lateinit var tvNoWorks: TextView
    private lateinit var llPublishButton: LinearLayout

    // 其他初始化
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    /**
     * Starts with an empty list and is filled only through updateData after a successful load.
     */
    private lateinit var myWorksAdapter: MyWorksAdapter

    /**
     * The call order matters: initComponents must run before setupClickListeners and loadMyWorks,
     * because both touch lateinit views and the adapter, and touching them earlier would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_publish_comic)

        // 初始化
        comicApiService = ComicApiService()
        // The stored user id and token are read from here when loadMyWorks builds the request.
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 初始化控件
        initComponents()
        
        // 设置点击事件
        setupClickListeners()
        
        // 加载我的漫画列表
        loadMyWorks()

        Log.d("PublishComicActivity", "发布漫画界面已打开")
    }

    /**
     * 初始化控件
     */
    private fun initComponents() {
        // 顶部栏
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        tvTitle.text = "发布漫画"
        
        // 我的作品列表
        rvMyWorks = findViewById(R.id.rv_my_works)
        llNoWorks = findViewById(R.id.ll_no_works)
        tvNoWorks = findViewById(R.id.tv_no_works)
        
        // 发布按钮
        llPublishButton = findViewById(R.id.ll_publish_button)
        
        // 初始化作品列表适配器
        myWorksAdapter = MyWorksAdapter(emptyList())
        // The RecyclerView needs a layout manager before it shows any rows, so one is set here
        // alongside the empty adapter.
        rvMyWorks.layoutManager = LinearLayoutManager(this)
        rvMyWorks.adapter = myWorksAdapter
    }

    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 返回按钮点击事件
        ivBack.setOnClickListener {
            // Closes this screen and returns to the previous one in the back stack.
            finish()
            Log.d("PublishComicActivity", "用户点击了返回按钮")
        }
        
        // 发布新漫画按钮点击事件
        llPublishButton.setOnClickListener {
            // Opens the new-comic screen. This screen's list is loaded only from onCreate, so it
            // is not reloaded when the user comes back.
            val intent = Intent(this, PublishNewComicActivity::class.java)
            startActivity(intent)
            Log.d("PublishComicActivity", "用户点击了发布新漫画按钮，跳转到发布新漫画界面")
        }
    }


    /**
     * 加载我的漫画列表
     */
    private fun loadMyWorks() {
        // Both values come from stored preferences; a missing or empty one means the user is
        // treated as signed out.
        val user_id = sharedPreferencesManager.getUserId()
        val user_token = sharedPreferencesManager.getToken()
        
        // Stops before any network call, so neither the list nor the empty view is changed and
        // both keep their layout defaults.
        if (user_id.isNullOrEmpty() || user_token.isNullOrEmpty()) {
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
            return
        }
        
        // 构建API URL
        val params = mapOf(
            "user_id" to user_id,
            "user_token" to user_token,
            "type" to "comic"
        )
        // The parameters are sent in the URL, and the token is part of it, so it is masked before
        // the URL is logged below.
        val url = ComicApiService.buildApiUrl("get_my_works", params)
        
        // 日志中隐藏令牌
        Log.d("PublishComicActivity", "加载我的漫画，请求URL: ${url.replace(user_token, "***")}")
        
        // 发送请求
        val request = Request.Builder()
            .url(url)
            .build()
        
        // enqueue returns at once, and the callback runs on an OkHttp worker thread, not the main
        // thread.
        comicApiService.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The toast and visibility change must run on the main thread, so they are posted
                // to it.
                runOnUiThread {
                    ToastManager.showToast(this@PublishComicActivity, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT)
                    showNoWorksView()
                }
            }

            // Every path ends in exactly one UI update: the list, the empty view or an error toast
            // plus the empty view.
            override fun onResponse(call: Call, response: Response) {
                try {
                    // 清理JSON数据中的特殊字符
                    val jsonString = response.body?.string()?.replace("\uFEFF", "") ?: ""
                    Log.d("PublishComicActivity", "获取我的漫画API返回JSON: $jsonString")
                    
                    // Any parse error here or below, including a missing "code" field, is caught
                    // at the end and shown as a parse failure.
                    val json = JSONObject(jsonString)
                    
                    // Only code 1 counts as success. For example,
                    // {"code":1,"list":{"works":{"comics":[{"id":"7","name":"A","pic":"c.jpg"}]}}}
                    // yields one Comic with id "7", name "A" and cover "c.jpg".
                    if (json.getInt("code") == 1) {
                        val works = mutableListOf<Comic>()
                        
                        // 解析响应格式 (list.works.comics)
                        if (json.has("list") && !json.isNull("list")) {
                            val listObj = json.getJSONObject("list")
                            if (listObj.has("works") && !listObj.isNull("works")) {
                                val worksObj = listObj.getJSONObject("works")
                                if (worksObj.has("comics") && !worksObj.isNull("comics")) {
                                    val comicsArray = worksObj.getJSONArray("comics")
                                    // optString gives "" for any missing id, name or pic, so an
                                    // incomplete entry still becomes a Comic rather than being
                                    // skipped.
                                    for (i in 0 until comicsArray.length()) {
                                        val workJson = comicsArray.getJSONObject(i)
                                        val work = Comic(
                                            id = workJson.optString("id", ""),
                                            name = workJson.optString("name", ""),
                                            coverImage = workJson.optString("pic", "")
                                            // 其他字段使用默认值
                                        )
                                        works.add(work)
                                    }
                                }
                            }
                        }
                        
                        // 未解析到作品时尝试 data.works.comics
                        if (works.isEmpty() && json.has("data") && !json.isNull("data")) {
                            // Reached only when the list.works.comics path produced no entries, so
                            // comics under data.works.comics are read only if that first path is
                            // empty and are never merged with it.
                            val data = json.getJSONObject("data")
                            if (data.has("works") && !data.isNull("works")) {
                                val worksObj = data.getJSONObject("works")
                                if (worksObj.has("comics") && !worksObj.isNull("comics")) {
                                    val comicsArray = worksObj.getJSONArray("comics")
                                    for (i in 0 until comicsArray.length()) {
                                        val workJson = comicsArray.getJSONObject(i)
                                        val work = Comic(
                                            id = workJson.optString("id", ""),
                                            name = workJson.optString("name", ""),
                                            coverImage = workJson.optString("pic", "")
                                            // 其他字段使用默认值
                                        )
                                        works.add(work)
                                    }
                                }
                            }
                        }
                        
                        // The whole list is built on the worker thread and handed to the adapter
                        // in a single main-thread step.
                        runOnUiThread {
                            if (works.isNotEmpty()) {
                                showWorksListView(works)
                            } else {
                                showNoWorksView()
                            }
                        }
                    } else {
                        // Uses the server's "msg" text for the toast if present, otherwise the
                        // fallback text.
                        val message = json.optString("msg", "获取作品列表失败")
                        Log.e("PublishComicActivity", "获取作品列表失败: $message")
                        runOnUiThread {
                            ToastManager.showToast(this@PublishComicActivity, message, Toast.LENGTH_SHORT)
                            showNoWorksView()
                        }
                    }
                } catch (e: Exception) {
                    // Also catches non-JSON replies and wrong field types, for example "comics"
                    // not being an array.
                    Log.e("PublishComicActivity", "解析作品列表失败: ${e.message}", e)
                    runOnUiThread {
                        ToastManager.showToast(this@PublishComicActivity, "解析作品列表失败", Toast.LENGTH_SHORT)
                        showNoWorksView()
                    }
                }
            }
        })
    }

    /**
     * 显示作品列表视图
     */
    private fun showWorksListView(works: List<Comic>) {
        // Switches visibility before swapping the data so the list view is shown along with its
        // new rows.
        rvMyWorks.visibility = View.VISIBLE
        llNoWorks.visibility = View.GONE
        myWorksAdapter.updateData(works)
    }

    /**
     * 显示无作品视图
     */
    private fun showNoWorksView() {
        // Leaves the adapter's old data in place; it is only hidden.
        rvMyWorks.visibility = View.GONE
        llNoWorks.visibility = View.VISIBLE
    }


    /**
     * 跳转到新增章节界面
     */
    private fun navigateToAddChapterActivity(comicId: String, comicName: String) {
        // Both screens receive the same two extras, "comicId" and "comicName", which they must
        // read under these exact keys.
        val intent = Intent(this, AddChapterActivity::class.java).apply {
            putExtra("comicId", comicId)
            putExtra("comicName", comicName)
        }
        startActivity(intent)
        Log.d("PublishComicActivity", "跳转到新增章节界面，漫画ID: $comicId, 漫画名称: $comicName")
    }

    /**
     * 跳转到章节管理界面
     */
    private fun navigateToChapterManagementActivity(comicId: String, comicName: String) {
        // Opens chapter management for the chosen comic; the card's delete button leads here.
        val intent = Intent(this, ChapterManagementActivity::class.java).apply {
            putExtra("comicId", comicId)
            putExtra("comicName", comicName)
        }
        startActivity(intent)
        Log.d("PublishComicActivity", "跳转到章节管理界面，漫画ID: $comicId, 漫画名称: $comicName")
    }

    /**
     * 作品列表适配器
     */
    private inner class MyWorksAdapter(private var works: List<Comic>) : 
        RecyclerView.Adapter<MyWorksAdapter.MyWorkViewHolder>() {

        /**
         * Looks up the row views once per inflated item so that rebinding does not search the
         * layout again.
         */
        inner class MyWorkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvWorkName: TextView = itemView.findViewById(R.id.tv_work_name)
            val tvWorkAuthor: TextView = itemView.findViewById(R.id.tv_work_author)
            val tvWorkStatus: TextView = itemView.findViewById(R.id.tv_work_status)
            val llEditWork: LinearLayout = itemView.findViewById(R.id.ll_edit_work)
            val llDeleteWork: LinearLayout = itemView.findViewById(R.id.ll_delete_work)
        }

        /**
         * Passing parent with attachToRoot false applies the item layout params without adding the
         * view twice; the RecyclerView attaches it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyWorkViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_work, parent, false)
            return MyWorkViewHolder(view)
        }

        /**
         * Rows are recycled, so the listeners are reset on every bind and each one captures the
         * Comic for the current position.
         */
        override fun onBindViewHolder(holder: MyWorkViewHolder, position: Int) {
            val work = works[position]
            
            // 设置作品信息
            holder.tvWorkName.text = work.name
            // Author and status are fixed texts; Comic is built here from only id, name and cover.
            holder.tvWorkAuthor.text = "作者：未知"
            holder.tvWorkStatus.text = "状态：连载中"
            
            // 设置修改按钮点击事件 - 跳转到新增章节界面
            holder.llEditWork.setOnClickListener {
                // The card's edit button leads to the add-chapter screen.
                navigateToAddChapterActivity(work.id, work.name)
            }
            
            // 设置删除按钮点击事件 - 跳转到章节管理界面
            holder.llDeleteWork.setOnClickListener {
                // The card's delete button leads to the chapter-management screen rather than
                // removing anything.
                navigateToChapterManagementActivity(work.id, work.name)
            }
        }

        /**
         * Drives how many times onBindViewHolder is called; zero leaves the list blank.
         */
        override fun getItemCount(): Int = works.size

        /**
         * Replaces the reference, not the contents, and redraws every row, since no per-item
         * change events are sent.
         */
        fun updateData(newWorks: List<Comic>) {
            works = newWorks
            notifyDataSetChanged()
        }
    }
}
