/*
 * Extracts a single cover URL from the cover response without the serializer. After a status check
 * and BOM removal, it reads the string at list.cover_url with org.json and passes it to onSuccess;
 * every failure goes to onError.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * 获取漫画封面图片的回调处理程序
 */
class ComicCoverCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (String) -> Unit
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
            
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "漫画封面API返回: $responseBody")
            
            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            
            // 手动解析JSON提取封面URL
            val jsonObj = JSONObject(cleanedJson)
            // getJSONObject and getString throw JSONException when list is not an object or
            // cover_url is absent. A malformed response therefore reaches onError instead of
            // delivering an empty URL.
            val listObj = jsonObj.getJSONObject("list")
            val coverUrl = listObj.getString("cover_url")
            
            onSuccess(coverUrl)
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取漫画封面失败: ${e.message}", e)
            onError(e)
        }
    }
}
