/*
 * Handles the announcement list reply: it reads the body, strips a BOM through the service, and
 * decodes it with the service's json into an AnnouncementResponse. Only a transport failure
 * reaches onError. A non-2xx status, a server code other than 1, and any decode error all end in
 * onSuccess with an empty list, so callers cannot tell them apart from having no announcements.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Announcement
import com.example.myapplication.model.AnnouncementResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 公告列表请求回调
 */
class AnnouncementCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (List<Announcement>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取公告网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check so that an error payload can still be
            // logged when the status is a failure.
            val jsonString = response.body?.string() ?: ""
            val cleanedJson = service.removeBom(jsonString)
            Log.d("ComicApiService", "获取公告API返回JSON: $cleanedJson")

            if (!response.isSuccessful) {
                Log.e("ComicApiService", "获取公告API请求失败，状态码: ${response.code}")
                try {
                    // This decode only serves to log the server's msg, and any parse failure here
                    // is swallowed.
                    val errorJson = service.json.decodeFromString<AnnouncementResponse>(cleanedJson)
                    Log.e("ComicApiService", "服务器返回错误: ${errorJson.msg}")
                } catch (e: Exception) {
                    Log.e("ComicApiService", "解析错误响应失败: ${e.message}")
                }
                onSuccess(emptyList())
                return
            }

            val announcementResponse = service.json.decodeFromString<AnnouncementResponse>(cleanedJson)
            Log.d(
                "ComicApiService",
                "解析后的公告数据: 列表: ${announcementResponse.list}, 单个对象: ${announcementResponse.data}"
            )

            // A code of 1 marks success. List entries come first and a single data object, if
            // present, is appended after them, so both response shapes end up in one list.
            if (announcementResponse.code == 1) {
                val announcements = mutableListOf<Announcement>()
                // 处理列表数据（检查是否为空）
                announcementResponse.list?.let { list ->
                    announcements.addAll(list)
                }
                // 处理单个对象数据
                announcementResponse.data?.let { item ->
                    announcements.add(item)
                }
                onSuccess(announcements)
            } else {
                Log.e("ComicApiService", "获取公告失败，服务器返回错误: ${announcementResponse.msg}")
                onSuccess(emptyList())
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取公告数据解析失败: ${e.message}", e)
            onSuccess(emptyList())
        }
    }
}
