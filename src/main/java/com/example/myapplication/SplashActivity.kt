package com.example.myapplication

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.util.SharedPreferencesManager
import com.hzsv.openads.SVAdsSdkSplash
import com.hzsv.openads.domain.SVAdError
import com.hzsv.openads.listener.SVOnAdsSdkSplashListener
import com.hzsv.openads.req.SVSplashAdRequest

/**
 * 应用启动页面
 * 显示应用Logo、名称和开屏广告
 */
class SplashActivity : AppCompatActivity() {
    
    // 控件引用
    private lateinit var splashLogo: ImageView
    private lateinit var splashAppName: TextView
    private lateinit var versionTextView: TextView
    private lateinit var copyrightTextView: TextView
    private lateinit var loadingTextView: TextView
    private lateinit var progressBar: ProgressBar
    
    /**
     * Handshake flag between ad close and the activity lifecycle. onPause clears it and onResume
     * sets it, so a close while paused waits for the next onResume to jump.
     */
    private var canJumpImmediately = false
    private var adSdkSplash: SVAdsSdkSplash? = null
    private val handler = Handler(Looper.getMainLooper())
    
    // 广告位置ID
    private val splash_id = "YOUR_SPLASH_PLACEMENT_ID"
    
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // 初始化控件
        splashLogo = findViewById(R.id.splash_logo)
        splashAppName = findViewById(R.id.splash_app_name)
        versionTextView = findViewById(R.id.splash_version)
        copyrightTextView = findViewById(R.id.splash_copyright)
        loadingTextView = findViewById(R.id.splash_loading_text)
        progressBar = findViewById(R.id.splash_progress)
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        // 设置版本信息
        versionTextView.text = getAppVersion()
        // 设置版权信息
        val appName = getString(R.string.app_name)
        copyrightTextView.text = "© 2024 $appName"
        // 检查VIP有效性
        if (isValidVip()) {
            Log.d("SplashActivity", "用户是有效VIP，跳过广告")
            jumpMainActivity()
        } else {
            // 延迟1秒后初始化开屏广告
            Log.d("SplashActivity", "延迟1秒后初始化开屏广告")
            // The handler is bound to the main looper, so initSplashAd runs on the main thread
            // about 1000 ms later, unless onDestroy has removed it first.
            handler.postDelayed({
                initSplashAd()
            }, 1000)
        }
    }
    
    /**
     * 初始化开屏广告
     */
    private fun initSplashAd() {
        try {
            Log.d("SplashActivity", "开始初始化开屏广告，广告位ID: $splash_id")
            // 获取应用名称
            val appName = getString(R.string.app_name)
            // 创建开屏广告请求
            val splashRequest = SVSplashAdRequest(splash_id, null, null)
            // 设置禁用自动隐藏广告
            splashRequest.setDisableAutoHideAd(true)
            // 设置应用名称和描述
            splashRequest.setAppTitle(appName)
            splashRequest.setAppDesc("欢迎使用")
            // 开屏广告回调
            val splashListener = object : SVOnAdsSdkSplashListener {
                override fun onSplashAdSuccessLoad(placementId: String) {
                    Log.d("SplashActivity", "开屏广告成功加载: $placementId")
                    // Loading and showing are split: loadAdOnly only fetches, and the ad is placed
                    // into splash_container once it reports success.
                    adSdkSplash?.showAd(findViewById(R.id.splash_container))
                }
                override fun onSplashAdFailToLoad(error: SVAdError, placementId: String) {
                    Log.e("SplashActivity", "开屏广告加载失败: code=${error.code}, message=${error.msg}, placementId=$placementId")
                    // Any load failure goes straight to MainActivity, so the user is never stuck
                    // on the splash screen.
                    jumpMainActivity()
                }
                override fun onSplashAdSuccessPresent() {
                    Log.d("SplashActivity", "开屏广告成功展示")
                    // The logo, text and progress views are hidden so they do not cover the ad
                    // being shown.
                    hideLoadingUI()
                }
                override fun onSplashAdClicked() {
                    Log.d("SplashActivity", "开屏广告被点击")
                }
                override fun onSplashClosed() {
                    Log.d("SplashActivity", "开屏广告关闭")
                    // Jumps now if the activity is resumed; otherwise only arms the flag for
                    // onResume.
                    jumpWhenResumed()
                    adSdkSplash?.destroy()
                }
            }
            // 创建开屏广告实例
            adSdkSplash = SVAdsSdkSplash(this, splashRequest, splashListener)
            adSdkSplash?.loadAdOnly()
            Log.d("SplashActivity", "开屏广告初始化完成")
        } catch (e: Exception) {
            Log.e("SplashActivity", "初始化开屏广告失败: ${e.message}", e)
            // Exceptions from building or loading the ad also fall through to MainActivity.
            jumpMainActivity()
        }
    }
    
    private fun hideLoadingUI() {
        runOnUiThread {
            Log.d("SplashActivity", "隐藏加载页面UI")
            splashLogo.visibility = View.GONE
            splashAppName.visibility = View.GONE
            versionTextView.visibility = View.GONE
            loadingTextView.visibility = View.GONE
            progressBar.visibility = View.GONE
            copyrightTextView.visibility = View.GONE
        }
    }
    
    /**
     * 广告关闭后跳转主界面
     */
    private fun jumpWhenResumed() {
        if (canJumpImmediately) {
            jumpMainActivity()
        } else {
            canJumpImmediately = true
        }
    }
    
    /**
     * 跳转到主界面
     */
    private fun jumpMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the splash screen from the back stack.
        finish()
    }

    private fun isValidVip(): Boolean {
        try {
            val vip = sharedPreferencesManager.getVip()
            Log.d("SplashActivity", "获取到的VIP状态: $vip")
            
            // Only the exact string "1" counts as VIP.
            if (vip != "1") {
                Log.d("SplashActivity", "用户不是VIP，将显示广告")
                return false
            }
            
            val vipTime = sharedPreferencesManager.getVipTime()
            Log.d("SplashActivity", "获取到的VIP有效期: $vipTime")
            
            if (vipTime.isNullOrEmpty()) {
                Log.d("SplashActivity", "VIP有效期为空，不是有效VIP")
                return false
            }
            
            val currentTime = System.currentTimeMillis()
            val vipExpireTime = if (vipTime.matches(Regex("\\d+"))) {
                // Digits-only values are Unix seconds, for example "1700000000" becomes
                // 1700000000000 ms.
                vipTime.toLong() * 1000
            } else if (vipTime.contains("-")) {
                try {
                    // The full date-time pattern is tried first, then date-only. A date-only value
                    // parses to midnight in the device time zone, so VIP ends as that day starts.
                    val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    format.parse(vipTime).time
                } catch (e: Exception) {
                    try {
                        val format = java.text.SimpleDateFormat("yyyy-MM-dd")
                        format.parse(vipTime).time
                    } catch (e2: Exception) {
                        Log.e("SplashActivity", "解析日期字符串失败: ${e2.message}", e2)
                        return false
                    }
                }
            } else {
                // A value with neither digits-only nor a dash is treated as not VIP.
                Log.d("SplashActivity", "VIP已到期，有效期: $vipTime")
                return false
            }
            
            // The comparison is inclusive: VIP is still valid at the exact expiry millisecond.
            if (currentTime <= vipExpireTime) {
                Log.d("SplashActivity", "VIP有效，有效期至: $vipExpireTime, 当前时间: $currentTime")
                return true
            } else {
                Log.d("SplashActivity", "VIP已过期，有效期至: $vipExpireTime, 当前时间: $currentTime")
                return false
            }
        } catch (e: Exception) {
            Log.e("SplashActivity", "检查VIP状态失败: ${e.message}", e)
            return false
        }
    }

    /**
     * 获取应用版本号
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            "v$versionName"
        } catch (e: PackageManager.NameNotFoundException) {
            "v1.0.0"
        }
    }
    
    override fun onPause() {
        super.onPause()
        canJumpImmediately = false
    }
    
    override fun onResume() {
        super.onResume()
        // Set by a close that happened while paused, so the deferred jump happens here.
        if (canJumpImmediately) {
            jumpWhenResumed()
        }
        canJumpImmediately = true
    }
    
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        adSdkSplash?.destroy()
        Log.d("SplashActivity", "释放开屏广告资源")
    }
}
