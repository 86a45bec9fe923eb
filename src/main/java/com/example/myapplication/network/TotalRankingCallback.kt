/*
 * Handles the total ranking reply the same way as the serial ranking: a non-2xx status throws,
 * otherwise the body is passed through service.removeBom and decoded as one ComicResponse, which
 * is delivered as a single-element list. Decoding errors and exceptions thrown by onSuccess go to
 * onError.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class TotalRankingCallback(
    private val service: ComicApiService,
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The response is closed by use before the exception is thrown.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            val responseBody = response.body?.string() ?: ""
            val json = service.removeBom(responseBody)
            // TotalRanking 的响应是单个对象，不是数组
            val comicResponse = service.json.decodeFromString<ComicResponse>(json)
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            onError(e)
        }
    }
}
