/*
 * Calls onSuccess for a gift only when the HTTP status is 2xx and the JSON body's code is 1. Every
 * other outcome, including a network failure, a body that is not JSON or a rejected request,
 * reaches onError with its cause.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 发送礼物网络回调
 */
class SendGiftCallback(
    private val onSuccess: () -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        android.util.Log.e("ComicApiService", "发送礼物网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            val cleanJson = service.removeBom(jsonString)
            android.util.Log.d("ComicApiService", "发送礼物API返回JSON: $cleanJson")

            // The body is parsed before the status is checked. A non-JSON error page therefore
            // fails here, and onError gets the parse error rather than the server's msg.
            val json = JSONObject(cleanJson)
            val code = json.getInt("code")
            val msg = json.getString("msg")

            if (response.isSuccessful && code == 1) {
                onSuccess()
            } else {
                val errorMessage = "发送礼物失败: $msg"
                android.util.Log.e("ComicApiService", errorMessage)
                throw IOException(errorMessage)
            }
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "发送礼物数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
