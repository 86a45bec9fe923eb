/*
 * Turns the reading history reply into a ReadingHistoryResponse and leans toward success. An empty
 * body, a code of 1 without decodable data, or an envelope whose code and msg can't be read all
 * produce an empty ReadingHistoryResponse through onSuccess. Only transport failures, envelopes
 * with a code other than 1 and errors outside the parsing steps reach onError. The HTTP status is
 * never checked, so error replies go through the same parsing path.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ReadingHistoryResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class ReadingHistoryCallback(
    private val onSuccess: (ReadingHistoryResponse) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {
    override fun onFailure(call: Call, e: IOException) = onError(e)
    override fun onResponse(call: Call, response: Response) {
        try {
            // Reading the body consumes it, so every later step works on responseData alone.
            val responseData = response.body?.string() ?: ""
            Log.d("ComicApiService", "阅读历史API返回JSON: $responseData")

            // 检查空响应体
            if (responseData.isEmpty()) {
                Log.e("ComicApiService", "API返回空响应体")
                // 返回空数据
                onSuccess(ReadingHistoryResponse())
                return
            }

            val cleanedData = service.removeBom(responseData)
            Log.d("ComicApiService", "清理后JSON: $cleanedData")
            try {
                // 尝试解析完整的响应结构
                val historyResponse = service.json.decodeFromString(ReadingHistoryResponse.serializer(), cleanedData)
                Log.d("ComicApiService", "解析后的数据: $historyResponse")
                // list.readHistory is read directly, while data is optional and its count falls
                // back to 0.
                Log.d("ComicApiService", "list.readHistory数量: ${historyResponse.list.readHistory.size}")
                Log.d("ComicApiService", "data.readHistory数量: ${historyResponse.data?.readHistory?.size ?: 0}")
                onSuccess(historyResponse)
            } catch (e: Exception) {
                Log.e("ComicApiService", "JSON解析失败: ${e.message}", e)
                // 尝试容错处理，返回空数据
                try {
                    val jsonObject = JSONObject(cleanedData)
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")

                    // Example: if decoding throws on {"code":2,"msg":"x"}, this branch calls
                    // onError with IOException("x"); with code 1 it reports empty data instead.
                    if (code == 1) {
                        // API返回成功但没有数据，返回空数据
                        onSuccess(ReadingHistoryResponse())
                    } else {
                        Log.e("ComicApiService", "获取阅读历史失败: $msg")
                        onError(IOException(msg))
                    }
                } catch (e2: Exception) {
                    // 无法解析code/msg时同样返回空数据
                    onSuccess(ReadingHistoryResponse())
                }
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
