/*
 * Delivers the share configuration body to onSuccess as a raw string after service.removeBom,
 * without parsing it. A non-2xx status, a read error or an exception thrown by onSuccess is logged
 * and passed to onError.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ShareConfigCallback(
    private val service: ComicApiService,
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // response.use closes the response before the throw lands in the catch.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            // A null body becomes an empty string, which still reaches onSuccess.
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "分享配置API返回JSON: $responseBody")
            val json = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $json")
            onSuccess(json)
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取分享配置失败: ${e.message}", e)
            onError(e)
        }
    }
}
