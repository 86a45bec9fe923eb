/*
 * Turns the author-verification response into a Boolean for onSuccess. onError is reached for
 * transport failures, for an empty body, and for exceptions outside the inner parse block, such as
 * a failure reading the body. Inside that block every problem is reported as onSuccess(false)
 * rather than as an error, including malformed JSON, a missing code or msg, or a code other than
 * 1. The HTTP status is not checked.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 检查作者认证状态回调
 * 
 * 处理检查作者认证状态API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数，参数为作者认证状态（布尔值）
 */
class CheckAuthorVerificationStatusCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (Boolean) -> Unit
) : Callback {
    /**
     * 网络请求失败回调
     * 
     * @param call 请求调用
     * @param e 网络异常
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "检查作者认证状态网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 解析JSON响应并返回认证状态
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            Log.d("ComicApiService", "检查作者认证状态API返回JSON: $jsonString")
            
            // 检查响应体是否为空
            if (jsonString.isEmpty()) {
                Log.e("ComicApiService", "API返回空响应体")
                onError(IOException("服务器返回空响应"))
                return
            }
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "清理后JSON: $cleanJsonString")
            
            try {
                // 解析JSON获取认证状态
                val jsonObject = JSONObject(cleanJsonString)
                
                // 首先检查code字段
                val code = jsonObject.getInt("code")
                // getString throws when msg is absent, so a body with code 1 but no msg falls into
                // the inner catch and reports false.
                val msg = jsonObject.getString("msg")
                
                // 处理成功响应
                if (code == 1) {
                    // 检查是否返回了认证数据
                    val hasListData = jsonObject.has("list") && !jsonObject.isNull("list")
                    // Example: {"code":1,"msg":"ok","list":[]} gives true, because an empty array
                    // is still present and non-null. {"code":1,"msg":"ok","data":null} gives
                    // false, because neither key holds a non-null value.
                    val hasData = jsonObject.has("data") && !jsonObject.isNull("data")
                    
                    // 如果有list或data数据，说明已认证
                    val isVerified = hasListData || hasData
                    
                    Log.d("ComicApiService", "认证状态解析结果: hasListData=$hasListData, hasData=$hasData, isVerified=$isVerified")
                    onSuccess(isVerified)
                } else {
                    Log.e("ComicApiService", "检查作者认证状态失败: $msg")
                    // 对于认证失败的情况，我们返回false而不是抛出异常
                    onSuccess(false)
                }
            } catch (e: Exception) {
                Log.e("ComicApiService", "JSON解析失败: ${e.message}", e)
                // 解析失败时，我们返回false而不是抛出异常
                onSuccess(false)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "检查作者认证状态数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
