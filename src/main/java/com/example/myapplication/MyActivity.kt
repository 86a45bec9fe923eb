/*
 * Shows a login form that doubles as a registration form, unless stored preferences already record
 * a signed-in user; in that case it goes straight to UserProfileActivity and finishes. A single
 * flag, isLoginMode, decides whether the shared submit button calls handleLogin or handleRegister,
 * and toggleMode flips that flag while showing or hiding the registration-only fields. Both
 * handlers read and check the text fields, disable the button and pass callbacks to
 * ComicApiService. Those callbacks move back to the UI thread with runOnUiThread, restore the
 * button and parse the JSON reply, treating code 1 as success. A successful login saves the user
 * record and token through SharedPreferencesManager and opens the profile screen, while a
 * successful registration switches the form back to login mode.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import org.json.JSONObject

/**
 * The view fields are bound only in initComponents, which runs only when no stored login exists,
 * so on the redirect path they stay uninitialized and must not be read.
 */
class MyActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var etRegUsername: EditText  // 注册模式下的独立用户名
    private lateinit var etPhone: EditText     // 手机号
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var etNichen: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvForgotPassword: TextView
    private lateinit var tvRegister: TextView

    /**
     * The button listener reads this flag on each click; since it starts true, the first
     * toggleMode call always switches to registration.
     */
    private var isLoginMode = true  // 默认是登录模式

    // API服务
    private lateinit var comicApiService: ComicApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏 ActionBar
        supportActionBar?.hide()

        // 加载主题设置
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        // Set before the login check, so the stored night mode applies whether this screen
        // redirects or shows its own layout.
        delegate.localNightMode = sharedPreferencesManager.getThemeMode()

        // 检查用户是否已登录，如果是则直接跳转到个人中心
        if (sharedPreferencesManager.isLoggedIn()) {
            val intent = Intent(this, UserProfileActivity::class.java)
            // 跳转时不显示切换动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            // Finishing takes this screen off the back stack, so Back from the profile does not
            // return here; the return skips setContentView and initComponents.
            finish()
            return
        }

        // 用户未登录，显示登录界面
        setContentView(R.layout.activity_my)

        // 初始化API服务
        comicApiService = ComicApiService()

        // 初始化组件
        initComponents()

        // 设置点击事件
        setupClickListeners()
    }

    /**
     * Must run after setContentView, since every view is looked up in activity_my; etPhone is
     * bound to the et_username view, which both modes use for the phone number.
     */
    private fun initComponents() {
        tvTitle = findViewById(R.id.tv_title)
        etRegUsername = findViewById(R.id.et_reg_username)
        etPhone = findViewById(R.id.et_username)
        etEmail = findViewById(R.id.et_email)
        etPassword = findViewById(R.id.et_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        etNichen = findViewById(R.id.et_nichen)
        btnLogin = findViewById(R.id.btn_login)
        tvForgotPassword = findViewById(R.id.tv_forgot_password)
        tvRegister = findViewById(R.id.tv_register)
    }

    private fun setupClickListeners() {
        // One button serves both forms, and the mode is checked at click time, so a toggle between
        // taps changes which handler runs.
        btnLogin.setOnClickListener {
            if (isLoginMode) {
                handleLogin()
            } else {
                handleRegister()
            }
        }

        tvForgotPassword.setOnClickListener {
            handleForgotPassword()
        }

        tvRegister.setOnClickListener {
            toggleMode()
        }
    }

    /**
     * Flips the flag, then rewrites the title, button label, link text and field visibility to
     * match; the phone field gets the same hint and phone input type in both branches, so its
     * contents carry over between modes.
     */
    private fun toggleMode() {
        isLoginMode = !isLoginMode

        if (isLoginMode) {
            // 切换到登录模式
            tvTitle.text = "登录"
            btnLogin.text = "登录"
            tvRegister.text = "还没有账号？点击注册"
            // 隐藏注册专用字段
            etRegUsername.visibility = View.GONE
            etEmail.visibility = View.GONE
            etConfirmPassword.visibility = View.GONE
            etNichen.visibility = View.GONE
            // The forgot-password link shows only in login mode and is hidden again in the
            // register branch.
            tvForgotPassword.visibility = View.VISIBLE
            // 更改用户名字段提示
            etPhone.hint = "手机号"
            // 设置输入类型为手机号
            etPhone.inputType = InputType.TYPE_CLASS_PHONE
        } else {
            // 切换到注册模式
            tvTitle.text = "注册"
            btnLogin.text = "注册"
            tvRegister.text = "已有账号？点击登录"
            // 显示注册专用字段
            etRegUsername.visibility = View.VISIBLE
            etEmail.visibility = View.VISIBLE
            etConfirmPassword.visibility = View.VISIBLE
            etNichen.visibility = View.VISIBLE
            tvForgotPassword.visibility = View.GONE
            // 更改用户名字段提示
            etPhone.hint = "手机号"
            // 设置输入类型为手机号
            etPhone.inputType = InputType.TYPE_CLASS_PHONE
        }
    }

    /**
     * Both values are trimmed first, so input of only spaces counts as empty and is rejected
     * before any request.
     */
    private fun handleLogin() {
        val phonenum = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()

        Log.d("MyActivity", "登录请求：手机号=$phonenum")

        if (phonenum.isEmpty() || password.isEmpty()) {
            ToastManager.showToast(this, "请输入手机号和密码", Toast.LENGTH_SHORT)
            return
        }

        // 显示加载状态
        btnLogin.isEnabled = false
        // A disabled button blocks a second request while this one is pending; both callbacks
        // re-enable it and reset the label.
        btnLogin.text = "登录中..."

        // 调用登录API
        comicApiService.userLogin(
            username = phonenum,
            password = password,
            onSuccess = { response ->
                runOnUiThread {
                    // 恢复按钮状态
                    btnLogin.isEnabled = true
                    btnLogin.text = "登录"

                    // 解析登录响应
                    try {
                        // Malformed text or a missing key makes these JSONObject calls throw; the
                        // catch below turns that into a log entry and a toast, with the button
                        // already restored.
                        val jsonResponse = JSONObject(response)
                        val code = jsonResponse.getInt("code")
                        val msg = jsonResponse.getString("msg")

                        if (code == 1) {
                            // 登录成功
                            val listArray = jsonResponse.getJSONArray("list")
                            // With code 1 but an empty list, nothing is saved, shown or opened,
                            // and the user stays on this screen with the button enabled.
                            if (listArray.length() > 0) {
                                // Only the first entry of the list is used as the user record.
                                val userObj = listArray.getJSONObject(0)
                                val userId = userObj.getString("id")
                                val username = userObj.getString("name")
                                val nichen = userObj.getString("nichen")
                                val tel = userObj.getString("tel")
                                // VIP信息
                                val vip = userObj.getString("vip")
                                val viptime = userObj.getString("viptime")
                                // 钱包信息
                                // toIntOrNull falls back to 0 for text that is not a whole number:
                                // "30" gives 30, "12.5" and "" give 0.
                                val coin = userObj.getString("cion").toIntOrNull() ?: 0
                                val ticket = userObj.getString("ticket").toIntOrNull() ?: 0
                                // The token comes from a separate data object, not the list entry;
                                // if data or token is missing, the exception lands in the catch
                                // before anything is saved.
                                val dataObj = jsonResponse.getJSONObject("data")
                                val token = dataObj.getString("token")

                                // 保存登录状态
                                val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
                                // Stores the parsed fields and token with a true login flag before
                                // navigating; coin and ticket go in as the Int values computed
                                // above.
                                sharedPreferencesManager.saveLoginStatus(true, userId, username, nichen, tel, vip, viptime, token, coin, ticket)

                                Log.d("MyActivity", "登录成功，用户信息：$nichen，VIP状态：$vip，有效期：$viptime")
                                ToastManager.showToast(this, "登录成功，欢迎 $nichen", Toast.LENGTH_SHORT)

                                // 创建UserProfileActivity的Intent，并将用户信息传递给个人中心页面
                                val intent = Intent(this, UserProfileActivity::class.java)
                                // The same values also travel as extras, with coin and ticket as
                                // Int extras, so the profile screen receives them with the intent.
                                intent.putExtra("user_id", userId)
                                intent.putExtra("username", username)
                                intent.putExtra("nichen", nichen)
                                intent.putExtra("tel", tel)
                                intent.putExtra("vip", vip)
                                intent.putExtra("viptime", viptime)
                                intent.putExtra("token", token)
                                intent.putExtra("coin", coin)
                                intent.putExtra("ticket", ticket)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                startActivity(intent)
                                // As in onCreate, finishing removes the login screen from the back
                                // stack.
                                finish()
                            }
                        } else {
                            // 登录失败
                            ToastManager.showToast(this, "登录失败：$msg", Toast.LENGTH_SHORT)
                        }
                    } catch (e: Exception) {
                        // The exception message appears both in the log and in the toast.
                        Log.e("MyActivity", "解析登录响应失败：${e.message}", e)
                        ToastManager.showToast(this, "登录失败：${e.message}", Toast.LENGTH_SHORT)
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    // 恢复按钮状态
                    btnLogin.isEnabled = true
                    // Reached when ComicApiService reports an exception instead of a reply; the
                    // button is restored just as on the success path.
                    btnLogin.text = "登录"

                    // 显示错误信息
                    Log.e("MyActivity", "登录失败：${e.message}", e)
                    ToastManager.showToast(this, "登录失败：${e.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so each tap shows at most one
     * toast: an empty username plus mismatched passwords shows only the username message.
     */
    private fun handleRegister() {
        val regUsername = etRegUsername.text.toString().trim()  // 注册专用用户名
        val phonenum = etPhone.text.toString().trim()  // 手机号
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()
        val nichen = etNichen.text.toString().trim()

        Log.d("MyActivity", "注册请求：用户名=$regUsername, 手机号=$phonenum, 邮箱=$email, 用户名称=$nichen")

        // 表单验证
        if (regUsername.isEmpty()) {
            ToastManager.showToast(this, "请输入用户名", Toast.LENGTH_SHORT)
            return
        }

        if (phonenum.isEmpty()) {
            ToastManager.showToast(this, "请输入手机号", Toast.LENGTH_SHORT)
            return
        }

        // The trimmed email must match Android's Patterns.EMAIL_ADDRESS as a whole string, not
        // just contain an address.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastManager.showToast(this, "请输入有效的邮箱地址", Toast.LENGTH_SHORT)
            return
        }

        // Length is counted after trimming: "12345 " becomes five characters and is rejected,
        // while "123456" passes.
        if (password.isEmpty() || password.length < 6) {
            ToastManager.showToast(this, "密码长度不能少于6位", Toast.LENGTH_SHORT)
            return
        }

        // Both values are already trimmed, so entries that differ only in leading or trailing
        // spaces count as equal.
        if (password != confirmPassword) {
            ToastManager.showToast(this, "两次输入的密码不一致", Toast.LENGTH_SHORT)
            return
        }

        if (nichen.isEmpty()) {
            ToastManager.showToast(this, "请输入用户名称", Toast.LENGTH_SHORT)
            return
        }

        // 显示加载状态
        btnLogin.isEnabled = false
        // As in handleLogin, the disabled button blocks repeat requests until a callback restores
        // it.
        btnLogin.text = "注册中..."

        // 调用注册API
        comicApiService.userRegister(
            username = regUsername,
            password = password,
            tel = phonenum,
            email = email,
            nichen = nichen,
            onSuccess = { response ->
                runOnUiThread {
                    // 恢复按钮状态
                    btnLogin.isEnabled = true
                    btnLogin.text = "注册"

                    // 解析注册响应
                    try {
                        val jsonResponse = JSONObject(response)
                        val code = jsonResponse.getInt("code")
                        val msg = jsonResponse.getString("msg")

                        // On success isLoginMode is false here, so toggleMode returns to login; it
                        // does not clear text, so the phone and password just entered stay filled
                        // for logging in.
                        if (code == 1) {
                            // 注册成功
                            Log.d("MyActivity", "注册成功：$msg")
                            ToastManager.showToast(this, "注册成功，请登录", Toast.LENGTH_SHORT)
                            // 切换回登录模式
                            toggleMode()
                        } else {
                            // 注册失败
                            Log.e("MyActivity", "注册失败：$msg")
                            ToastManager.showToast(this, "注册失败：$msg", Toast.LENGTH_SHORT)
                        }
                    } catch (e: Exception) {
                        // Bad JSON or a missing code or msg key lands here, after the button has
                        // already been restored.
                        Log.e("MyActivity", "解析注册响应失败：${e.message}", e)
                        ToastManager.showToast(this, "注册失败：${e.message}", Toast.LENGTH_SHORT)
                    }
                }
            },
            onError = { e ->
                runOnUiThread {
                    // 恢复按钮状态
                    btnLogin.isEnabled = true
                    btnLogin.text = "注册"

                    // 显示错误信息
                    Log.e("MyActivity", "注册网络请求失败：${e.message}", e)
                    ToastManager.showToast(this, "注册失败：${e.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun handleForgotPassword() {
        ToastManager.showToast(this, "忘记密码功能开发中", Toast.LENGTH_SHORT)
    }

}
