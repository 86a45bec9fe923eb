/*
 * Builds the signed-in user's profile screen and the bottom tab bar, then handles the screen's
 * actions: share, logout, daily check-in and a rewarded video ad. onCreate applies the stored
 * night mode and inflates the layout before it binds views and listeners, because every view field
 * is lateinit and only set in initComponents. The screen is filled twice: handleUserInfo draws at
 * once from intent extras or cached preferences, and fetchUserInfo then overwrites the views with
 * server data and saves that data back to the preferences. The rewarded ad path loads its SDK
 * classes by name and receives SDK callbacks through a dynamic proxy.
 */
package com.example.myapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.Arrays
import java.util.Date

/**
 * Views are looked up once in initComponents. Login state is read from the
 * SharedPreferencesManager singleton each time it is needed rather than kept in fields, so values
 * saved by fetchUserInfo or handleCheckin are seen by later calls.
 */
class UserProfileActivity : AppCompatActivity() {

    /**
     * Reading any of these lateinit views before initComponents has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ivAvatar: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvVipTag: TextView
    private lateinit var tvUserId: TextView
    private lateinit var tvSignature: TextView
    private lateinit var tvCoin: TextView
    /**
     * Shows the server-supplied title and opens CertifiedAuthorActivity when tapped; it is blank
     * when signed out or when the title request fails.
     */
    private lateinit var tvUserTitle: TextView
    private lateinit var tvTicket: TextView
    private lateinit var btnLogout: Button

    // 底部导航栏相关控件
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    /**
     * setNavItemSelected keeps each icon and label in the same selected state as its matching
     * item.
     */
    private lateinit var navIconHome: ImageView
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navIconCircle: ImageView
    private lateinit var navIconMy: ImageView
    private lateinit var navTextHome: TextView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView

    // 阅读历史入口和分享按钮
    private lateinit var llReadingHistory: View
    /**
     * Starts handleShare, which fetches the share configuration before it opens the chooser.
     */
    private lateinit var llShareButton: LinearLayout

    // 激励视频广告单元ID
    private val PLACEMENT_ID = "YOUR_PLACEMENT_ID"

    // 激励视频广告实例
    private var rewardedVideoAd: Any? = null

    /**
     * Created in onCreate before the first request, so every callback-based call below can use it.
     */
    private lateinit var comicApiService: ComicApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The action bar is hidden because the layout draws its own header under the transparent
        // status bar.
        supportActionBar?.hide()

        // 日/夜模式使用本地保存的设置
        SharedPreferencesManager.getInstance(this).getThemeMode().let {
            // Set before setContentView so the layout is inflated with the stored day or night
            // mode already in place.
            delegate.localNightMode = it
        }

        // 设置全屏和透明状态栏
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Lets the content extend under the status bar, and the status bar colour made transparent
        // just above shows it.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        setContentView(R.layout.activity_user_profile)

        // 初始化API服务
        comicApiService = ComicApiService()

        // Must run before setupClickListeners and setNavItemSelected, because both read the
        // lateinit view fields that this call assigns.
        initComponents()
        setupClickListeners()

        setNavItemSelected(navItemMy)

        // Draws the cached profile first so the screen is filled before the network reply, which
        // fetchUserInfo then applies on top.
        handleUserInfo()

        // 直接从API获取最新用户信息
        fetchUserInfo()
    }

    // 获取最新用户信息
    private fun fetchUserInfo() {
        val prefs = SharedPreferencesManager.getInstance(this)
        val userid = prefs.getUserId()
        val token = prefs.getToken()

        // When either value is missing there is no request, and the signed-out screen drawn by
        // handleUserInfo stays as it is.
        if (userid.isNullOrEmpty() || token.isNullOrEmpty()) {
            return
        }

        // The success callback moves to the UI thread because it writes to views. The failure
        // callback only logs, so the screen keeps whatever handleUserInfo drew.
        comicApiService.getUserInfo(userid, token,
            { response ->
                runOnUiThread {
                    try {
                        // Malformed JSON, or a missing or non-integer "code", throws here and is
                        // caught below.
                        val jsonResponse = JSONObject(response)
                        // Only code 1 together with a "data" object is applied. Any other reply is
                        // dropped without a message.
                        if (jsonResponse.getInt("code") == 1 && jsonResponse.has("data")) {
                            val data = jsonResponse.getJSONObject("data")

                            // 获取本地存储的用户信息作为默认值
                            var nichen = prefs.getNichen() ?: ""
                            // coin and ticket start from their stored values.
                            var coin = prefs.getCoin()
                            var ticket = prefs.getTicket()
                            var vip = prefs.getVip() ?: ""
                            var viptime = prefs.getVipTime() ?: ""

                            // 检查是否有user对象
                            if (data.has("user")) {
                                val user = data.getJSONObject("user")
                                // A key missing from "user" keeps the stored value. For example,
                                // if "viptime" is absent, the stored viptime is shown and saved
                                // again.
                                nichen = user.optString("nichen", nichen)
                                // The coin count is read from the key "cion" exactly as written. A
                                // missing or non-numeric value keeps the stored coin count.
                                coin = user.optInt("cion", coin)
                                ticket = user.optInt("ticket", ticket)
                                vip = user.optString("vip", vip)
                                viptime = user.optString("viptime", viptime)
                            }

                            // 更新UI
                            tvUsername.text = nichen ?: "用户"
                            tvSignature.text = "欢迎回来，$nichen！"
                            tvCoin.text = coin.toString()
                            tvTicket.text = ticket.toString()

                            // 更新VIP状态
                            updateVipStatus(vip, viptime)

                            // 更新本地存储
                            prefs.saveLoginStatus(
                                true, userid, nichen = nichen, vip = vip, viptime = viptime, token = token, coin = coin
                            )

                            // The full response is logged only when debug logging is enabled for
                            // this tag.
                            if (Log.isLoggable("UserProfileActivity", Log.DEBUG)) Log.d("UserProfileActivity", "获取用户信息成功: $response")
                        }
                    } catch (e: Exception) {
                        // Parsing errors leave both the views and the stored preferences
                        // unchanged.
                        Log.e("UserProfileActivity", "解析用户信息失败: ${e.message}", e)
                    }
                }
            },
            { error ->
                Log.e("UserProfileActivity", "获取用户信息失败: ${error.message}", error)
            }

        )
    }

    /**
     * Reads the profile from intent extras first and falls back to preferences, then draws either
     * the signed-out or the signed-in state. For signed-in users it also starts the title request.
     */
    private fun handleUserInfo() {
        val prefs = SharedPreferencesManager.getInstance(this)

        // 从Intent获取用户信息
        var userid = intent.getStringExtra("user_id")
        var username = intent.getStringExtra("username")
        var nichen = intent.getStringExtra("nichen")
        var tel = intent.getStringExtra("tel")
        var vip = intent.getStringExtra("vip")
        var viptime = intent.getStringExtra("viptime")
        var token = intent.getStringExtra("token")
        // getIntExtra returns -1 when the extra is absent, so coin and ticket show -1 unless the
        // preferences fallback below replaces them.
        var coin = intent.getIntExtra("coin", -1)
        var ticket = intent.getIntExtra("ticket", -1)

        // 如果Intent中没有用户信息，尝试从SharedPreferences获取
        if (userid.isNullOrEmpty()) {
            // The fallback depends only on user_id. If the intent carries a user_id, every other
            // field comes from the intent even when it is missing there.
            userid = prefs.getUserId()
            username = prefs.getUsername()
            nichen = prefs.getNichen()
            tel = prefs.getTel()
            vip = prefs.getVip()
            viptime = prefs.getVipTime()
            token = prefs.getToken()
            coin = prefs.getCoin()
            ticket = prefs.getTicket()
        }

        // 检查是否已登录
        if (userid.isNullOrEmpty() || token.isNullOrEmpty()) {
            // 未登录状态，显示登录按钮和提示信息
            tvUsername.text = "立即登录" // 设置为固定文本
            // The signed-out state needs both an id and a token. If either is empty, the screen
            // shows the "立即登录" text that handleAvatarClick and handleSignatureClick compare
            // against to detect a signed-out user, so that literal must stay the same in all three
            // places.
            tvUserId.text = ""
            tvSignature.text = "登录后查看您的个人信息"
            tvCoin.text = "0"
            tvVipTag.visibility = View.GONE
            tvUserTitle.text = ""

            Log.d("UserProfileActivity", "未获取到用户信息，显示登录界面")
            return
        }

        // 已登录状态，显示用户信息
        tvUsername.text = nichen ?: username ?: "用户"
        // Name order: nickname, then username, then the fixed "用户". A user with only a username,
        // for example "abc", is shown as "abc".
        tvUserId.text = "ID: $userid"
        tvSignature.text = "欢迎回来，${nichen ?: username}！"
        tvCoin.text = coin.toString()

        // 更新VIP状态显示
        updateVipStatus(vip, viptime)

        // 获取用户称号
        getUserTitle(userid, token)

        // Past the early return, userid and token are smart-cast to non-null, which is why
        // getUserTitle just above can take them as String.
        Log.d("UserProfileActivity", "获取到用户信息：ID=$userid, 昵称=$nichen, VIP=$vip, 金币=$coin")
    }

    // 根据VIP状态更新UI
    private fun updateVipStatus(vip: String?, viptime: String?) {
        // Only the exact string "1" counts as VIP. For example, vip "1" with viptime "X" shows
        // "VIP · X", vip "1" with an empty viptime shows "VIP", and vip "0" or null hides the tag.
        if (vip == "1") {
            tvVipTag.visibility = View.VISIBLE
            tvVipTag.text = "VIP"

            // 如果有VIP过期时间，一并显示在标签中
            if (!viptime.isNullOrEmpty()) {
                tvVipTag.text = "VIP · $viptime"
            }
        } else {
            tvVipTag.visibility = View.GONE
        }

        Log.d("UserProfileActivity", "VIP状态：$vip, 有效期：$viptime")
    }

    /**
     * Both callbacks move to the UI thread before writing the title. A null or empty title and a
     * failed request both clear the text, so an earlier value never stays on screen.
     */
    private fun getUserTitle(userid: String, token: String) {
        comicApiService.getUserTitle(userid, token,
            { title ->
                runOnUiThread {
                    if (!title.isNullOrEmpty()) {
                        tvUserTitle.text = title
                    } else {
                        tvUserTitle.text = ""
                    }
                }
            },
            { error ->
                runOnUiThread {
                    Log.e("UserProfileActivity", "获取用户称号失败", error)
                    tvUserTitle.text = ""
                }
            }
        )
    }

    /**
     * Must run after setContentView so the ids resolve against activity_user_profile.
     */
    private fun initComponents() {
        ivAvatar = findViewById(R.id.iv_avatar)
        tvUsername = findViewById(R.id.tv_username)
        tvVipTag = findViewById(R.id.tv_vip_tag)
        tvUserId = findViewById(R.id.tv_user_id)
        tvSignature = findViewById(R.id.tv_signature)
        tvUserTitle = findViewById(R.id.tv_user_title)
        tvCoin = findViewById(R.id.tv_coin)
        tvTicket = findViewById(R.id.tv_ticket)
        btnLogout = findViewById(R.id.btn_logout)

        // The reading-history entry is the layout item with id ll_option_item_1.
        llReadingHistory = findViewById(R.id.ll_option_item_1)
        llShareButton = findViewById(R.id.ll_share_button)

        // 初始化底部导航栏控件
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)
        navIconHome = findViewById(R.id.nav_icon_home)
        navIconBookshelf = findViewById(R.id.nav_icon_bookshelf)
        navIconCircle = findViewById(R.id.nav_icon_circle)
        navIconMy = findViewById(R.id.nav_icon_my)
        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)

    }

    /**
     * Connects the header, share, logout and check-in views to their handlers, then sets up the
     * tab bar.
     */
    private fun setupClickListeners() {
        ivAvatar.setOnClickListener {
            handleAvatarClick()
        }

        // Tapping the name always opens MyActivity, whether the user is signed in or not.
        tvUsername.setOnClickListener {
            handleLoginClick()
        }

        tvSignature.setOnClickListener {
            handleSignatureClick()
        }

        btnLogout.setOnClickListener {
            handleLogout()
        }

        // 阅读历史点击事件
        llReadingHistory.setOnClickListener {
            val intent = Intent(this, ReadingHistoryActivity::class.java)
            startActivity(intent)
        }

        // 称号点击进入作者认证
        tvUserTitle.setOnClickListener {
            startActivity(Intent(this, CertifiedAuthorActivity::class.java))
        }

        // 分享按钮点击事件
        llShareButton.setOnClickListener {
            handleShare()
        }

        // The floating window is only referenced by its listener, so it is not kept in a field.
        val floatingWindow = findViewById<LinearLayout>(R.id.floating_window)
        floatingWindow.setOnClickListener {
            handleCheckin()
        }

        setupBottomNavigation()
    }

    /**
     * Each tab marks itself selected and then starts its screen without a transition animation.
     * This activity is not finished, so it stays on the back stack under the new screen.
     */
    private fun setupBottomNavigation() {
        navItemHome.setOnClickListener {
            setNavItemSelected(navItemHome)
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        navItemBookshelf.setOnClickListener {
            setNavItemSelected(navItemBookshelf)
            val intent = Intent(this, BookshelfActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        navItemCircle.setOnClickListener {
            setNavItemSelected(navItemCircle)
            val intent = Intent(this, CircleActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        // This screen is already the "my" tab, so tapping it only refreshes the highlight.
        navItemMy.setOnClickListener {
            setNavItemSelected(navItemMy)
            // 我的页面不需要跳转
        }
    }

    /**
     * Clears all twelve selected flags and then sets the chosen item plus its icon and label, so
     * exactly one tab looks active. The when block compares against the four item fields, so any
     * other layout passed in would be marked selected alone, with no icon or label.
     */
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        // 重置所有选中状态
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false

        navIconHome.isSelected = false
        navIconBookshelf.isSelected = false
        navIconCircle.isSelected = false
        navIconMy.isSelected = false

        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false

        // 设置选中项状态
        selectedItem.isSelected = true

        when (selectedItem) {
            navItemHome -> {
                navIconHome.isSelected = true
                navTextHome.isSelected = true
            }
            navItemBookshelf -> {
                navIconBookshelf.isSelected = true
                navTextBookshelf.isSelected = true
            }
            navItemCircle -> {
                navIconCircle.isSelected = true
                navTextCircle.isSelected = true
            }
            navItemMy -> {
                navIconMy.isSelected = true
                navTextMy.isSelected = true
            }
        }
    }

    /**
     * Detects the signed-out state from the name text set by handleUserInfo. Signed-out users are
     * sent to MyActivity, and signed-in users see a toast.
     */
    private fun handleAvatarClick() {
        // 实现头像点击功能
        if (tvUsername.text == "立即登录") {
            // 未登录状态，跳转到登录页面
            val intent = Intent(this, MyActivity::class.java)
            startActivity(intent)
        } else {
            ToastManager.showToast(this, "更换头像功能开发中", Toast.LENGTH_SHORT)
        }

        Log.d("UserProfileActivity", "用户点击了头像")
    }

    private fun handleLoginClick() {
        // 点击后跳转到MyActivity
        val intent = Intent(this, MyActivity::class.java)
        startActivity(intent)
        Log.d("UserProfileActivity", "用户点击了登录按钮")
    }

    /**
     * Uses the same name-text check as handleAvatarClick. Either branch only shows a toast.
     */
    private fun handleSignatureClick() {
        // 实现签名编辑功能
        if (tvUsername.text == "立即登录") {
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
        } else {
            ToastManager.showToast(this, "编辑签名功能开发中", Toast.LENGTH_SHORT)
        }
        Log.d("UserProfileActivity", "用户点击了签名文本")
    }

    /**
     * Requests the share configuration and shares a link from it, or the default text. Code 1 with
     * a link shares the link; code 1 without a link shares the default text through the same
     * intent; any other code, a parse error or a network failure goes through
     * useDefaultShareContent.
     */
    private fun handleShare() {
        // 从API获取分享配置
        comicApiService.getShareConfig(
            { response ->
                runOnUiThread {
                    try {
                        val jsonResponse = JSONObject(response)

                        // For example, {"code":1,"list":[{"share_url":"u"}]} has no "data" object,
                        // so the list is checked and "u" is shared.
                        if (jsonResponse.getInt("code") == 1) {
                            // 从API响应中提取分享URL
                            var shareUrl = ""

                            // 处理data字段中可能的share_url
                            if (jsonResponse.has("data")) {
                                val data = jsonResponse.getJSONObject("data")
                                if (data.has("share_url")) {
                                    shareUrl = data.getString("share_url")
                                }
                            }

                            // 处理list字段中可能的share_url
                            if (shareUrl.isEmpty() && jsonResponse.has("list")) {
                                // The list is checked only when "data" gave no link, and only its
                                // first element is read.
                                val list = jsonResponse.getJSONArray("list")
                                if (list.length() > 0) {
                                    val firstItem = list.getJSONObject(0)
                                    if (firstItem.has("share_url")) {
                                        shareUrl = firstItem.getString("share_url")
                                    }
                                }
                            }

                            // 使用系统分享
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.type = "text/plain"
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "推荐一个好看的漫画APP")

                            // 使用API返回的链接，如果没有则使用默认文本
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                if (shareUrl.isNotEmpty()) shareUrl else "快来一起看漫画吧！这款APP有很多精彩的漫画内容，你一定会喜欢的！")

                            // createChooser makes the system ask for a target every time instead
                            // of reusing a default app.
                            startActivity(Intent.createChooser(shareIntent, "分享到"))
                        } else {
                            // API返回错误，使用默认分享文本
                            useDefaultShareContent()
                        }
                    } catch (e: Exception) {
                        Log.e("UserProfileActivity", "解析分享配置失败: ${e.message}", e)
                        useDefaultShareContent()
                    }
                }
            },
            { error ->
                Log.e("UserProfileActivity", "获取分享配置失败: ${error.message}", error)
                // 网络请求失败，使用默认分享文本
                runOnUiThread {
                    // The failure callback also moves to the UI thread, because starting the
                    // chooser needs it.
                    useDefaultShareContent()
                }
            }
        )

        // This log line runs as soon as the request is sent, before either callback.
        Log.d("UserProfileActivity", "用户点击了分享按钮")
    }

    /**
     * Shares the fixed subject and text, matching the fallback text built inline in handleShare.
     */
    private fun useDefaultShareContent() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "推荐一个好看的漫画APP")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "快来一起看漫画吧！这款APP有很多精彩的漫画内容，你一定会喜欢的！")
        startActivity(Intent.createChooser(shareIntent, "分享到"))
    }

    /**
     * Nothing changes until the user confirms; the cancel button has no listener and only closes
     * the dialog.
     */
    private fun handleLogout() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("退出登录")
        builder.setMessage("确定要退出登录吗？")
        builder.setPositiveButton("确定") { _, _ ->
            // 清除登录信息
            val prefs = SharedPreferencesManager.getInstance(this)
            prefs.saveLoginStatus(false)

            // 返回登录页面
            val intent = Intent(this, MyActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes the existing task's activities before
            // MyActivity starts, so Back cannot return to this profile.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()

            ToastManager.showToast(this, "已退出登录", Toast.LENGTH_SHORT)
            Log.d("UserProfileActivity", "用户退出登录")
        }
        builder.setNegativeButton("取消", null)
        builder.show()
    }

    /**
     * Allows one check-in per local calendar day. The check is done against a date stored on the
     * device, so a repeat on the same day makes no network call. The date is saved only after the
     * server reports success, so a failed attempt can be retried the same day.
     */
    private fun handleCheckin() {
        // 检查用户是否已登录
        val prefs = SharedPreferencesManager.getInstance(this)
        val userId = prefs.getUserId()
        val token = prefs.getToken()

        // Signed-out users get a toast and are sent to MyActivity, and no request is made.
        if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
            // 未登录状态，提示用户登录
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
            val intent = Intent(this, MyActivity::class.java)
            startActivity(intent)
            return
        }

        // 获取当前日期
        val today = DateFormat.format("yyyy-MM-dd", Date()).toString()

        // 检查今天是否已签到
        val lastCheckinDate = prefs.getLastCheckinDate()
        // Dates are "yyyy-MM-dd" strings in the device time zone. For example, if the stored date
        // equals today's string, the method returns here; a new day gives a different string and
        // the request goes ahead.
        if (today == lastCheckinDate) {
            ToastManager.showToast(this, "今天已经签到过了", Toast.LENGTH_SHORT)
            return
        }

        // 调用签到接口
        comicApiService.checkin(userId, token,
            {
                // On success the date is stored and fetchUserInfo reloads the profile, so the
                // ticket count shown comes from the server rather than being added up locally.
                runOnUiThread {
                    ToastManager.showToast(this, "签到成功，获得1张月票", Toast.LENGTH_SHORT)
                    // 更新本地签到日期
                    prefs.saveLastCheckinDate(today)
                    // 刷新用户信息，更新月票显示
                    fetchUserInfo()
                }
            },
            {
                // A failure stores no date, so the next tap sends the request again.
                runOnUiThread {
                    ToastManager.showToast(this, "签到失败，请重试", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    /**
     * 显示激励视频广告
     */
    private fun showRewardedVideoAd() {
        // Creates the ad through reflection. It loads the request, listener and ad classes by
        // name, builds a request from PLACEMENT_ID and two nulls, and wraps the listener in a
        // proxy. It then constructs the ad with this activity, stores it in rewardedVideoAd and
        // calls loadAd, and if isReady already returns true it shows the ad at once. If the ad is
        // not ready yet, the onVideoAdLoadSuccess branch of the proxy tries to show it later.
        try {
            // 使用反射加载SDK
            val svAdsSdkRewardClass = Class.forName("com.hzsv.openads.SVAdsSdkReward")
            val svRewardAdRequestClass = Class.forName("com.hzsv.openads.req.SVRewardAdRequest")
            val svOnAdsSdkRewardListenerClass = Class.forName("com.hzsv.openads.listener.SVOnAdsSdkRewardListener")

            // 创建激励视频广告请求
            val adRequest = svRewardAdRequestClass.getConstructor(
                String::class.java,
                String::class.java,
                Map::class.java
            ).newInstance(PLACEMENT_ID, null, null)

            // 创建广告监听器
            val listener = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(svOnAdsSdkRewardListenerClass)
            ) { _, method, args ->
                when (method.name) {
                    "onVideoAdLoadSuccess" -> {
                        val placementId = args?.get(0) as? String ?: ""
                        // Callback arguments are read by position; here the first one is the
                        // placement id, with an empty string when it is missing or not a String.
                        Log.d("UserProfileActivity", "激励视频广告加载成功，广告位ID：$placementId")

                        // 广告加载成功，显示提示并尝试播放广告
                        runOnUiThread {
                            // SDK callbacks may arrive on any thread, so every toast in the proxy
                            // goes through runOnUiThread.
                            ToastManager.showToast(this, "广告加载成功，正在显示", Toast.LENGTH_SHORT)
                        }

                        // 尝试播放广告
                        try {
                            // 获取当前广告实例
                            rewardedVideoAd?.let { ad ->
                                // 获取所有show方法
                                val showMethods = ad::class.java.methods.filter { it.name == "show" }
                                // getMethods returns public methods, inherited ones included, in
                                // no set order, so which show overload comes first depends on the
                                // runtime.
                                Log.d("UserProfileActivity", "找到${showMethods.size}个show方法：${showMethods.joinToString { "${it.name}${Arrays.toString(it.parameterTypes)}" }}")

                                if (showMethods.isNotEmpty()) {
                                    // 选择第一个show方法并根据参数类型进行适当的调用
                                    val showMethod = showMethods.first()
                                    val paramTypes = showMethod.parameterTypes

                                    // Arguments are chosen from the parameter types. For example,
                                    // show(Activity) matches none of the first three cases, so the
                                    // last branch passes null for the Activity.
                                    when {
                                        // 情况1：没有参数的show方法
                                        paramTypes.isEmpty() -> {
                                            showMethod.invoke(ad)
                                            Log.d("UserProfileActivity", "调用无参数show方法显示广告")
                                        }
                                        // 情况2：参数是Map类型
                                        paramTypes.size == 1 && paramTypes[0] == Map::class.java -> {
                                            // The cast makes invoke get a single null argument
                                            // instead of an empty argument array, which would not
                                            // match a one-parameter method.
                                            showMethod.invoke(ad, null as Map<String, Any?>?)
                                            Log.d("UserProfileActivity", "调用带Map参数的show方法显示广告")
                                        }
                                        // 情况3：参数是String类型
                                        paramTypes.size == 1 && paramTypes[0] == String::class.java -> {
                                            showMethod.invoke(ad, "")
                                            Log.d("UserProfileActivity", "调用带String参数的show方法显示广告")
                                        }
                                        // 情况4：其他参数类型情况
                                        else -> {
                                            // 按参数类型填入默认值
                                            val paramValues = paramTypes.map { type ->
                                                when(type) {
                                                    String::class.java -> ""
                                                    // javaPrimitiveType matches only primitive
                                                    // parameters. A boxed Integer or Boolean parameter
                                                    // falls to else and gets null.
                                                    Int::class.javaPrimitiveType -> 0
                                                    Boolean::class.javaPrimitiveType -> false
                                                    Float::class.javaPrimitiveType -> 0f
                                                    Double::class.javaPrimitiveType -> 0.0
                                                    Long::class.javaPrimitiveType -> 0L
                                                    else -> null
                                                }
                                            }.toTypedArray()

                                            showMethod.invoke(ad, *paramValues)
                                            Log.d("UserProfileActivity", "调用带${Arrays.toString(paramTypes)}参数的show方法显示广告")
                                        }
                                    }
                                } else {
                                    Log.e("UserProfileActivity", "未找到show方法")
                                    runOnUiThread {
                                        ToastManager.showToast(this, "广告显示失败：未找到show方法", Toast.LENGTH_SHORT)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("UserProfileActivity", "调用show方法显示广告失败：${e.message}", e)
                            runOnUiThread {
                                ToastManager.showToast(this, "广告显示失败：${e.message}", Toast.LENGTH_SHORT)
                            }
                        }
                    }
                    "onVideoAdLoadError" -> {
                        // For a load error, the SDK passes the error object first and the
                        // placement id second.
                        val error = args?.get(0)
                        val placementId = args?.get(1) as? String ?: ""

                        // 使用反射安全地获取方法返回值
                        val errorCode = safeGetMethodResult<Number>(error, "getCode", -1).toInt()
                        // Missing methods or a null error object give -1 as the code and an empty
                        // message.
                        val errorMsg = safeGetMethodResult(error, "getMessage", "")

                        Log.e("UserProfileActivity", "激励视频广告加载失败，广告位ID：$placementId，错误码：$errorCode，错误信息：$errorMsg")

                        runOnUiThread {
                            ToastManager.showToast(this, "广告加载失败：$errorMsg", Toast.LENGTH_SHORT)
                        }
                    }
                    "onVideoRewarded" -> {
                        // For a reward, the SDK passes the transaction id first and a result
                        // object second, which is read for isReward, the error code and the error
                        // message.
                        val transId = args?.get(0) as? String ?: ""
                        val error = args?.get(1)

                        // 使用反射安全地获取方法返回值
                        val isReward = safeGetMethodResult(error, "isReward", false)
                        val errorCode = safeGetMethodResult<Number>(error, "getErrorCode", -1).toInt()
                        val errorMsg = safeGetMethodResult(error, "getErrorMsg", "")

                        Log.d("UserProfileActivity", "激励视频广告奖励，交易ID：$transId，奖励状态：$isReward，错误码：$errorCode，错误信息：$errorMsg")

                        // 显示奖励提示
                        runOnUiThread {
                            // isReward defaults to false, so a missing result object or a missing
                            // method produces the verification-failed toast.
                            if (isReward) {
                                ToastManager.showToast(this, "获得奖励", Toast.LENGTH_SHORT)
                            } else {
                                ToastManager.showToast(this, "奖励验证失败：$errorMsg", Toast.LENGTH_SHORT)
                            }
                        }
                    }
                    "onVideoAdClosed" -> {
                        // The close, click, play-start and play-end callbacks are only logged.
                        Log.d("UserProfileActivity", "激励视频广告关闭")
                    }
                    "onVideoAdClicked" -> {
                        Log.d("UserProfileActivity", "激励视频广告被点击")
                    }
                    "onVideoAdPlayStart" -> {
                        Log.d("UserProfileActivity", "激励视频广告开始播放")
                    }
                    "onVideoAdPlayEnd" -> {
                        Log.d("UserProfileActivity", "激励视频广告播放结束")
                    }
                    "onVideoAdPlayError" -> {
                        // A playback error has the same argument order and error accessors as a
                        // load error.
                        val error = args?.get(0)
                        val placementId = args?.get(1) as? String ?: ""

                        // 使用反射安全地获取方法返回值
                        val errorCode = safeGetMethodResult<Number>(error, "getCode", -1).toInt()
                        val errorMsg = safeGetMethodResult(error, "getMessage", "")

                        Log.e("UserProfileActivity", "激励视频广告播放失败，广告位ID：$placementId，错误码：$errorCode，错误信息：$errorMsg")

                        runOnUiThread {
                            ToastManager.showToast(this, "广告播放失败：$errorMsg", Toast.LENGTH_SHORT)
                        }
                    }
                }
                // Every intercepted call, whatever its name, returns null, including calls the
                // when block does not list.
                null
            }

            // 创建激励视频广告实例
            val rewardAd = svAdsSdkRewardClass.getConstructor(
                Activity::class.java,
                svRewardAdRequestClass,
                svOnAdsSdkRewardListenerClass
            ).newInstance(this, adRequest, listener)

            // 保存广告实例
            this.rewardedVideoAd = rewardAd

            // 调用loadAd方法加载广告
            val loadAdMethod = rewardAd::class.java.getMethod("loadAd")
            // The ad instance is stored before this call, so load callbacks that read
            // rewardedVideoAd find it already set.
            loadAdMethod.invoke(rewardAd)
            Log.d("UserProfileActivity", "开始加载激励视频广告")

            // 检查广告是否已准备好，如果准备好就调用show方法显示
            val isReadyMethod = rewardAd::class.java.getMethod("isReady")
            // Any result that is not a Boolean counts as not ready.
            val isReady = isReadyMethod.invoke(rewardAd) as? Boolean ?: false
            if (isReady) {
                // 通过反射获取并调用show方法
                try {
                    // 查找rewardAd的所有show方法
                    val allMethods = rewardAd::class.java.methods
                    // Same selection and argument-filling rules as in the load-success branch of
                    // the proxy; a change to one should be made in the other too.
                    val showMethods = allMethods.filter { it.name == "show" }

                    Log.d("UserProfileActivity", "找到${showMethods.size}个show方法：${showMethods.joinToString { "${it.name}${Arrays.toString(it.parameterTypes)}" }}")

                    if (showMethods.isNotEmpty()) {
                        // 获取第一个show方法并根据参数类型进行适当的调用
                        val firstShowMethod = showMethods.first()
                        val paramTypes = firstShowMethod.parameterTypes

                        when {
                            // 情况1：没有参数的show方法
                            paramTypes.isEmpty() -> {
                                firstShowMethod.invoke(rewardAd)
                                Log.d("UserProfileActivity", "调用无参数show方法显示广告")
                            }
                            // 情况2：参数是Map类型
                            paramTypes.size == 1 && paramTypes[0] == Map::class.java -> {
                                firstShowMethod.invoke(rewardAd, null as Map<String, Any?>?)
                                Log.d("UserProfileActivity", "调用带Map参数的show方法显示广告")
                            }
                            // 情况3：参数是String类型
                            paramTypes.size == 1 && paramTypes[0] == String::class.java -> {
                                firstShowMethod.invoke(rewardAd, "")
                                Log.d("UserProfileActivity", "调用带String参数的show方法显示广告")
                            }
                            // 情况4：其他参数类型情况
                            else -> {
                                // 按参数类型填入默认值
                                val paramValues = paramTypes.map { type ->
                                    when(type) {
                                        String::class.java -> ""
                                        Int::class.javaPrimitiveType -> 0
                                        Boolean::class.javaPrimitiveType -> false
                                        Float::class.javaPrimitiveType -> 0f
                                        Double::class.javaPrimitiveType -> 0.0
                                        Long::class.javaPrimitiveType -> 0L
                                        else -> null
                                    }
                                }.toTypedArray()

                                firstShowMethod.invoke(rewardAd, *paramValues)
                                Log.d("UserProfileActivity", "调用带${Arrays.toString(paramTypes)}参数的show方法显示广告")
                            }
                        }
                    } else {
                        Log.e("UserProfileActivity", "未找到show方法")
                        runOnUiThread {
                            ToastManager.showToast(this, "广告显示失败：未找到show方法", Toast.LENGTH_SHORT)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("UserProfileActivity", "调用show方法显示广告失败：${e.message}", e)
                    runOnUiThread {
                        ToastManager.showToast(this, "广告显示失败：${e.message}", Toast.LENGTH_SHORT)
                    }
                }
            } else {
                // Not ready: only a toast is shown here, and showing is left to the
                // onVideoAdLoadSuccess callback.
                Log.d("UserProfileActivity", "激励视频广告未准备好，等待加载完成")
                runOnUiThread {
                    ToastManager.showToast(this, "广告正在加载中，请稍后再试", Toast.LENGTH_SHORT)
                }
            }
        } catch (e: ClassNotFoundException) {
            // This catch has to come before the general Exception catch, or a missing SDK would
            // get the general message.
            Log.e("UserProfileActivity", "未找到SDK类：${e.message}", e)
            // These toasts are called directly on the caller's thread and not through
            // runOnUiThread.
            ToastManager.showToast(this, "广告SDK未找到，请检查依赖配置", Toast.LENGTH_SHORT)
        } catch (e: Exception) {
            Log.e("UserProfileActivity", "调用激励视频广告失败：${e.message}", e)
            ToastManager.showToast(this, "广告调用失败：${e.message}", Toast.LENGTH_SHORT)
        }
    }



    /**
     * 安全地获取对象方法返回值，避免NoSuchMethodException
     * @param obj 目标对象
     * @param methodName 方法名
     * @param defaultValue 默认值
     * @return 方法返回值或默认值
     */
    private fun <T> safeGetMethodResult(obj: Any?, methodName: String, defaultValue: T): T {
        // A null object gives the default at once; for example, safeGetMethodResult(null,
        // "getCode", -1) returns -1. getMethod finds only public methods with no parameters. A
        // missing method is logged as a warning and any other failure as an error, and both return
        // the default.
        if (obj == null) return defaultValue
        return try {
            // The cast is unchecked because T is erased at run time, so a result of another type
            // is returned as is and only fails where the caller uses it.
            @Suppress("UNCHECKED_CAST")
            obj::class.java.getMethod(methodName).invoke(obj) as T
        } catch (e: NoSuchMethodException) {
            Log.w("UserProfileActivity", "方法 $methodName 不存在于对象 ${obj::class.java.name}")
            defaultValue
        } catch (e: Exception) {
            Log.e("UserProfileActivity", "调用方法 $methodName 失败：${e.message}", e)
            defaultValue
        }
    }
}
