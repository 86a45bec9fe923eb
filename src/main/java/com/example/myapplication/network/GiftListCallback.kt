/*
 * Parses the gift list reply by hand with org.json rather than the shared Json decoder. A
 * non-success HTTP status, a code other than 1 or a missing field throws, and the single catch
 * logs the error and calls onError. With code 1 the gifts come from list.gifts, or from data.gifts
 * only when list.gifts gave none. An empty result still counts as success.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Gift
import java.io.IOException
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GiftListCallback(
    private val onSuccess: (List<Gift>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取礼物列表网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                // The error body is read here only to log it, because the throw that follows skips
                // the normal read below.
                val errorBody = response.body?.string() ?: ""
                Log.e("ComicApiService", "获取礼物列表API请求失败，错误响应: $errorBody")
                throw IOException("Unexpected code $response")
            }
            
            val responseData = response.body?.string() ?: ""
            val cleanedData = service.removeBom(responseData)
            Log.d("ComicApiService", "获取礼物列表API返回JSON: $cleanedData")
            
            // 手动解析礼物列表
            val giftsList = mutableListOf<Gift>()
            val rootJson = JSONObject(cleanedData)
            // getInt and getString throw when code or msg is absent, so a reply without them
            // reaches onError instead of onSuccess.
            val code = rootJson.getInt("code")
            val msg = rootJson.getString("msg")
            
            if (code == 1) {
                // 尝试从list.gifts中获取礼物列表
                if (rootJson.has("list")) {
                    val listObject = rootJson.getJSONObject("list")
                    if (listObject.has("gifts")) {
                        val giftsArray = listObject.getJSONArray("gifts")
                        for (i in 0 until giftsArray.length()) {
                            val giftJson = giftsArray.getJSONObject(i)
                            // The price comes from the "cion" field. If any gift lacks id, name,
                            // cion or pic, the call throws and the whole list is dropped, not just
                            // that entry.
                            val gift = Gift(
                                id = giftJson.getString("id"),
                                name = giftJson.getString("name"),
                                price = giftJson.getInt("cion"),
                                iconUrl = giftJson.getString("pic")
                            )
                            giftsList.add(gift)
                        }
                    }
                }
                
                // 如果list中没有礼物，尝试从data.gifts中获取
                if (giftsList.isEmpty()) {
                    if (rootJson.has("data")) {
                        val dataObject = rootJson.getJSONObject("data")
                        if (dataObject.has("gifts")) {
                            val giftsArray = dataObject.getJSONArray("gifts")
                            for (i in 0 until giftsArray.length()) {
                                val giftJson = giftsArray.getJSONObject(i)
                                val gift = Gift(
                                    id = giftJson.getString("id"),
                                    name = giftJson.getString("name"),
                                    price = giftJson.getInt("cion"),
                                    iconUrl = giftJson.getString("pic")
                                )
                                giftsList.add(gift)
                            }
                        }
                    }
                }
                // This can run with an empty list when neither location holds gifts, so callers
                // must accept an empty result as valid.
                onSuccess(giftsList)
            } else {
                val errorMsg = "获取礼物列表失败: $msg"
                Log.e("ComicApiService", errorMsg)
                // This throw is inside the try, so the catch below logs the failure a second time
                // before calling onError.
                throw IOException(errorMsg)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取礼物列表数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
