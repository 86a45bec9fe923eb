/*
 * Delivers the user info body to onSuccess as a raw string after service.removeBom, with no
 * parsing; a non-2xx status, a read error or an exception thrown by onSuccess is logged and passed
 * to onError.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UserInfoCallback(
    private val service: ComicApiService,
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The response is closed by use before the throw reaches the catch.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            val responseBody = response.body?.string() ?: ""
            // The isLoggable check skips building the log string unless debug logging is enabled
            // for this tag.
            if (Log.isLoggable("ComicApiService", Log.DEBUG)) Log.d("ComicApiService", "用户信息API返回JSON: $responseBody")
            val json = service.removeBom(responseBody)
            if (Log.isLoggable("ComicApiService", Log.DEBUG)) Log.d("ComicApiService", "清理后JSON: $json")
            // A null body is delivered as whatever removeBom returns for an empty string.
            onSuccess(json)
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取用户信息失败: ${e.message}", e)
            onError(e)
        }
    }
}
