/*
 * Handles the reply for a comic's comment list. It first decodes the body into CommentsResponse
 * with service.json and falls back to a hand-written JSONObject parse if that throws. Both paths
 * refuse payloads that look like comic data and then deliver a result through onSuccess rather
 * than an error. A non-2xx status throws IOException straight into the outer catch, so it reaches
 * onError without either parse being tried. onError is also called when the manual parse fails.
 */
package com.example.myapplication.network

import android.util.Log

import com.example.myapplication.model.Comment
import com.example.myapplication.model.CommentsData
import com.example.myapplication.model.CommentsList
import com.example.myapplication.model.CommentsResponse

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class CommentsCallback(
    private val onSuccess: (CommentsResponse) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取漫画评论列表网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            Log.d("ComicApiService", "评论列表API响应状态: ${response.code}, 消息: ${response.message}")
            Log.d("ComicApiService", "请求URL: ${response.request.url}")

            val responseBody = response.body?.string() ?: ""

            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "评论列表API返回JSON: $cleanedJson")

            if (!response.isSuccessful) {
                Log.e("ComicApiService", "获取漫画评论列表API请求失败，错误响应: $cleanedJson")
                throw IOException("Unexpected code $response")
            }

            // 尝试使用Kotlin序列化解析
            try {
                val commentsResponse = service.json.decodeFromString<CommentsResponse>(cleanedJson)
                Log.d("ComicApiService", "解析后的数据: $commentsResponse")
                Log.d(
                    "ComicApiService",
                    "评论数量: ${commentsResponse.list.comments.size}"
                )

                // 检查API是否返回了漫画数据而不是评论数据
                if (cleanedJson.contains("name") && cleanedJson.contains("cover_url") &&
                    cleanedJson.contains("id") && !cleanedJson.contains("comments")
                ) {
                    // The check above is plain substring matching on the raw text, so "id" also
                    // matches inside other keys such as "uid". A body containing "comments"
                    // anywhere is never treated as comic data.
                    Log.w("ComicApiService", "API返回了漫画数据而不是评论数据，可能是API端点错误")
                    // A default-built CommentsResponse is delivered instead of calling onError.
                    onSuccess(CommentsResponse())
                    return
                }

                // 确保评论列表正确填充
                val finalResponse = if (commentsResponse.list.comments.isEmpty() &&
                    commentsResponse.data?.comments != null) {
                    // 如果主列表为空但data中有评论，则使用data中的评论
                    commentsResponse.copy(
                        list = CommentsList(commentsResponse.data.comments)
                    )
                } else {
                    commentsResponse
                }

                // finalResponse moves comments found only under data into list, so callers can
                // read list alone; for example list.comments = [] with data.comments = [a, b]
                // gives list.comments = [a, b]. If list already has entries, data is ignored.
                onSuccess(finalResponse)
                return
            } catch (e: Exception) {
                // This catch covers decode errors and also any exception thrown by onSuccess
                // above. After that the manual parse runs and may call onSuccess again.
                Log.e("ComicApiService", "使用Kotlin序列化解析失败，尝试手动解析", e)
            }

            // 如果Kotlin序列化失败，尝试手动解析
            try {
                // code and msg are required here; if either is missing or of the wrong type, the
                // manual parse fails and onError is called.
                val jsonObject = JSONObject(cleanedJson)
                val code = jsonObject.getInt("code")
                val msg = jsonObject.getString("msg")

                // 尝试解析评论列表
                val comments = mutableListOf<Comment>()

                // list must be a JSON object when present. Its comments are taken only when it
                // lacks the id/name/cover_url trio, which mirrors the check in the first path.
                if (jsonObject.has("list")) {
                    val listObject = jsonObject.getJSONObject("list")

                    // 检查是否是漫画数据而不是评论数据
                    val hasComicFields = listObject.has("id") && listObject.has("name") && listObject.has(
                        "cover_url"
                    )

                    if (!hasComicFields && listObject.has("comments")) {
                        val commentsArray = listObject.getJSONArray("comments")
                        for (i in 0 until commentsArray.length()) {
                            val commentObject = commentsArray.getJSONObject(i)
                            // Every key except user_pic must exist with the right type, so one
                            // malformed comment fails the whole parse. user_pic is read with
                            // optString, so its absence does not.
                            comments.add(
                                Comment(
                                    id = commentObject.getString("id"),
                                    userId = commentObject.getString("uid"),
                                    username = commentObject.getString("user_name"),
                                    avatar = commentObject.optString("user_pic"),
                                    content = commentObject.getString("text"),
                                    createTime = commentObject.getString("addtime"),
                                    likes = commentObject.getInt("zan"),
                                    replies = commentObject.getInt("reply_num")
                                )
                            )
                        }
                    } else if (hasComicFields) {
                        Log.w("ComicApiService", "API返回了漫画数据而不是评论数据，可能是API端点错误")
                    }
                }

                // 检查data字段
                if (comments.isEmpty() && jsonObject.has("data")) {
                    // data is read only when list yielded no comments, and it must then be a JSON
                    // object.
                    val dataObject = jsonObject.getJSONObject("data")
                    if (dataObject.has("comments")) {
                        val commentsArray = dataObject.getJSONArray("comments")
                        for (i in 0 until commentsArray.length()) {
                            val commentObject = commentsArray.getJSONObject(i)
                            comments.add(
                                Comment(
                                    id = commentObject.getString("id"),
                                    userId = commentObject.getString("uid"),
                                    username = commentObject.getString("user_name"),
                                    avatar = commentObject.optString("user_pic"),
                                    content = commentObject.getString("text"),
                                    createTime = commentObject.getString("addtime"),
                                    likes = commentObject.getInt("zan"),
                                    replies = commentObject.getInt("reply_num")
                                )
                            )
                        }
                    }
                }

                // Both list and data are filled from the same comments list.
                val commentsResponse = CommentsResponse(
                    code = code,
                    msg = msg,
                    list = CommentsList(comments),
                    data = CommentsData(comments)
                )

                Log.d("ComicApiService", "手动解析成功，评论数量: ${commentsResponse.list.comments.size}")
                onSuccess(commentsResponse)
            } catch (e: Exception) {
                Log.e("ComicApiService", "手动解析也失败: ${e.message}", e)
                onError(e)
            }
        } catch (e: Exception) {
            // Catches the IOException thrown for a non-2xx status as well as errors from reading
            // the body.
            Log.e("ComicApiService", "获取漫画评论列表数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
