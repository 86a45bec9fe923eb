/*
 * Handles the OkHttp response of the check-in request. onFailure and every exception in onResponse
 * go to onError. onSuccess runs only when the status is 2xx and the JSON body's code field equals
 * 1.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 签到回调
 * 
 * 处理签到API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数
 */
class CheckinCallback(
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
        Log.e("ComicApiService", "签到网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 处理签到响应，解析JSON并检查code字段
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read and logged before the status check, so the text of a failed
            // response still reaches the debug log before the IOException is thrown.
            val jsonString = response.body?.string() ?: ""
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "签到API返回JSON: $cleanJsonString")
            
            if (!response.isSuccessful) {
                throw IOException("Unexpected code $response")
            }
            
            // 解析JSON响应
            val jsonObject = JSONObject(cleanJsonString)
            val code = jsonObject.getInt("code")
            
            if (code == 1) {
                onSuccess()
            } else {
                // optString supplies a fixed fallback message when msg is absent, so a code other
                // than 1 without msg still gives onError an IOException with readable text.
                val msg = jsonObject.optString("msg", "签到失败")
                throw IOException(msg)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "签到数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
