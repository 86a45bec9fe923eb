/*
 * Runs once when the process starts and configures the ads SDK. It takes the shared SDK instance,
 * sets the adult, personalized-ads and debug flags, then starts the SDK with the application
 * context and the app ID.
 */
package com.example.myapplication

import android.app.Application
import android.util.Log
import com.hzsv.openads.SVAdsSdk

/**
 * 自定义Application类，用于处理SDK初始化
 */
class MainApplication : Application() {
    
    private val TAG = "MainApplication"
    
    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "MainApplication onCreate called")
        
        // 打印应用ID
        Log.e(TAG, "Application ID: YOUR_APP_ID")
        
        // 初始化SVAdsSdk
        initSVAdsSdk()
    }
    
    /**
     * 初始化SVAdsSdk
     */
    private fun initSVAdsSdk() {
        try {
            Log.e(TAG, "开始初始化SDK")
            
            // 获取SDK实例
            val svAdsSdk = SVAdsSdk.sharedAds()
            
            // 设置基本配置
            svAdsSdk.setAdult(true) // 是否成年
            svAdsSdk.setPersonalizedAdvertisingOn(true) // 展示个性化广告
            svAdsSdk.setDebugEnable(false) // 关闭调试日志
            
            // All three flags are set before startWithAppId is called.
            Log.e(TAG, "创建SVAdsSdk配置成功，准备调用startWithAppId")
            
            // 使用应用ID启动SDK
            svAdsSdk.startWithAppId(this, "YOUR_APP_ID")
            
            Log.e(TAG, "SDK初始化方法调用完成")
        } catch (e: Exception) {
            // Catching Exception keeps a failed SDK setup from crashing app launch, and the full
            // stack trace is kept in the log.
            Log.e(TAG, "SDK初始化异常：${e.message}", e)
        }
    }
}
