/*
 * Handles the OkHttp response of the add-comment request. onFailure forwards transport errors to
 * onError. onResponse reads the body, runs it through service.removeBom, and gives it to onSuccess
 * for 2xx statuses and for status 400, which leaves the caller to read the error from the JSON.
 * Any other status, or any exception while reading, ends in onError.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 添加评论回调
 * 
 * 处理添加评论API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数，参数为清理后的JSON字符串
 */
class AddCommentCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (String) -> Unit
) : Callback {
    
    /**
     * 网络请求失败回调
     * 
     * 当网络请求失败时调用此方法，记录错误日志并通知调用方
     * @param call 请求调用
     * @param e 网络异常
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "添加评论网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 处理API响应，清理JSON并检查响应状态
     * 对于400错误码，仍将响应体交给成功回调
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            Log.d("ComicApiService", "添加评论API响应状态: ${response.code}, 消息: ${response.message}")
            val jsonString = response.body?.string() ?: ""
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "添加评论API返回JSON: $cleanJsonString")
            
            if (response.isSuccessful) {
                onSuccess(cleanJsonString)
            } else {
                Log.e("ComicApiService", "添加评论API请求失败，错误响应: $cleanJsonString")
                
                // 400响应中带有错误信息，交给调用方处理
                if (response.code == 400) {
                    onSuccess(cleanJsonString)
                } else {
                    throw IOException("Unexpected code $response")
                }
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "添加评论数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
