/*
 * Reports the outcome of sending a comment only through onSuccess, as a flag plus a message, so
 * the caller always gets a result it can show. onError is reached only from onFailure. A non-JSON
 * reply, a missing field or a failed body read becomes onSuccess(false, ...) with a fixed fallback
 * message.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 发送评论网络回调
 */
class SendCommentCallback(
    private val onSuccess: (Boolean, String) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            // 清理JSON字符串，移除可能的BOM
            val cleanJsonString = service.removeBom(jsonString)
            android.util.Log.d("ComicApiService", "发送评论API返回: $cleanJsonString")
            
            // 解析失败时回调 onSuccess(false, ...)
            try {
                val jsonResponse = JSONObject(cleanJsonString)
                val code = jsonResponse.getInt("code")
                val msg = jsonResponse.getString("msg")
                
                android.util.Log.d("ComicApiService", "发送评论响应 - code: $code, msg: $msg")
                
                // 成功判断条件：code=1 或者 msg包含"成功"
                if (code == 1 || msg.contains("成功")) {
                    onSuccess(true, msg)
                } else {
                    android.util.Log.w("ComicApiService", "评论发送失败，但继续执行: $msg")
                    onSuccess(false, msg)
                }
            } catch (e: Exception) {
                android.util.Log.w("ComicApiService", "评论发送响应解析失败，但继续执行: ${e.message}")
                onSuccess(false, "评论发送失败，请稍后重试")
            }
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "发送评论失败: ${e.message}", e)
            onSuccess(false, "评论发送失败，请稍后重试")
        }
    }
}
