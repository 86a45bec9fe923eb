/*
 * Maps the reply to a remove-favorite request onto onSuccess or onError using only the JSON body's
 * code field, not the HTTP status. A network failure, an unparseable or empty body, or any code
 * other than 1 ends in onError.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 移除收藏网络回调
 */
class RemoveFavoriteCallback(
    private val onSuccess: () -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            val cleanedJson = service.removeBom(jsonString)
            android.util.Log.d("ComicApiService", "移除收藏API返回JSON: $cleanedJson")
            
            val jsonResponse = org.json.JSONObject(cleanedJson)
            val code = jsonResponse.getInt("code")
            val msg = jsonResponse.getString("msg")
            
            if (code == 1) {
                onSuccess()
            } else {
                android.util.Log.e("ComicApiService", "移除收藏失败: $msg")
                // Thrown inside the try, so the catch below logs it again and passes it to
                // onError, the same path a parse failure takes.
                throw IOException(msg)
            }
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "移除收藏失败: ${e.message}", e)
            onError(e)
        }
    }
}
