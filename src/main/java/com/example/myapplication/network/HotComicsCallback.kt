/*
 * Handles the hot recommendation reply. It logs the raw body, strips a BOM with service.removeBom,
 * decodes one ComicResponse with service.json, logs the result and its comicList size, and passes
 * it to onSuccess as a one-element list. A failure at any step, including a non-success status, is
 * logged and ends in onError.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class HotComicsCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) = onError(e)
    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response before the exception leaves, and the catch below turns it
            // into onError.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            (response.body?.string() ?: "").let { responseData: String ->
                // 记录API返回的原始JSON数据
                Log.d("ComicApiService", "热门推荐API返回JSON: $responseData")
                val cleaned = service.removeBom(responseData)
                Log.d("ComicApiService", "清理后JSON: $cleaned")
                val comicResponse = service.json.decodeFromString(ComicResponse.serializer(), cleaned)
                Log.d("ComicApiService", "解析后的数据: $comicResponse")
                Log.d("ComicApiService", "热门推荐结果大小: ${comicResponse.comicList.size}")
                onSuccess(listOf(comicResponse))
            }
        } catch (e: Exception) {
            // Status, decoding and logging errors all land here, so onError receives the original
            // exception rather than a wrapped one.
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
