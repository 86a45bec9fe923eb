/*
 * Handles the response for the comic-categories request. A non-2xx status closes the response and
 * throws. Otherwise the body is read, stripped of a BOM via the service, and decoded with
 * service.json into ComicCategoriesResponse, which goes to onSuccess. Any exception from these
 * steps, and any network failure, is passed to onError, with step failures logged first.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicCategoriesResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取漫画分类的回调处理程序
 */
class ComicCategoriesCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (ComicCategoriesResponse) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                // Closing releases the unread body before the throw; the throw lands in the catch
                // below, so onError gets the IOException.
                response.close()
                throw IOException("Unexpected code $response")
            }
            
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "漫画分类API返回JSON: $responseBody")
            
            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")
            
            // 解析JSON
            val categoriesResponse = service.json.decodeFromString<ComicCategoriesResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的数据: $categoriesResponse")
            Log.d("ComicApiService", "分类数量: ${categoriesResponse.categories.size}")
            
            onSuccess(categoriesResponse)
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
