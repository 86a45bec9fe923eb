/*
 * Turns a comments page into a CommentsResponse by parsing the JSON by hand with org.json instead
 * of the service's decoder. Every comment object in the data array is gathered first. A filter
 * then keeps the top-level ones, using a rule that depends on isForDetail and targetPostId. Each
 * kept comment gets a reply count taken from the whole page. Network failures, non-2xx statuses
 * and parse errors all go to onError, while any parsed page reaches onSuccess whatever its code
 * value.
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

/**
 * app's comments API request callback
 */
class AppCommentsCallback(
    private val onError: (Exception) -> Unit,
    val service: ComicApiService,
    private val isForDetail: Boolean,
    private val targetPostId: String?,
    private val onSuccess: (CommentsResponse) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取圈子评论列表网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            Log.d("ComicApiService", "圈子评论列表API响应状态: ${response.code}, 消息: ${response.message}")
            Log.d("ComicApiService", "请求URL: ${response.request.url}")

            // The body is read before the status check so the error payload can be logged when the
            // request fails.
            val jsonString = response.body?.string() ?: ""
            val cleanedJson = service.removeBom(jsonString)
            Log.d("ComicApiService", "圈子评论列表API返回JSON: $cleanedJson")

            if (response.isSuccessful) {
                // 直接使用手动解析方式
                try {
                    val jsonObject = JSONObject(cleanedJson)

                    // 解析基本响应数据
                    val code = jsonObject.optInt("code", -1)
                    val msg = jsonObject.optString("msg", "")
                    
                    // 解析评论数据
                    val commentsList = mutableListOf<Comment>()
                    // A missing or non-array data field yields no comments, and entries that are
                    // not objects are skipped because optJSONObject returns null for them.
                    val commentsData = jsonObject.optJSONArray("data")
                    val allComments = mutableListOf<JSONObject>()

                    // 收集所有评论对象
                    if (commentsData != null) {
                        for (i in 0 until commentsData.length()) {
                            val commentObj = commentsData.optJSONObject(i)
                            commentObj?.let { allComments.add(it) }
                        }
                    }

                    // 过滤出顶级评论（非回复评论）
                    val topLevelComments = allComments.filter { commentObj ->
                        val id = commentObj.optString("id", "")
                        val topicId = commentObj.optString("topic_id", "")
                        val type = commentObj.optString("type", "")

                        // 根据不同接口逻辑判断是否为顶级评论
                        val isTopLevelComment =
                            if (isForDetail && targetPostId != null) {
                                // 详情页逻辑：topic_id == 目标帖子ID 的为顶级评论
                                topicId == targetPostId
                            } else if (!isForDetail) {
                                // 主页逻辑：type=="comic"且(topic_id为空或为"null"或为"0")的为顶级评论
                                if (type == "comic") {
                                    val hasValidTopicId = topicId.isNotEmpty() &&
                                            topicId != "null" &&
                                            topicId != "0"
                                    !hasValidTopicId
                                } else {
                                    // 非comic类型不是顶级评论
                                    false
                                }
                            } else {
                                // 详情页但没有目标帖子ID时，全部视为顶级评论
                                true
                            }
                        isTopLevelComment
                    }

                    // 转换为Comment对象
                    topLevelComments.forEach { commentObj ->
                        val id = commentObj.optString("id", "")
                        val topicId = commentObj.optString("topic_id", "")
                        val type = commentObj.optString("type", "")

                        // 计算回复数：统计topic_id == 当前评论id的评论数量
                        val replyCount = allComments.count { otherComment ->
                            otherComment.optString("topic_id", "") == id
                        }

                        // likes is always 0 here.
                        commentsList.add(
                            Comment(
                                id = id,
                                content = commentObj.optString("content", ""),
                                userId = commentObj.optString("user_id", ""),
                                username = commentObj.optString("users_name", "未知用户"),
                                avatar = commentObj.optString("avatar"),
                                createTime = commentObj.optString("created_at", ""),
                                likes = 0,
                                replies = replyCount,
                                type = type,
                                resourceId = commentObj.optString("resource_id"),
                                topic_id = topicId,
                                topic_username = commentObj.optString("topic_users_name")
                            )
                        )
                    }

                    // list and data wrap the same list instance, so both carry identical comments.
                    // 创建组装后的响应对象
                    val assembledResponse = CommentsResponse(
                        code = code,
                        msg = msg,
                        list = CommentsList(commentsList),
                        data = CommentsData(commentsList),
                        // The page as the server sent it, replies included, so paging can end on an empty page.
                        size = allComments.size
                    )
                    Log.d("ComicApiService", "手动解析成功，评论数量: ${assembledResponse.list.comments.size}")
                    // onSuccess runs inside the inner try, so an exception thrown by the caller's
                    // handler is caught and reported through onError as well.
                    onSuccess(assembledResponse)
                } catch (e: Exception) {
                    Log.e("ComicApiService", "解析失败: ${e.message}", e)
                    onError(e)
                }
            } else {
                Log.e("ComicApiService", "获取圈子评论列表API请求失败，错误响应: $cleanedJson")
                // This is thrown inside the outer try, so a failed status reaches onError through
                // the catch below instead of leaving the callback.
                throw IOException("Unexpected code $response")
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取圈子评论列表数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
