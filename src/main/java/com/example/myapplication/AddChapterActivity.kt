/*
 * Lets a user create a chapter for a comic and then attach picked images to it. onCreate reads
 * comicId and comicName from the launching intent, and the stored user id and token are read again
 * on each request. Tapping the image area goes through a permission check to the system picker;
 * onActivityResult appends the returned URIs to selectedImageUris and redraws the previews. Submit
 * sends add_comic_chapter, and on code 1 uploadChapterImages starts one multipart POST per
 * selected URI through uploadLocalImageFile. It tallies the results on the main thread and closes
 * the screen when the last upload settles.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class AddChapterActivity : AppCompatActivity() {

    /**
     * The lateinit views are assigned in initComponents, which onCreate calls before
     * setupClickListeners; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var comicApiService: ComicApiService
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etChapterName: EditText
    private lateinit var btnSubmit: Button
    private lateinit var tvComicName: TextView
    private lateinit var llImageSelection: LinearLayout
    private lateinit var ivSelectedImage: ImageView
    private lateinit var llImagePreviews: LinearLayout
    
    /**
     * Stays empty when the intent carries no extra, and submit then sends that empty value as the
     * mid parameter.
     */
    private var comicId: String = ""
    private var comicName: String = ""
    /**
     * Each pick adds to this list and nothing here clears it, so a second pick extends the first;
     * its size at upload time becomes totalCount.
     */
    private val selectedImageUris = mutableListOf<Uri>()
    /**
     * These codes let onActivityResult and onRequestPermissionsResult tell their results apart;
     * each handler ignores any other code.
     */
    private val PICK_IMAGE_REQUEST = 1
    private val REQUEST_READ_EXTERNAL_STORAGE = 2

    private lateinit var sharedPreferencesManager: SharedPreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_add_chapter)

        // 获取传递的数据
        comicId = intent.getStringExtra("comicId") ?: ""
        // The elvis fallbacks mean later code never has to handle null for either field.
        comicName = intent.getStringExtra("comicName") ?: ""
        
        // 初始化API服务和SharedPreferencesManager
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 初始化组件
        initComponents()
        
        // 设置点击监听器
        setupClickListeners()

        Log.d("AddChapterActivity", "新建章节界面已打开，漫画ID: $comicId, 漫画名称: $comicName")
    }

    private fun initComponents() {
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        // Overrides whatever title text the layout declares.
        tvTitle.text = "新增话" // 设置为新增话
        etChapterName = findViewById(R.id.et_chapter_name)
        btnSubmit = findViewById(R.id.btn_submit)
        
        // 设置漫画名称
        tvComicName = findViewById(R.id.tv_comic_name)
        tvComicName.text = "漫画：$comicName"
        
        // 初始化图片选择组件
        llImageSelection = findViewById(R.id.ll_image_selection)
        ivSelectedImage = findViewById(R.id.iv_selected_image)
        llImagePreviews = findViewById(R.id.ll_image_previews)
    }

    private fun setupClickListeners() {
        ivBack.setOnClickListener {
            // finish only schedules closing, so the log call after it still runs.
            finish()
            Log.d("AddChapterActivity", "用户点击了返回按钮")
        }
        
        // 设置图片选择区域点击监听器
        llImageSelection.setOnClickListener {
            // Every tap repeats the check, so a permission revoked in settings is asked for again
            // before the picker opens.
            checkStoragePermission()
        }
        
        // 设置提交按钮点击监听器
        btnSubmit.setOnClickListener {
            // Trimming makes a name of only spaces count as empty, e.g. "  " gives the toast and
            // sends nothing.
            val chapterName = etChapterName.text.toString().trim()
            if (chapterName.isNotEmpty()) {
                // 调用添加章节API
                addComicChapter(comicId, chapterName)
            } else {
                ToastManager.showToast(this, "请输入章节名称")
            }
        }
    }

    private fun checkStoragePermission() {
        // When the permission is already held the picker opens at once. Otherwise it opens from
        // onRequestPermissionsResult once access is granted.
        // Android 13+ refuses READ_EXTERNAL_STORAGE to an app that targets 33 or later; images are READ_MEDIA_IMAGES there.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(permission),
                REQUEST_READ_EXTERNAL_STORAGE
            )
        } else {
            openImagePicker()
        }
    }

    private fun openImagePicker() {
        // EXTRA_ALLOW_MULTIPLE is a hint: pickers that honour it return items in clipData, others
        // return a single URI in data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            // An empty grantResults array, which comes back when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker()
            } else {
                ToastManager.showToast(this, "需要存储权限才能选择图片")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or one with no data leaves the list and previews untouched.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // clipData is checked first, so when a picker fills both fields the single data URI is
            // ignored.
            if (data.clipData != null) {
                // 多选图片
                val count = data.clipData?.itemCount ?: 0
                for (i in 0 until count) {
                    val imageUri = data.clipData?.getItemAt(i)?.uri
                    imageUri?.let {
                        selectedImageUris.add(it)
                    }
                }
            } else if (data.data != null) {
                // 单选图片
                val imageUri = data.data
                selectedImageUris.add(imageUri!!)
            }
            
            // 更新预览
            updateImagePreviews()
            
            Log.d("AddChapterActivity", "图片已选择: ${selectedImageUris.size}张")
        }
    }

    /**
     * Clears and rebuilds the whole strip each time, so the strip matches selectedImageUris.
     */
    private fun updateImagePreviews() {
        // 清空现有预览
        llImagePreviews.removeAllViews()
        
        // 添加选中图片的预览
        for (uri in selectedImageUris) {
            val imageView = ImageView(this)
            // LayoutParams take pixels, so these thumbnails and the 8 margin are raw pixel sizes
            // rather than dp.
            val layoutParams = LinearLayout.LayoutParams(80, 80)
            layoutParams.marginEnd = 8
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.background = getDrawable(R.color.light_gray)
            imageView.clipToOutline = true
            imageView.setImageURI(uri)
            
            llImagePreviews.addView(imageView)
        }
        
        // 如果没有选中图片，显示添加图片按钮
        if (selectedImageUris.isEmpty()) {
            val imageView = ImageView(this)
            val layoutParams = LinearLayout.LayoutParams(80, 80)
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.background = getDrawable(R.color.light_gray)
            imageView.clipToOutline = true
            imageView.setImageResource(R.drawable.ic_add_image)
            
            llImagePreviews.addView(imageView)
        }
    }

    private fun addComicChapter(comicId: String, chapterName: String) {
        // 从SharedPreferences获取用户信息
        val userId = sharedPreferencesManager.getUserId()
        val userToken = sharedPreferencesManager.getToken()
        
        // Null and empty values are both treated as logged out, and no request is sent.
        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty()) {
            ToastManager.showToast(this, "请先登录")
            return
        }
        
        // 构建请求参数
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "mid" to comicId,
            "name" to chapterName
        )
        
        // 构建API URL
        val url = ComicApiService.buildApiUrl("add_comic_chapter", params)
        // 日志中隐藏用户令牌
        Log.d("AddChapterActivity", "添加漫画章节，请求URL: ${url.replace(userToken, "***")}")
        
        // 发送请求
        val request = Request.Builder()
            .url(url)
            .build()
            
        // OkHttp calls both methods on a background thread, which is why every toast and the
        // finish call are posted with runOnUiThread.
        comicApiService.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 在主线程中显示错误信息
                runOnUiThread {
                    ToastManager.showToast(this@AddChapterActivity, "网络请求失败，请稍后重试")
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body becomes an empty string, which JSONObject rejects, so it ends
                    // in the parse-failure toast below.
                    val responseData = response.body?.string() ?: ""
                    // Strips U+FEFF byte order marks, which would otherwise stop JSONObject from
                    // parsing text that starts with one.
                    val cleanResponseData = responseData.replace("\uFEFF", "")
                    
                    Log.d("AddChapterActivity", "添加漫画章节API返回JSON: $cleanResponseData")
                    
                    val jsonObject = JSONObject(cleanResponseData)
                    // getInt throws when code is absent or not numeric, which lands in the catch;
                    // msg falls back to a default text instead.
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.optString("msg", "添加章节失败")
                    
                    // The id is looked up in a fixed order: chapter_id, id, data.chapter_id,
                    // data.id. The first non-empty one wins, so {"code":1,"data":{"id":"42"}}
                    // yields 42.
                    if (code == 1) {
                        // 添加成功，获取新添加的章节ID
                        var chapterId = jsonObject.optString("chapter_id", "")
                        
                        // 如果没有直接获取到chapter_id字段，尝试从其他可能的字段获取
                        if (chapterId.isEmpty()) {
                            // 尝试使用id字段
                            chapterId = jsonObject.optString("id", "")
                        }
                        
                        // 如果仍然没有获取到，尝试从data字段中获取
                        if (chapterId.isEmpty() && jsonObject.has("data")) {
                            val data = jsonObject.optJSONObject("data")
                            if (data != null) {
                                chapterId = data.optString("chapter_id", "")
                                if (chapterId.isEmpty()) {
                                    chapterId = data.optString("id", "")
                                }
                            }
                        }
                        
                        Log.d("AddChapterActivity", "章节添加成功，章节ID: $chapterId")
                        
                        // 在主线程中上传图片或显示成功信息
                        runOnUiThread {
                            // 检查是否有选中的图片需要上传
                            if (selectedImageUris.isNotEmpty() && chapterId.isNotEmpty()) {
                                // 上传图片
                                uploadChapterImages(chapterId)
                            } else {
                                ToastManager.showToast(this@AddChapterActivity, "章节添加成功")
                                finish()
                            }
                        }
                    } else {
                        // 添加失败，显示错误信息
                        runOnUiThread {
                            ToastManager.showToast(this@AddChapterActivity, msg)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("AddChapterActivity", "解析添加章节响应失败: ${e.message}", e)
                    // 在主线程中显示错误信息
                    runOnUiThread {
                        ToastManager.showToast(this@AddChapterActivity, "解析响应失败")
                    }
                }
            }
        })
    }

    /**
     * Starts every upload at once without waiting for earlier ones, then relies on the per-image
     * callbacks to decide when the screen may close.
     */
    private fun uploadChapterImages(chapterId: String) {
        // 从SharedPreferences获取用户信息
        val userId = sharedPreferencesManager.getUserId()
        val userToken = sharedPreferencesManager.getToken()
        
        // Credentials are checked again here, because they are read afresh rather than passed in
        // from addComicChapter.
        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty() || selectedImageUris.isEmpty()) {
            return
        }
        
        var uploadCount = 0
        var successCount = 0
        // Captured before the loop so the completion test compares against a fixed count while
        // callbacks arrive in any order.
        val totalCount = selectedImageUris.size
        
        // 上传每张图片
        for (uri in selectedImageUris) {
            // Each callback runs when its own upload settles, on an OkHttp thread; the counters are
            // changed on the main thread only. Failures count too, so uploadCount reaches totalCount
            // exactly once and the screen closes once. Example: with 3 images and 2 successes, the
            // partial-failure toast is shown.
            uploadLocalImageFile(userId, userToken, chapterId, uri) { success -> runOnUiThread {
                uploadCount++
                if (success) {
                    successCount++
                }
                
                // 当所有图片都上传完成后
                if (uploadCount == totalCount) {
                    // Example: with 2 images that both fail, successCount stays 0 when uploadCount
                    // reaches 2, so the third toast is shown.
                    if (successCount == totalCount) {
                        ToastManager.showToast(this@AddChapterActivity, "章节和图片添加成功")
                    } else if (successCount > 0) {
                        ToastManager.showToast(this@AddChapterActivity, "部分图片上传失败，请稍后重试")
                    } else {
                        ToastManager.showToast(this@AddChapterActivity, "图片上传失败，请稍后重试")
                    }
                    finish()
                }
            } }
        }
    }

    /**
     * Each path through this method ends in exactly one callback call: a preparation error, a
     * network failure, or a response that is parsed as success or failure. The caller's counting
     * depends on that.
     */
    private fun uploadLocalImageFile(userId: String, userToken: String, chapterId: String, uri: Uri, callback: (Boolean) -> Unit) {
        try {
            // 将URI转换为文件
            val inputStream = contentResolver.openInputStream(uri)
            // Bytes are copied unchanged into cacheDir. The file name ends in .jpg and the part
            // below is sent as image/jpeg whatever format was picked; the index keeps images copied
            // in the same millisecond from overwriting one another before OkHttp reads them.
            val file = File(cacheDir, "temp_image_${System.currentTimeMillis()}_${selectedImageUris.indexOf(uri)}.jpg")
            val outputStream = FileOutputStream(file)
            // If openInputStream returns null, the temp file stays empty (0 bytes) and is still
            // uploaded. Both streams are closed also when the copy throws.
            inputStream.use { input -> outputStream.use { input?.copyTo(it) } }
            
            Log.d("AddChapterActivity", "准备上传图片文件: ${file.absolutePath}, 大小: ${file.length()}字节")
            
            // 使用upload_chapter_image接口上传本地图片
            // 构建multipart请求体
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.name, RequestBody.create("image/jpeg".toMediaTypeOrNull(), file))
                .build()
            
            // 构建请求URL
            val httpUrlBuilder = HttpUrl.Builder()
                .scheme("https")
                .host("comic-api.example")
                .addPathSegment("app_management_api.php")
                .addQueryParameter("action", "upload_chapter_image")
                .addQueryParameter("user_id", userId)
                .addQueryParameter("user_token", userToken)
                .addQueryParameter("chapter_id", chapterId)
            
            // The request URL is whatever ComicApiService.backendUrl returns for the built
            // address.
            val request = Request.Builder()
                .url(ComicApiService.backendUrl(httpUrlBuilder.build().toString()))
                .post(requestBody)
                .build()
            
            // 日志中隐藏用户令牌
            val logUrl = request.url.newBuilder().setQueryParameter("user_token", "***").build()
            Log.d("AddChapterActivity", "上传本地图片文件到章节图片API，请求URL: $logUrl")
            
            // 异步发送上传请求
            comicApiService.client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The temp copy is removed on failure as well, so failed uploads do not pile
                    // up in cacheDir.
                    file.delete()
                    Log.e("AddChapterActivity", "上传本地图片文件失败: ${e.message}", e)
                    callback(false)
                }
                
                override fun onResponse(call: Call, response: Response) {
                    // The image has been sent, so its cache copy is no longer needed.
                    file.delete()
                    try {
                        val responseData = response.body?.string() ?: ""
                        val cleanResponseData = responseData.replace("\uFEFF", "")
                        
                        // The HTTP status is only logged; success is judged by the JSON code
                        // alone, so any status with code 1 counts as uploaded.
                        Log.d("AddChapterActivity", "上传本地图片文件API返回状态码: ${response.code}")
                        Log.d("AddChapterActivity", "上传本地图片文件API返回JSON: $cleanResponseData")
                        
                        val jsonObject = JSONObject(cleanResponseData)
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.optString("msg", "未知错误")
                        
                        if (code == 1) {
                            Log.d("AddChapterActivity", "本地图片文件上传成功")
                            callback(true)
                        } else {
                            Log.e("AddChapterActivity", "本地图片文件上传失败，服务器返回错误: $msg")
                            callback(false)
                        }
                    } catch (e: Exception) {
                        Log.e("AddChapterActivity", "解析上传本地图片文件响应失败: ${e.message}", e)
                        callback(false)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("AddChapterActivity", "准备上传本地图片文件失败: ${e.message}", e)
            callback(false)
        }
    }
}
