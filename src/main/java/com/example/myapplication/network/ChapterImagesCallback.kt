/*
 * Decodes a chapter's image list into a ChapterImagesResponse and turns each failure into an
 * exception for onError, most of them IOExceptions with a readable message. An empty body is
 * rejected first. Otherwise the body is decoded whatever the status. If decoding fails, the raw
 * JSON is checked for a server code and msg before falling back to the HTTP status or the original
 * decode error.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ChapterImagesResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 章节图片请求回调
 */
class ChapterImagesCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (ChapterImagesResponse) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val jsonString = response.body?.string() ?: ""
            Log.d("ComicApiService", "章节图片API返回JSON: $jsonString")

            // An empty body is an error whatever the status, so the caller always gets an answer.
            if (jsonString.isEmpty()) {
                if (!response.isSuccessful) {
                    // 根据状态码提供具体的错误信息
                    when (response.code) {
                        504 -> throw IOException("服务器响应超时，请检查网络连接或稍后重试")
                        else -> throw IOException("服务器错误: ${response.code} ${response.message}")
                    }
                }
                throw IOException("服务器返回空响应")
            }

            val cleanedJson = service.removeBom(jsonString)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")

            try {
                val chapterResponse = service.json.decodeFromString<ChapterImagesResponse>(cleanedJson)
                Log.d("ComicApiService", "解析后的数据: $chapterResponse")
                onSuccess(chapterResponse)
            } catch (e: Exception) {
                // 检查是否是服务器返回的错误信息
                try {
                    // When the body has both an int code and a string msg, the server's msg
                    // becomes the error. That IOException is not a JSONException, so it skips the
                    // inner catch and reaches the outer one.
                    val jsonObject = JSONObject(cleanedJson)
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    throw IOException("API错误: $msg")
                } catch (jsonException: JSONException) {
                    // 如果不是JSON格式或者解析失败，使用原始异常
                    if (!response.isSuccessful) {
                        when (response.code) {
                            504 -> throw IOException("服务器响应超时，请检查网络连接或稍后重试")
                            else -> throw IOException("服务器错误: ${response.code} ${response.message}")
                        }
                    }
                    throw e
                }
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取章节图片失败: ${e.message}", e)
            onError(e)
        }
    }
}
