/*
 * Turns the daily ranking reply into one decoded ComicResponse and hands it to onSuccess as a
 * one-element list. The body is read once and passed through service.removeBom before decoding.
 * Transport errors, non-success statuses and decoding errors all end in onError.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DailyRankingCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) = onError(e)
    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response before the throw, and the catch below sends that exception
            // to onError.
            if (!response.isSuccessful) response.use { throw IOException("Unexpected code $response") }
            (response.body?.string() ?: "").let { responseData: String ->
                val cleaned = service.removeBom(responseData)
                val comicResponse = service.json.decodeFromString(ComicResponse.serializer(), cleaned)
                onSuccess(listOf(comicResponse))
            }
        } catch (e: Exception) {
            onError(e)
        }
    }
}
