/*
 * Decodes the comic list response with service.json into a ComicResponse and delivers it to
 * onSuccess as a one-element list. Non-2xx statuses, transport failures and decoding errors all
 * reach onError.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * categoryId, tagId, page and size appear only in the debug log; they do not filter or page the
 * decoded result here.
 */
class GetAllComicListCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val categoryId: String?,
    private val tagId: String?,
    private val page: Int,
    private val size: Int,
    private val onSuccess: (List<ComicResponse>) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                // The response is closed before throwing because its body is never read on this
                // path. On the success path, reading the body with string() is what closes it.
                response.close()
                throw IOException("Unexpected code $response")
            }
            
            val jsonString = response.body?.string() ?: ""
            
            // 打印原始JSON数据以便调试
            Log.d("ComicApiService", "所有分类漫画列表API返回JSON: $jsonString")
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "清理后JSON: $cleanJsonString")
            
            val comicResponse = service.json.decodeFromString<ComicResponse>(cleanJsonString)
            
            // 打印解析后的数据以便调试
            Log.d("ComicApiService", "解析后的数据: $comicResponse")
            Log.d("ComicApiService", "漫画列表大小: ${comicResponse.comicList.size}")
            Log.d("ComicApiService", "筛选条件 - 分类ID: $categoryId, 标签ID: $tagId, 页码: $page, 每页数量: $size")
            
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
