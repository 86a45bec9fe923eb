/*
 * Lets a logged-in user apply for author verification, or see that they are already verified.
 * onCreate binds the views and listeners, then asks the server for the current verification status
 * through OkHttp. A response with code 1 hides form_layout and replaces the children of
 * content_layout with an icon and a success message. Any other code, a network failure or an
 * unparsable body leaves the form visible. Submitting first checks the fields and the stored
 * login, then passes the data to ComicApiService and reports the result in a toast.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CertifiedAuthorActivity : AppCompatActivity() {
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etRealname: EditText
    private lateinit var etIdcard: EditText
    private lateinit var etBank: EditText
    private lateinit var etCard: EditText
    private lateinit var etBankcity: EditText
    private lateinit var btnSubmit: Button
    private lateinit var rgAuthType: RadioGroup
    private lateinit var rbPersonal: RadioButton
    private lateinit var rbEnterprise: RadioButton
    
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        supportActionBar?.hide()
        setContentView(R.layout.activity_certified_author)
        
        // 初始化服务
        comicApiService = ComicApiService()
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 初始化组件
        initComponents()
        
        // 设置点击监听器
        setupClickListeners()
        
        // 初始检查作者认证状态
        checkAuthorVerificationStatus()
        
        
        Log.d("CertifiedAuthorActivity", "认证作者界面已打开")
    }
    
    /**
     * 检查作者认证状态
     */
    private fun checkAuthorVerificationStatus() {
        val userId = sharedPreferencesManager.getUserId()
        val userToken = sharedPreferencesManager.getToken()
        
        // With no stored login no request is sent, and nothing in either layout is changed.
        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty()) {
            Log.d("CertifiedAuthorActivity", "用户未登录，无法检查认证状态")
            return
        }
        
        Log.d("CertifiedAuthorActivity", "开始检查认证状态，用户ID: $userId")
        
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken
        )
        
        val url = ComicApiService.buildApiUrl("check_author_verification_status", params)
        
        val request = Request.Builder()
            .url(url)
            .build()
        
        // OkHttp runs enqueue callbacks on a background thread, so every view change below is
        // wrapped in runOnUiThread.
        comicApiService.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Log.e("CertifiedAuthorActivity", "检查认证状态失败: ${e.message}", e)
                    // 如果检查失败，显示认证表单
                    showVerificationForm()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body becomes "", which JSONObject rejects; the catch below then
                    // shows the form.
                    val responseData = response.body?.string() ?: ""
                    
                    // 去除BOM字符
                    val cleanData = responseData.replace("\uFEFF", "")
                    
                    Log.d("CertifiedAuthorActivity", "检查作者认证状态API返回JSON: $cleanData")
                    
                    val jsonObject = JSONObject(cleanData)
                    // getInt throws if "code" is missing or not numeric; that lands in the catch
                    // and shows the form, just like a non-1 code.
                    if (jsonObject.getInt("code") == 1) {
                        val listObj = jsonObject.optJSONObject("list")
                        // A missing "list" object or "status_text" yields "", so the message then
                        // starts with a space and the success text.
                        val statusText = listObj?.optString("status_text", "") ?: ""
                        
                        runOnUiThread {
                            Log.d("CertifiedAuthorActivity", "认证状态检查成功，statusText: $statusText")
                            showVerifiedStatus(statusText)
                        }
                    } else {
                        Log.e("CertifiedAuthorActivity", "检查作者认证状态失败: ${jsonObject.optString("msg", "获取认证状态失败")}")
                        runOnUiThread {
                            showVerificationForm()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("CertifiedAuthorActivity", "解析认证状态响应失败: ${e.message}", e)
                    runOnUiThread {
                        showVerificationForm()
                    }
                }
            }
        })
    }
    
    /**
     * 显示已认证状态
     */
    private fun showVerifiedStatus(authType: String) {
        Log.d("CertifiedAuthorActivity", "开始显示已认证状态，authType: $authType")
        try {
            // 隐藏表单区域，显示认证成功提示
            val formLayout = findViewById<LinearLayout>(R.id.form_layout)
            Log.d("CertifiedAuthorActivity", "找到form_layout: $formLayout")
            // A missing view makes findViewById return null, and this access then throws. The
            // catch at the end logs it, so the activity stays open.
            formLayout.visibility = View.GONE
            
            // 显示认证成功提示
            val contentLayout = findViewById<LinearLayout>(R.id.content_layout)
            Log.d("CertifiedAuthorActivity", "找到content_layout: $contentLayout")
            // Clears whatever content_layout held, so the icon and message are the only children
            // it keeps.
            contentLayout.removeAllViews()
            
            // 创建认证图标
            val iconView = ImageView(this)
            // LayoutParams takes raw pixels, so the icon is 120×120 px whatever the screen
            // density.
            val iconParams = LinearLayout.LayoutParams(120, 120)
            iconView.layoutParams = iconParams
            iconView.setImageResource(R.mipmap.rzhzz)
            iconView.setPadding(0, 16, 0, 16)
            iconView.scaleType = ImageView.ScaleType.CENTER_CROP
            
            // 创建标题
            val titleView = TextView(this)
            val titleParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            titleView.layoutParams = titleParams
            titleView.text = "${authType} 成功 请下载作者端app 创作发布作品吧"
            titleView.textSize = 16f
            titleView.setTextColor(resources.getColor(android.R.color.black))
            titleView.gravity = android.view.Gravity.CENTER
            titleView.textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
            titleView.setPadding(32, 16, 32, 32)
            
            // 添加到容器
            contentLayout.addView(iconView)
            contentLayout.addView(titleView)
            contentLayout.visibility = View.VISIBLE
            
            Log.d("CertifiedAuthorActivity", "显示已认证状态成功")
        } catch (e: Exception) {
            Log.e("CertifiedAuthorActivity", "显示已认证状态失败: ${e.message}", e)
        }
    }
    
    /**
     * 显示认证表单
     */
    private fun showVerificationForm() {
        Log.d("CertifiedAuthorActivity", "开始显示认证表单")
        try {
            val formLayout = findViewById<LinearLayout>(R.id.form_layout)
            Log.d("CertifiedAuthorActivity", "找到form_layout: $formLayout")
            // Only changes visibility; it does not restore children that showVerifiedStatus
            // removed from content_layout.
            formLayout.visibility = View.VISIBLE
            
            val contentLayout = findViewById<LinearLayout>(R.id.content_layout)
            Log.d("CertifiedAuthorActivity", "找到content_layout: $contentLayout")
            contentLayout.visibility = View.VISIBLE
            
            Log.d("CertifiedAuthorActivity", "显示认证表单成功")
        } catch (e: Exception) {
            Log.e("CertifiedAuthorActivity", "显示认证表单失败: ${e.message}", e)
        }
    }
    
    /**
     * 初始化组件
     */
    private fun initComponents() {
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        etRealname = findViewById(R.id.et_realname)
        etIdcard = findViewById(R.id.et_idcard)
        rgAuthType = findViewById(R.id.rg_auth_type)
        rbPersonal = findViewById(R.id.rb_personal)
        rbEnterprise = findViewById(R.id.rb_enterprise)
        etBank = findViewById(R.id.et_bank)
        etCard = findViewById(R.id.et_card)
        etBankcity = findViewById(R.id.et_bankcity)
        btnSubmit = findViewById(R.id.btn_submit)
        
        // The header text is set in code, overriding any text the layout gives tv_title.
        tvTitle.text = "认证作者"
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            // finish only schedules the activity's end, so the log line after it still runs.
            finish()
            Log.d("CertifiedAuthorActivity", "用户点击了返回按钮")
        }
        
        // 提交按钮
        btnSubmit.setOnClickListener {
            submitAuthorVerification()
        }
    }

    
    /**
     * 提交认证信息
     */
    private fun submitAuthorVerification() {
        val realname = etRealname.text.toString().trim()
        val idcard = etIdcard.text.toString().trim()
        // Any state other than "personal checked" maps to 2, including the case where neither
        // button is checked.
        val type = if (rbPersonal.isChecked) 1 else 2
        val bank = etBank.text.toString().trim()
        val card = etCard.text.toString().trim()
        val bankcity = etBankcity.text.toString().trim()
        
        // 验证表单
        if (!validateForm(realname, idcard, bank, card, bankcity)) {
            return
        }
        
        // 获取用户信息
        val userId = sharedPreferencesManager.getUserId()
        val userToken = sharedPreferencesManager.getToken()
        
        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty()) {
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
            return
        }
        
        // 显示加载提示
        ToastManager.showToast(this, "正在提交认证信息...", Toast.LENGTH_SHORT)
        
        comicApiService.submitAuthorVerification(
            userId = userId,
            userToken = userToken,
            realname = realname,
            idcard = idcard,
            authType = type,
            bank = bank,
            card = card,
            bankcity = bankcity,
            onSuccess = {
                runOnUiThread {
                    ToastManager.showToast(this, "认证信息提交成功", Toast.LENGTH_SHORT)
                    Log.d("CertifiedAuthorActivity", "认证信息提交成功")
                }
            },
            onError = { error ->
                runOnUiThread {
                    ToastManager.showToast(this, "认证信息提交失败: ${error.message}", Toast.LENGTH_SHORT)
                    Log.e("CertifiedAuthorActivity", "认证信息提交失败", error)
                }
            }
        )
    }
    
    /**
     * 验证表单
     */
    private fun validateForm(realname: String, idcard: String, bank: String, card: String, bankcity: String): Boolean {
        if (realname.isEmpty()) {
            ToastManager.showToast(this, "请输入真实姓名", Toast.LENGTH_SHORT)
            return false
        }
        
        if (idcard.isEmpty()) {
            ToastManager.showToast(this, "请输入身份证号码", Toast.LENGTH_SHORT)
            return false
        }
        
        if (bank.isEmpty()) {
            ToastManager.showToast(this, "请输入收款银行", Toast.LENGTH_SHORT)
            return false
        }
        
        if (card.isEmpty()) {
            ToastManager.showToast(this, "请输入收款账号", Toast.LENGTH_SHORT)
            return false
        }
        
        if (bankcity.isEmpty()) {
            ToastManager.showToast(this, "请输入开户行地址", Toast.LENGTH_SHORT)
            return false
        }
        
        return true
    }
}
