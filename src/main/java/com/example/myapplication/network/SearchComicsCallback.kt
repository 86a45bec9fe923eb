/*
 * Decodes a search reply into a single ComicResponse with the service's shared json instance and
 * delivers it as a one-element list. A non-2xx status, a network failure or a decode error goes to
 * onError instead. The raw body, the cleaned body and the decoded result are each logged at debug
 * level.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 搜索漫画的网络回调
 */
class SearchComicsCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }
    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response before the exception leaves, because the body is never read
            // on this path.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            
            val jsonString = response.body?.string() ?: ""
            android.util.Log.d("ComicApiService", "搜索API返回JSON: $jsonString")
            
            // 清理JSON字符串，移除可能的BOM
            val cleanJsonString = service.removeBom(jsonString)
            android.util.Log.d("ComicApiService", "清理后JSON: $cleanJsonString")
            
            val comicResponse = service.json.decodeFromString<ComicResponse>(cleanJsonString)
            android.util.Log.d("ComicApiService", "解析后的数据: $comicResponse")
            android.util.Log.d("ComicApiService", "搜索结果大小: ${comicResponse.comicList.size}")
            
            // 将单个ComicResponse转换为List<ComicResponse>
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
