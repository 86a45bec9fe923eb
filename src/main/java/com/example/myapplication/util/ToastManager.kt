package com.example.myapplication.util

import android.content.Context
import android.widget.Toast

/**
 * Toast提示工具类
 * 通过控制Toast显示频率，避免重复提示
 */
object ToastManager {
    // 存储上一次显示的Toast
    private var lastToast: Toast? = null
    // 上一次显示Toast的时间戳
    private var lastToastTime: Long = 0
    // 最小Toast显示间隔（毫秒）
    private const val MIN_TOAST_INTERVAL = 500

    /**
     * 显示Toast消息
     * @param context 上下文
     * @param message 显示的消息
     * @param duration Toast显示时长，默认短时间
     */
    fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
        val currentTime = System.currentTimeMillis()
        
        // 如果距离上次显示时间小于最小间隔，则不再显示
        if (currentTime - lastToastTime < MIN_TOAST_INTERVAL) {
            return
        }
        
        // 取消上一个Toast
        lastToast?.cancel()
        
        // 创建并显示新Toast
        // The application context, so the kept toast holds no activity after it is destroyed.
        lastToast = Toast.makeText(context.applicationContext, message, duration)
        lastToast?.show()
        
        // 更新上次显示时间
        lastToastTime = currentTime
    }

    /**
     * 显示Toast消息（资源ID版本）
     * @param context 上下文
     * @param resId 字符串资源ID
     * @param duration Toast显示时长，默认短时间
     */
    fun showToast(context: Context, resId: Int, duration: Int = Toast.LENGTH_SHORT) {
        val message = context.getString(resId)
        showToast(context, message, duration)
    }

    /**
     * 清除Toast并重置状态
     */
    fun clearToast() {
        lastToast?.cancel()
        lastToast = null
        // Resetting the time to 0 lets the next toast show immediately.
        lastToastTime = 0
    }
}
