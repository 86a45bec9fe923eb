/*
 * Decodes the comic-detail response. A non-2xx status closes the response and throws. The body is
 * BOM-stripped by the service and decoded with its shared Json into ComicDetailResponse for
 * onSuccess. Network failures and every exception in this chain are routed to onError.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicDetailResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取漫画详情的回调处理程序
 */
class ComicDetailCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (ComicDetailResponse) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected code $response")
            }
            
            // A null body becomes "", which fails decoding and so ends in onError rather than an
            // empty detail.
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "漫画详情API返回JSON: $responseBody")
            
            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")
            
            // 解析JSON
            val comicDetailResponse = service.json.decodeFromString<ComicDetailResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的数据: $comicDetailResponse")
            
            onSuccess(comicDetailResponse)
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
