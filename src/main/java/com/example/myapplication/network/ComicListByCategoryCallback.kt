/*
 * Handles the response for a comics-by-category request. After the status check, the BOM-stripped
 * body is decoded with service.json into one ComicResponse, whose comicList holds the comics. That
 * object is delivered to onSuccess wrapped in a list. Network failures and any exception from
 * status, reading or decoding go to onError.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取分类漫画列表的回调处理程序
 */
class ComicListByCategoryCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (List<ComicResponse>) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                // The response is closed before throwing so the unread body is released; the catch
                // below turns the throw into onError.
                throw IOException("Unexpected code $response")
            }
            
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "分类漫画列表API返回JSON: $responseBody")
            
            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")
            
            // 解析JSON
            val comicListResponse = service.json.decodeFromString<ComicResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的数据: $comicListResponse")
            Log.d("ComicApiService", "分类漫画列表大小: ${comicListResponse.comicList.size}")
            
            // The single decoded ComicResponse is wrapped in a one-element list, so a successful
            // call passes a list of size 1. Callers reach the comics through its comicList, not
            // through the list size.
            onSuccess(listOf(comicListResponse))
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
