/*
 * Fetches a user title as a string and always ends in onSuccess, using an empty string on a
 * network failure, a non-2xx status or an unreadable body. The constructor takes onError before
 * onSuccess.
 */
package com.example.myapplication.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 获取用户称号回调
 */
class UserTitleCallback(
    private val onError: (Exception) -> Unit,
    private val onSuccess: (String) -> Unit,
    private val service: ComicApiService
) : Callback {
    /**
     * A network failure fires both callbacks, onError first and then onSuccess with an empty
     * title.
     */
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
        onSuccess("")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                onSuccess("")
                return
            }

            val jsonString = response.body?.string() ?: ""
            val cleanedJson = service.removeBom(jsonString)

            val jsonResponse = org.json.JSONObject(cleanedJson)
            val dataObj = jsonResponse.optJSONObject("data")
            val listArray = jsonResponse.optJSONArray("list")

            // A data object takes priority over the list. For {"list":[{"user_title":"A"}]} the
            // result is A, and a first entry that is not an object throws and falls back to an
            // empty title.
            val userTitle = when {
                dataObj != null -> dataObj.optString("user_title", "")
                listArray != null && listArray.length() > 0 -> listArray.optJSONObject(0).optString("user_title", "")
                else -> ""
            }
            onSuccess(userTitle)
        } catch (e: Exception) {
            android.util.Log.e("ComicApiService", "获取用户称号失败: ${e.message}", e)
            onSuccess("")
        }
    }
}
