/*
 * Handles the OkHttp response of the add-read-record request. An empty body counts as success. A
 * non-empty body must be JSON whose code is 1; otherwise onError receives an IOException carrying
 * msg. The HTTP status is not examined, and transport or parse failures also end in onError.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 添加阅读记录回调
 * 
 * 处理添加阅读记录API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数
 */
class AddReadRecordCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: () -> Unit
) : Callback {
    
    /**
     * 网络请求失败回调
     * 
     * @param call 请求调用
     * @param e 网络异常
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "添加阅读记录失败: ${e.message}", e)
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 解析JSON响应并处理添加阅读记录状态
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            Log.d("ComicApiService", "添加阅读记录API返回JSON: $jsonString")
            
            // 即使返回空响应，我们也认为是成功的
            if (jsonString.isNotEmpty()) {
                // 清理JSON字符串，移除可能的BOM字符
                val cleanJsonString = service.removeBom(jsonString)
                
                // 解析返回的JSON
                val jsonObject = JSONObject(cleanJsonString)
                val code = jsonObject.getInt("code")
                val msg = jsonObject.getString("msg")
                
                if (code != 1) {
                    Log.e("ComicApiService", "添加阅读记录失败: $msg")
                    onError(IOException(msg))
                    // Returning here stops onSuccess below from running after onError.
                    return
                }
            }
            
            onSuccess()
        } catch (e: Exception) {
            Log.e("ComicApiService", "添加阅读记录数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
