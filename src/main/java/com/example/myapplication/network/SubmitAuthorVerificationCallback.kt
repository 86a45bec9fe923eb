/*
 * Handles the reply to an author verification submission. Code 1 calls onSuccess, and an empty
 * body, a network failure, a JSON error or any other code goes to onError. The HTTP status is not
 * checked, and each failure calls onError directly instead of being rethrown.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 提交作者认证网络回调
 */
class SubmitAuthorVerificationCallback(
    private val onSuccess: () -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        android.util.Log.e("ComicApiService", "提交作者认证网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            android.util.Log.d("ComicApiService", "提交作者认证API返回JSON: $jsonString")

            // This check runs before the BOM is removed, so a body that holds only a BOM passes
            // here and then fails in the JSON parse below.
            if (jsonString.isEmpty()) {
                android.util.Log.e("ComicApiService", "API返回空响应体")
                onError(IOException("服务器返回空响应"))
                return
            }

            // 清理JSON字符串，移除可能的BOM
            val cleanJsonString = service.removeBom(jsonString)
            android.util.Log.d("ComicApiService", "清理后JSON: $cleanJsonString")

            // The inner try catches parse and missing-field errors. The outer try is left with
            // failures from reading the body or removing the BOM.
            try {
                val jsonResponse = JSONObject(cleanJsonString)
                val code = jsonResponse.getInt("code")
                val msg = jsonResponse.getString("msg")

                if (code == 1) {
                    onSuccess()
                } else {
                    android.util.Log.e("ComicApiService", "提交作者认证失败: $msg")
                    onError(IOException(msg))
                }
            } catch (jsonException: Exception) {
                android.util.Log.e("ComicApiService", "JSON解析失败: ${jsonException.message}", jsonException)
                onError(jsonException)
            }
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "提交作者认证数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
