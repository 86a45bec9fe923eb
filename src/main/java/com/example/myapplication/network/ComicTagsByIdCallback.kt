/*
 * Handles the OkHttp reply for a comic's tags and turns the JSON body into a list of tag names.
 * Transport failures, non-2xx statuses and parse errors all end in onError. Otherwise onSuccess
 * gets the names, and the list may be empty. The body is passed through service.removeBom before
 * JSONObject parses it.
 */
package com.example.myapplication.network

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class ComicTagsByIdCallback(
    private val onSuccess: (List<String>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取漫画标签网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A non-2xx status becomes an IOException, so the catch below reports it through
            // onError the same way as a parse error.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected code $response")
            }

            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "漫画标签API返回JSON: $responseBody")

            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")

            // 尝试解析JSON
            val jsonObject = JSONObject(cleanedJson)

            // 检查是否有list字段
            val tagsList = mutableListOf<String>()
            // Only the first matching key is read, so if "list" exists then "data" is ignored.
            // Entries without "name" are skipped, but any entry that is not a JSON object throws
            // and fails the whole call.
            if (jsonObject.has("list")) {
                val listArray = jsonObject.getJSONArray("list")
                for (i in 0 until listArray.length()) {
                    val item = listArray.getJSONObject(i)
                    if (item.has("name")) {
                        tagsList.add(item.getString("name"))
                    }
                }
            } else if (jsonObject.has("data")) {
                // 尝试另一种格式
                val data = jsonObject.get("data")
                // data may be an array of objects or a single object; for example
                // {"data":{"name":"x"}} yields ["x"].
                if (data is org.json.JSONArray) {
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        if (item.has("name")) {
                            tagsList.add(item.getString("name"))
                        }
                    }
                } else if (data is org.json.JSONObject && data.has("name")) {
                    tagsList.add(data.getString("name"))
                }
            } else {
                Log.w("ComicApiService", "API返回中没有list或data字段")
            }

            Log.d("ComicApiService", "解析后标签列表: $tagsList")
            onSuccess(tagsList)
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取漫画标签失败: ${e.message}", e)
            onError(e)
        }
    }
}
