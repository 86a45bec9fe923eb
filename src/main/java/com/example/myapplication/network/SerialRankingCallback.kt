/*
 * Handles the serial ranking reply: a non-2xx status throws, otherwise the body is passed through
 * service.removeBom and decoded with service.json as one ComicResponse, which is delivered as a
 * single-element list. Every failure, including decoding errors and exceptions thrown by
 * onSuccess, ends in onError.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SerialRankingCallback(
    private val service: ComicApiService,
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // response.use closes the response before the exception reaches the catch below.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            val responseBody = response.body?.string() ?: ""
            val json = service.removeBom(responseBody)

            // 解析为单个ComicResponse，然后包装成List
            val comicResponse = service.json.decodeFromString<ComicResponse>(json)
            // The list always holds exactly one element.
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            onError(e)
        }
    }
}
