/*
 * Handles the OkHttp response of the add-app-comment request and reports the result through two
 * lambdas. onResponse reads the body, runs it through service.removeBom, and gives that string to
 * onSuccess when the status is 2xx. For any other status it throws an IOException that carries the
 * JSON msg field when the body can be parsed. Every exception in onResponse ends in onError.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * 添加App评论回调
 * 
 * 处理添加App评论API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数，参数为清理后的JSON字符串
 */
class AddAppCommentCallback(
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
        Log.e("ComicApiService", "添加app评论网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 处理API响应，清理JSON并检查响应状态
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check so that an error response's JSON can still
            // supply msg; a missing body becomes an empty string.
            val jsonString = response.body?.string() ?: ""
            Log.d("ComicApiService", "添加app评论API返回JSON: $jsonString")
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "清理后JSON: $cleanJsonString")
            
            if (!response.isSuccessful) {
                try {
                    val jsonObject = JSONObject(cleanJsonString)
                    val msg = jsonObject.optString("msg", "添加评论失败")
                    Log.e("ComicApiService", "添加app评论API请求失败，错误信息: $msg")
                    // This IOException is not a JSONException, so the inner catch lets it pass and
                    // the outer catch hands it to onError.
                    throw IOException(msg)
                } catch (e: JSONException) {
                    Log.e("ComicApiService", "添加app评论API请求失败，状态码: ${response.code}")
                    throw IOException("添加评论失败，服务器返回错误")
                }
            }
            
            onSuccess(cleanJsonString)
        } catch (e: Exception) {
            Log.e("ComicApiService", "添加app评论数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
