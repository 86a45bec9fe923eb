/*
 * Handles the OkHttp reply to a user registration request: a transport failure goes straight to
 * onError, a non-2xx status is logged with its body and turned into an IOException, and a 2xx body
 * is passed through service.removeBom before it reaches onSuccess. Any exception raised in
 * onResponse, including one thrown by onSuccess, is logged and routed to onError.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 用户注册回调
 */
internal class UserRegisterCallback(
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "用户注册网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                // The error body is read only for the log; the thrown IOException carries the
                // Response's toString, not this text.
                val errorBody = response.body?.string() ?: ""
                Log.e("ComicApiService", "用户注册API请求失败，错误响应: $errorBody")
                throw IOException("Unexpected code $response")
            }
            
            val responseData = response.body?.string() ?: ""
            // The debug line is written only when the tag is loggable at DEBUG level, so the raw
            // JSON is kept out of logs by default.
            if (Log.isLoggable("ComicApiService", Log.DEBUG)) Log.d("ComicApiService", "用户注册API返回JSON: $responseData")
            
            // 清理JSON字符串，移除BOM
            val cleanedResponse = service.removeBom(responseData)
            if (Log.isLoggable("ComicApiService", Log.DEBUG)) Log.d("ComicApiService", "清理后JSON: $cleanedResponse")
            
            // 调用成功回调
            onSuccess(cleanedResponse)
            
        } catch (e: Exception) {
            Log.e("ComicApiService", "用户注册数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
