/*
 * Decodes a comic list reply into a ComicResponse with service.json and passes it to onSuccess as
 * a one-element list. Along the way it logs the body before and after service.removeBom, plus the
 * size of comicList. Non-2xx statuses, body read errors and decode errors all reach onError.
 */
package com.example.myapplication.network

import android.util.Log

import com.example.myapplication.model.ComicResponse

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DailyComicsCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取每日推荐漫画网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // Closing before throwing releases the unread body, and the IOException is then caught
            // below and passed to onError.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected code $response")
            }
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "每日推荐漫画API返回JSON: $responseBody")

            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")

            val comicResponse = service.json.decodeFromString<ComicResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的数据: $comicResponse")
            Log.d("ComicApiService", "每日推荐结果大小: ${comicResponse.comicList.size}")
            // An exception thrown by onSuccess is also caught below and reported through onError.
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
