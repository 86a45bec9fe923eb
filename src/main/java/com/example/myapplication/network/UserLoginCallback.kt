/*
 * Passes the BOM-stripped login reply to onSuccess as a raw string, so JSON parsing and any check
 * of the server's code are left to the caller. A non-2xx status, a network failure or a failed
 * body read goes to onError.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 用户登录网络回调
 */
class UserLoginCallback(
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected code $response")
            }
            
            val jsonString = response.body?.string() ?: ""
            // Android's default level for a tag is INFO, so these debug lines, which carry the
            // login reply, are skipped unless the tag's level is lowered.
            if (android.util.Log.isLoggable("ComicApiService", android.util.Log.DEBUG)) android.util.Log.d("ComicApiService", "用户登录API返回JSON: $jsonString")
            
            // 清理JSON字符串，移除可能的BOM
            val cleanJsonString = service.removeBom(jsonString)
            if (android.util.Log.isLoggable("ComicApiService", android.util.Log.DEBUG)) android.util.Log.d("ComicApiService", "清理后JSON: $cleanJsonString")
            
            onSuccess(cleanJsonString)
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
