/*
 * Parses the user favorites reply: after service.removeBom it checks "code", then decodes each
 * element of list.favorites into a Comic with service.json and delivers them in array order.
 * Unlike the other callbacks it does not check the HTTP status, so an error status with a JSON
 * body still goes through code parsing.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Comic
import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class UserFavoritesCallback(
    private val service: ComicApiService,
    private val onSuccess: (List<Comic>) -> Unit,
    private val onError: (Exception) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val responseBody = response.body?.string() ?: ""
            val json = service.removeBom(responseBody)
            Log.d("ComicApiService", "用户收藏API返回JSON: $json")
            val jsonObject = JSONObject(json)
            val code = jsonObject.getInt("code")
            // getString makes "msg" required; a body without it fails even when code is 1.
            val msg = jsonObject.getString("msg")
            if (code == 1) {
                val listObject = jsonObject.getJSONObject("list")
                val favoritesArray = listObject.getJSONArray("favorites")
                val favorites = mutableListOf<Comic>()
                for (i in 0 until favoritesArray.length()) {
                    val favoriteObject = favoritesArray.getJSONObject(i)
                    // Each element is turned back into a string and decoded; one bad element fails
                    // the whole call and no partial list is delivered.
                    val comic = service.json.decodeFromString<Comic>(favoriteObject.toString())
                    favorites.add(comic)
                }
                // An empty favorites array delivers an empty list.
                onSuccess(favorites)
            } else {
                Log.e("ComicApiService", "获取用户收藏失败: $msg")
                // Throwing sends a non-1 code through the same catch as parse errors.
                throw IOException(msg)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取用户收藏失败: ${e.message}", e)
            onError(e)
        }
    }
}
