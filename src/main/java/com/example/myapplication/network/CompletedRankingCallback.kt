/*
 * Decodes a comic list reply into a ComicResponse with service.json and hands it to onSuccess as a
 * one-element list, without any logging.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CompletedRankingCallback(
    private val onSuccess: (List<ComicResponse>) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A non-2xx status is closed and rethrown, so it reaches onError through the same
            // catch as decode errors and exceptions from onSuccess.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected code $response")
            }
            val responseBody = response.body?.string() ?: ""

            // 清理BOM字符
            val cleanedJson = service.removeBom(responseBody)

            val comicResponse = service.json.decodeFromString<ComicResponse>(cleanedJson)
            onSuccess(listOf(comicResponse))
        } catch (e: Exception) {
            onError(e)
        }
    }
}
