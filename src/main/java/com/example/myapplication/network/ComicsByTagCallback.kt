/*
 * Handles the reply for comics filtered by tag and decodes it into a ComicResponse with
 * service.json. Only a transport failure reaches onError. A non-2xx status, a decode error or a
 * server code other than 1 all call onSuccess with an empty list.
 */
package com.example.myapplication.network

import android.util.Log

import com.example.myapplication.model.ComicResponse

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ComicsByTagCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "根据标签获取漫画列表网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read and logged before the status check, so error bodies also appear in
            // the log.
            val responseBody = response.body?.string() ?: ""

            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "根据标签获取漫画列表API返回JSON: $cleanedJson")

            if (!response.isSuccessful) {
                Log.e("ComicApiService", "根据标签获取漫画列表API请求失败，状态码: ${response.code}")
                onSuccess(emptyList())
                return
            }

            val comicResponse = service.json.decodeFromString<ComicResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的标签漫画列表数据: ${comicResponse.comicList}")

            // Code 1 counts as success, and the whole response is wrapped as a one-element list.
            if (comicResponse.code == 1) {
                onSuccess(listOf(comicResponse))
            } else {
                Log.e("ComicApiService", "根据标签获取漫画列表失败，服务器返回错误: ${comicResponse.msg}")
                onSuccess(emptyList())
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "根据标签获取漫画列表数据解析失败: ${e.message}", e)
            onSuccess(emptyList())
        }
    }
}
