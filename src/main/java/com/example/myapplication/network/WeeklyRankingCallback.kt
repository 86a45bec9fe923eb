/*
 * Decodes the weekly ranking reply into one ComicResponse with the service's shared json instance
 * and delivers it as a one-element list. A non-2xx status, a network failure or a decode error
 * goes to onError without being logged.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 周排行榜网络回调
 */
class WeeklyRankingCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the unread response before the exception reaches the catch below.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            
            val jsonString = response.body?.string() ?: ""
            
            // 清理JSON字符串，移除可能的BOM
            val cleanJsonString = service.removeBom(jsonString)
            
            val comicResponse = service.json.decodeFromString<ComicResponse>(cleanJsonString)
            
            // 将单个ComicResponse转换为List<ComicResponse>
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            onError(e)
        }
    }
}
