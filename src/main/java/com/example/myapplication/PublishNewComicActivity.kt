/*
 * Collects a new comic's name, description, category, tag and cover image, checks them, and
 * uploads them together as one multipart POST. The category and tag lists come from
 * ComicApiService and are shown in list dialogs. The chosen ids are kept in selectedCategoryId and
 * selectedTagId, and the picked image in selectedCoverUri; publishComic reads all three. Picking a
 * cover first passes a permission check and then opens the system picker, whose answer arrives in
 * onActivityResult. The upload copies the cover into the cache directory, sends it with the stored
 * user id and token, and closes the screen when the server answers code 1.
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
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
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

class PublishNewComicActivity : AppCompatActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etComicName: EditText
    private lateinit var etComicDescription: EditText
    private lateinit var llCategorySelection: LinearLayout
    private lateinit var tvSelectedCategory: TextView
    private lateinit var llTagSelection: LinearLayout
    private lateinit var tvSelectedTag: TextView
    private lateinit var ivCoverImage: ImageView
    private lateinit var btnPublish: Button

    /**
     * Both are assigned in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager

    /**
     * An empty string means nothing has been chosen yet. Only a dialog item click sets these, and
     * publishComic refuses to submit while either one is empty.
     */
    private var selectedCategoryId: String = ""
    private var selectedTagId: String = ""
    /**
     * Stays null until the picker returns RESULT_OK with data; publishComic stops with a toast
     * while it is null.
     */
    private var selectedCoverUri: Uri? = null

    /**
     * The two request codes must differ so that each result callback can match only its own
     * request.
     */
    private val PICK_IMAGE_REQUEST = 1
    private val REQUEST_READ_EXTERNAL_STORAGE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The layout brings its own back arrow and title view in place of the action bar.
        supportActionBar?.hide()
        
        setContentView(R.layout.activity_publish_new_comic)
        
        // 初始化API服务和本地存储
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 初始化UI组件
        initComponents()
        
        // 设置点击监听器
        setupClickListeners()
        
        Log.d("PublishNewComicActivity", "发布新漫画界面已打开")
    }
    
    /**
     * 初始化UI组件
     */
    private fun initComponents() {
        // 初始化自定义标题栏
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        
        // 设置标题文本
        tvTitle.text = "发布新漫画"
        
        // 初始化表单组件
        etComicName = findViewById(R.id.et_comic_name)
        etComicDescription = findViewById(R.id.et_comic_description)
        llCategorySelection = findViewById(R.id.ll_category_selection)
        tvSelectedCategory = findViewById(R.id.tv_selected_category)
        llTagSelection = findViewById(R.id.ll_tag_selection)
        tvSelectedTag = findViewById(R.id.tv_selected_tag)
        ivCoverImage = findViewById(R.id.iv_cover_image)
        btnPublish = findViewById(R.id.btn_publish)
    }
    
    private fun setupClickListeners() {
        // 返回按钮点击事件
        ivBack.setOnClickListener {
            // finish only schedules the activity to close, so the log line below still runs.
            finish()
            Log.d("PublishNewComicActivity", "用户点击了返回按钮")
        }
        
        // 分类选择按钮点击事件
        llCategorySelection.setOnClickListener {
            showCategorySelectionDialog()
        }
        
        // 标签选择按钮点击事件
        llTagSelection.setOnClickListener {
            showTagSelectionDialog()
        }
        
        // 封面图片按钮点击事件
        ivCoverImage.setOnClickListener {
            checkStoragePermission()
        }
        
        // 发布按钮点击事件
        btnPublish.setOnClickListener {
            publishComic()
        }
    }
    
    /**
     * 检查存储权限
     */
    private fun checkStoragePermission() {
        // Without the permission, the picker opens only after the user grants it in
        // onRequestPermissionsResult.
        // Android 13+ refuses READ_EXTERNAL_STORAGE to an app that targets 33 or later; images are READ_MEDIA_IMAGES there.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        // When permission is missing, the picker is not opened here; the outcome goes through
        // onRequestPermissionsResult with REQUEST_READ_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, permission) 
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, 
                arrayOf(permission), 
                REQUEST_READ_EXTERNAL_STORAGE)
        } else {
            openImagePicker()
        }
    }
    
    /**
     * 打开图片选择器
     */
    private fun openImagePicker() {
        // ACTION_PICK on the external images collection returns a content Uri of the chosen image
        // to onActivityResult.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_READ_EXTERNAL_STORAGE -> {
                // grantResults is empty when the request is interrupted. Only index 0 is checked
                // because exactly one permission is requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker()
                } else {
                    ToastManager.showToast(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT)
                }
            }
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing Uri leaves any earlier cover and its preview untouched.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            selectedCoverUri = data.data
            // 更新ImageView显示选中的图片
            ivCoverImage.setImageURI(selectedCoverUri)
            Log.d("PublishNewComicActivity", "封面图片已选择")
        }
    }
    
    /**
     * 显示分类选择对话框
     */
    private fun showCategorySelectionDialog() {
        comicApiService.getComicCategories(
            { response ->
                val categories = response.categories
                // Names and ids are parallel arrays built from the same list, so the tapped row
                // index picks the matching id. For example, with categories [A id "3", B id "7"],
                // tapping the second row gives which = 1 and stores "7".
                val categoryNames = categories.map { it.name }.toTypedArray()
                val categoryIds = categories.map { it.id }.toTypedArray()
                
                // Dialogs must be built on the main thread, and the callbacks are not assumed to
                // run there, so both the dialog and the error toast go through runOnUiThread.
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle("选择漫画分类")
                        .setItems(categoryNames) { dialog, which ->
                            // 设置选中的分类
                            selectedCategoryId = categoryIds[which]
                            tvSelectedCategory.text = categoryNames[which]
                            // Black text marks that a real choice has replaced the placeholder.
                            tvSelectedCategory.setTextColor(resources.getColor(R.color.black))
                            Log.d("PublishNewComicActivity", "用户选择了分类: ${categoryNames[which]}, ID: $selectedCategoryId")
                        }
                        .show()
                }
            },
            { exception ->
                Log.e("PublishNewComicActivity", "获取漫画分类失败: ${exception.message}")
                runOnUiThread {
                    ToastManager.showToast(this, "获取漫画分类失败，请稍后重试", Toast.LENGTH_SHORT)
                }
            }
        )
    }
    
    /**
     * 显示标签选择对话框
     */
    private fun showTagSelectionDialog() {
        // Unlike categories, the tag callback receives the list itself rather than a response
        // wrapper.
        comicApiService.getComicTags(
            { tags ->
                val tagNames = tags.map { it.name }.toTypedArray()
                val tagIds = tags.map { it.id }.toTypedArray()
                
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle("选择漫画标签")
                        .setItems(tagNames) { dialog, which ->
                            // 设置选中的标签
                            selectedTagId = tagIds[which]
                            tvSelectedTag.text = tagNames[which]
                            tvSelectedTag.setTextColor(resources.getColor(R.color.black))
                            Log.d("PublishNewComicActivity", "用户选择了标签: ${tagNames[which]}, ID: $selectedTagId")
                        }
                        .show()
                }
            },
            { exception ->
                Log.e("PublishNewComicActivity", "获取漫画标签失败: ${exception.message}")
                runOnUiThread {
                    ToastManager.showToast(this, "获取漫画标签失败，请稍后重试", Toast.LENGTH_SHORT)
                }
            }
        )
    }
    
    /**
     * 发布漫画
     */
    private fun publishComic() {
        // 获取表单数据
        val comicName = etComicName.text.toString().trim()
        val comicDescription = etComicDescription.text.toString().trim()
        
        // 验证输入
        if (comicName.isEmpty()) {
            // The checks run in this order, and the first one that fails shows its message and
            // returns, so the user sees one problem at a time.
            ToastManager.showToast(this, "请输入漫画名称", Toast.LENGTH_SHORT)
            return
        }
        
        if (comicDescription.isEmpty()) {
            ToastManager.showToast(this, "请输入漫画简介", Toast.LENGTH_SHORT)
            return
        }
        
        if (selectedCategoryId.isEmpty()) {
            ToastManager.showToast(this, "请选择漫画分类", Toast.LENGTH_SHORT)
            return
        }
        
        if (selectedTagId.isEmpty()) {
            ToastManager.showToast(this, "请选择漫画标签", Toast.LENGTH_SHORT)
            return
        }
        
        if (selectedCoverUri == null) {
            ToastManager.showToast(this, "请选择漫画封面", Toast.LENGTH_SHORT)
            return
        }
        
        // 提交漫画
        submitComicWithCover(comicName, comicDescription, selectedCoverUri!!)
    }
    
    /**
     * 提交漫画（包含封面图片）
     */
    private fun submitComicWithCover(comicName: String, comicDescription: String, coverUri: Uri) {
        // 获取用户ID和令牌
        val userId = sharedPreferencesManager.getUserId()
        val userToken = sharedPreferencesManager.getToken()
        
        // A missing or empty user id or token stops the upload before any file is copied. Called
        // from a click on the main thread, runOnUiThread runs the toast at once.
        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty()) {
            runOnUiThread {
                ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
            }
            return
        }
        
        // This try only covers copying the file and building the request. Network and parse errors
        // are handled inside the callback below instead.
        try {
            // 从URI获取文件并转换为临时文件
            val inputStream = contentResolver.openInputStream(coverUri)
            // The timestamp gives each attempt its own cache file. The name always ends in .jpg,
            // and the part is sent as image/jpeg whatever the picked format is.
            val tempFile = File(cacheDir, "temp_cover_${System.currentTimeMillis()}.jpg")
            val outputStream = FileOutputStream(tempFile)
            // If the resolver returns no stream, the file stays empty and a zero-byte cover is
            // sent. Both streams are closed also when the copy throws.
            inputStream.use { input -> outputStream.use { input?.copyTo(it) } }
            
            Log.d("PublishNewComicActivity", "准备上传封面图片: ${tempFile.absolutePath}, 大小: ${tempFile.length()}字节")
            
            // 构建multipart请求
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("cid", selectedCategoryId)
                .addFormDataPart("tags", selectedTagId)
                .addFormDataPart("name", comicName)
                .addFormDataPart("text", comicDescription)
                .addFormDataPart("pic_file", tempFile.name, 
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), tempFile))
            
            val requestBody = multipartBuilder.build()
            
            // 构建请求URL
            val urlBuilder = HttpUrl.Builder()
                .scheme("https")
                .host("comics.example")
                .addPathSegment("app_management_api.php")
                .addQueryParameter("action", "add_comic")
                .addQueryParameter("user_id", userId)
                .addQueryParameter("user_token", userToken)
            
            val request = Request.Builder()
                .url(ComicApiService.backendUrl(urlBuilder.build().toString()))
                .post(requestBody)
                .build()
            
            // 日志中不输出用户令牌
            Log.d("PublishNewComicActivity", "发布漫画，请求URL: ${request.url.newBuilder().removeAllQueryParameters("user_token").build()}")
            
            // 执行异步请求
            comicApiService.client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The cache copy is deleted on failure as well as on response, so both
                    // outcomes of the call remove it.
                    tempFile.delete()
                    runOnUiThread {
                        ToastManager.showToast(this@PublishNewComicActivity, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT)
                    }
                }
                
                override fun onResponse(call: Call, response: Response) {
                    // The request has been sent, so the cache copy of the cover is no longer needed.
                    tempFile.delete()
                    try {
                        // A missing body becomes "", which makes the JSONObject constructor throw;
                        // the catch below then reports a parse failure.
                        val jsonString = response.body?.string() ?: ""
                        
                        // 处理可能的BOM字符
                        val cleanJsonString = jsonString.replace("\uFEFF", "")
                        
                        Log.d("PublishNewComicActivity", "发布漫画API返回JSON: $cleanJsonString")
                        
                        val jsonResponse = JSONObject(cleanJsonString)
                        // getInt throws when "code" is absent or not a number, which also lands in
                        // the catch below. A missing "msg" falls back to the default text instead.
                        val code = jsonResponse.getInt("code")
                        val msg = jsonResponse.optString("msg", "发布漫画失败")
                        
                        runOnUiThread {
                            // Only code 1 counts as success and closes the screen. Any other value
                            // keeps the form open and shows the server's msg so the user can
                            // retry.
                            if (code == 1) {
                                ToastManager.showToast(this@PublishNewComicActivity, "漫画发布成功", Toast.LENGTH_SHORT)
                                finish()
                            } else {
                                ToastManager.showToast(this@PublishNewComicActivity, msg, Toast.LENGTH_SHORT)
                            }
                        }
                    } catch (e: Exception) {
                        // Errors from reading the body, parsing the JSON or reading the fields all
                        // end here with a generic toast.
                        Log.e("PublishNewComicActivity", "解析发布漫画响应失败: ${e.message}", e)
                        runOnUiThread {
                            ToastManager.showToast(this@PublishNewComicActivity, "解析响应失败", Toast.LENGTH_SHORT)
                        }
                    }
                }
            })
            
        } catch (e: Exception) {
            // Errors from opening the Uri, copying the file or building the request end here, so
            // no request is sent.
            Log.e("PublishNewComicActivity", "准备发布漫画失败: ${e.message}", e)
            runOnUiThread {
                ToastManager.showToast(this, "准备发布漫画失败，请稍后重试", Toast.LENGTH_SHORT)
            }
        }
    }
}
