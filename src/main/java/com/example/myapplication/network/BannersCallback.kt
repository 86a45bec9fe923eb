/*
 * Decodes the banner reply into a BannerResponse, using the service's BOM stripping and json
 * decoder. A non-2xx status closes the response and throws inside the try, so it reaches onError
 * through the same catch as decode failures. Only a decoded body reaches onSuccess.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.BannerResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 轮播图请求回调
 */
class BannersCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (BannerResponse) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected code $response")
            }
            val jsonString = response.body?.string() ?: ""
            Log.d("ComicApiService", "轮播图API返回JSON: $jsonString")

            val cleanedJson = service.removeBom(jsonString)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")

            val bannerResponse = service.json.decodeFromString<BannerResponse>(cleanedJson)
            Log.d("ComicApiService", "解析后的轮播图数据: $bannerResponse")
            Log.d("ComicApiService", "轮播图数量: ${bannerResponse.getBanners().size}")

            // onSuccess runs inside the try, so an exception from the caller's handler is also
            // reported through onError.
            onSuccess(bannerResponse)
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取轮播图数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
