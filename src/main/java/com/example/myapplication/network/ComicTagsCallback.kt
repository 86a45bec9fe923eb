/*
 * Fetches comic tags but reports nearly every outcome as success. A non-2xx status, a server code
 * other than 1, or a parse error all give onSuccess an empty list. onError is reached only from
 * onFailure, for network-level IOExceptions, so callers cannot tell an empty tag set from a failed
 * request.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.ComicTagsResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取漫画标签的回调处理程序
 */
class ComicTagsCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (List<ComicTag>) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取漫画标签网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // Unlike the other callbacks, the body is read before the status check so the log
            // shows error bodies too; string() consumes the body on every path.
            val responseBody = response.body?.string() ?: ""
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "获取漫画标签API返回JSON: $cleanedJson")
            
            if (!response.isSuccessful) {
                Log.e("ComicApiService", "获取漫画标签API请求失败，状态码: ${response.code}")
                onSuccess(emptyList())
                return
            }
            
            val tagsResponse = service.json.decodeFromString<ComicTagsResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的漫画标签数据: ${tagsResponse.tags}")
            
            // Only code 1 is treated as success. For example, code 0 with a msg logs that msg and
            // yields an empty list.
            if (tagsResponse.code == 1) {
                onSuccess(tagsResponse.tags)
            } else {
                Log.e("ComicApiService", "获取漫画标签失败，服务器返回错误: ${tagsResponse.msg}")
                onSuccess(emptyList())
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取漫画标签数据解析失败: ${e.message}", e)
            // Decoding and reading errors are swallowed into an empty list instead of being passed
            // to onError.
            onSuccess(emptyList())
        }
    }
}
