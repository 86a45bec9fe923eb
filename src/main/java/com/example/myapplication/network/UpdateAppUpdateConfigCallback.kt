/*
 * Treats an update-config request as successful on any 2xx HTTP status, without parsing the body
 * or checking a code field, and reads the body only to log it. A non-2xx status is logged with its
 * error body and becomes an exception that reaches onError.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 更新应用配置网络回调
 */
class UpdateAppUpdateConfigCallback(
    private val onSuccess: () -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        android.util.Log.e("ComicApiService", "更新应用配置网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                android.util.Log.d("ComicApiService", "更新应用配置API返回JSON: ${service.removeBom(responseBody)}")
                onSuccess()
            } else {
                val errorBody = response.body?.string() ?: ""
                android.util.Log.e("ComicApiService", "更新应用配置API请求失败，错误响应: $errorBody")
                // Caught by the catch below, which logs it and passes it to onError.
                throw IOException("Unexpected code $response")
            }
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "更新应用配置数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
