/*
 * Decodes the monthly ticket ranking reply into one ComicResponse after service.removeBom and
 * delivers it through onSuccess as a single-element list. onFailure passes transport errors
 * straight to onError, while status and parse errors reach onError through the catch.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MonthlyTicketRankingCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) = onError(e)
    override fun onResponse(call: Call, response: Response) {
        try {
            // use closes the response before the exception propagates to the catch.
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
