/*
 * Handles the OkHttp response of the add-favorite request by parsing the body as JSON and
 * signalling success only when its code field is 1. The HTTP status is not checked, so the JSON
 * code alone decides the result. Transport failures, parse errors and codes other than 1 all reach
 * onError.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 添加收藏回调
 * 
 * 处理添加收藏API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数
 */
class AddFavoriteCallback(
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
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 解析JSON响应并处理添加收藏状态
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "添加收藏API返回JSON: $cleanJsonString")
            
            // 解析返回的JSON
            val jsonObject = JSONObject(cleanJsonString)
            val code = jsonObject.getInt("code")
            // msg is read with getString before code is tested. A body without msg therefore
            // throws JSONException and goes to onError even when code is 1.
            val msg = jsonObject.getString("msg")
            
            if (code == 1) {
                onSuccess()
            } else {
                Log.e("ComicApiService", "添加收藏失败: $msg")
                throw IOException(msg)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "添加收藏失败: ${e.message}", e)
            onError(e)
        }
    }
}
