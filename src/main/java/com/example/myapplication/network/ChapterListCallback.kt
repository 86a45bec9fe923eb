/*
 * Handles the OkHttp response for a chapter-list request. It logs the status, URL and headers,
 * rejects non-2xx codes, strips a BOM through the shared service, and decodes the body into
 * ComicChapterResponse with the service's json instance. Before decoding, it reads the raw JSON
 * only to log code, msg and the first entry of list. After decoding, it picks which chapter source
 * to keep and hands the result to onSuccess. Network, HTTP-status and decoding failures all end in
 * onError, called on whatever thread OkHttp delivers the callback on.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicChapterResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取漫画章节列表的回调处理程序
 */
class ChapterListCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (ComicChapterResponse) -> Unit
) : Callback {
    
    /**
     * Connection, timeout and cancellation failures go straight to onError without being logged
     * here.
     */
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            Log.d("ComicApiService", "章节列表API响应状态: ${response.code}, 消息: ${response.message}")
            Log.d("ComicApiService", "请求URL: ${response.request.url}")
            Log.d("ComicApiService", "响应头: ${response.headers}")
            
            // A non-2xx body is read only so it can be logged; the IOException thrown next is
            // caught by the outer catch, which passes it to onError.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: ""
                Log.e("ComicApiService", "API请求失败，错误响应: $errorBody")
                throw IOException("Unexpected code $response")
            }
            
            // A null body becomes "", which makes both JSONObject and decoding throw, so it
            // reaches onError through the inner catch rather than producing an empty success.
            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "章节列表API返回JSON: $responseBody")
            
            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")
            
            // Any exception in this block, such as malformed JSON or a schema mismatch, first
            // triggers the diagnostic re-parse below and then onError with the original exception.
            try {
                // 先手动解析JSON，记录关键字段
                val jsonObj = JSONObject(cleanedJson)
                // optInt and optString log a default when code or msg is absent, so this logging
                // pass never decides the outcome; decoding below does.
                Log.d("ComicApiService", "手动解析 - code: ${jsonObj.optInt("code")}")
                Log.d("ComicApiService", "手动解析 - msg: ${jsonObj.optString("msg")}")
                
                if (jsonObj.has("list")) {
                    val listValue = jsonObj.get("list")
                    Log.d("ComicApiService", "手动解析 - list字段类型: ${listValue.javaClass.name}")
                    
                    if (listValue is JSONArray) {
                        Log.d("ComicApiService", "手动解析 - list数组长度: ${listValue.length()}")
                        
                        if (listValue.length() > 0) {
                            val firstChapter = listValue.getJSONObject(0)
                            Log.d("ComicApiService", "手动解析 - 第一个章节: $firstChapter")
                            // Missing id, name or addtime log as empty; they don't fail the response.
                            Log.d("ComicApiService", "手动解析 - 第一个章节id: ${firstChapter.optString("id")}")
                            Log.d("ComicApiService", "手动解析 - 第一个章节name: ${firstChapter.optString("name")}")
                            Log.d("ComicApiService", "手动解析 - 第一个章节addtime: ${firstChapter.optString("addtime")}")
                        }
                    }
                }
                
                // 尝试解析JSON
                val chapterResponse = service.json.decodeFromString<ComicChapterResponse>(cleanedJson)
                
                Log.d("ComicApiService", "解析后的数据: $chapterResponse")
                Log.d("ComicApiService", "list字段章节数量: ${chapterResponse.chapters.size}")
                Log.d("ComicApiService", "data.chapters字段章节数量: ${chapterResponse.data?.chapters?.size ?: 0}")
                
                // list为空且data.chapters存在时改用data.chapters，否则使用list
                val finalResponse = if (chapterResponse.chapters.isEmpty() && chapterResponse.data?.chapters != null) {
                    Log.d("ComicApiService", "使用data.chapters的章节数据: ${chapterResponse.data.chapters}")
                    chapterResponse.copy(chapters = chapterResponse.data.chapters)
                } else {
                    Log.d("ComicApiService", "使用list的章节数据: ${chapterResponse.chapters}")
                    chapterResponse
                }
                
                // An empty result after the fallback still counts as success; only a warning is
                // logged.
                if (finalResponse.chapters.isEmpty()) {
                    Log.w("ComicApiService", "解析成功但章节列表为空")
                }
                
                onSuccess(finalResponse)
            } catch (e: Exception) {
                Log.e("ComicApiService", "JSON解析失败: ${e.message}", e)
                
                // 再次手动解析JSON以记录章节数据
                try {
                    // Unlike the pre-decode pass, getInt and getString throw when code or msg is
                    // missing or of the wrong type. That jumps to e2 and skips the list logging,
                    // and either way onError receives the decode exception e, not e2.
                    val jsonObj = JSONObject(cleanedJson)
                    Log.d("ComicApiService", "手动解析 - code: ${jsonObj.getInt("code")}")
                    Log.d("ComicApiService", "手动解析 - msg: ${jsonObj.getString("msg")}")
                    
                    if (jsonObj.has("list")) {
                        val listArray = jsonObj.getJSONArray("list")
                        Log.d("ComicApiService", "手动解析 - list数组长度: ${listArray.length()}")
                        
                        if (listArray.length() > 0) {
                            Log.d("ComicApiService", "手动解析 - 第一个章节: ${listArray.getJSONObject(0)}")
                        }
                    }
                } catch (e2: Exception) {
                    Log.e("ComicApiService", "手动解析也失败了: ${e2.message}", e2)
                }
                
                onError(e)
            }
        } catch (e: Exception) {
            // Receives the HTTP-status IOException and anything thrown before the inner try,
            // including from removeBom.
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
