/*
 * Handles the OkHttp reply to the rewarded-video ad configuration request by turning the JSON body
 * into a nested Map for onSuccess; transport errors, non-2xx statuses, a "code" other than 1 and
 * top-level parse errors go to onError instead. The top-level "data" object is read first and the
 * "list" field second, so values from "list" override those from "data". Defaults (3 views, 0
 * delay, 0 cooldown, empty unit id) remain when keys are absent, and an inner catch keeps a bad
 * nested field from failing the whole call. OkHttp invokes both callbacks on a background thread.
 */
package com.example.myapplication.network

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class RewardedAdConfigCallback(
    private val service: ComicApiService,
    private val onSuccess: (Any) -> Unit,
    private val onError: (Exception) -> Unit
) : Callback {
    /**
     * Transport-level failure with no HTTP response; the IOException is logged and forwarded
     * unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取激励视频广告配置网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A null body becomes an empty string, which makes the JSONObject call below throw on
            // a successful status and so ends in onError.
            val responseBody = response.body?.string() ?: ""
            val json = service.removeBom(responseBody)
            Log.d("ComicApiService", "获取激励视频广告配置API返回JSON: $json")

            if (response.isSuccessful) {
                val jsonResponse = JSONObject(json)
                // getInt throws if "code" is missing or not numeric, and that reaches the outer
                // catch, not the inner one.
                val responseCode = jsonResponse.getInt("code")
                val responseMsg = jsonResponse.optString("msg", "")

                // Only code 1 counts as success; any other code sends msg, wrapped in an
                // IOException, to onError.
                if (responseCode == 1) {
                    // 解析rewarded_ad_frequency字段
                    var maxViews = 3 // 默认值3
                    var delayTime = 0
                    var cooldownTime = 0
                    var adUnitId = ""

                    // Exceptions here are only logged, so onSuccess still runs with whatever was
                    // set before the throw, e.g. a "list" array whose first element is not an
                    // object keeps the values taken from "data".
                    try {
                        // 首先检查data字段
                        if (jsonResponse.has("data")) {
                            val dataObj = jsonResponse.get("data")
                            if (dataObj is JSONObject) {
                                // 解析rewarded_ad_frequency
                                if (dataObj.has("rewarded_ad_frequency")) {
                                    // Reading the value as a string accepts both "5" and 5; a
                                    // value such as "abc" falls back to 3.
                                    val frequencyStr = dataObj.optString("rewarded_ad_frequency", "3")
                                    maxViews = frequencyStr.toIntOrNull() ?: 3
                                    Log.d("ComicApiService", "从data字段解析rewarded_ad_frequency: $frequencyStr -> $maxViews")
                                } else {
                                    // 如果没有rewarded_ad_frequency，使用默认值3
                                    maxViews = 3
                                }

                                // 解析rewarded_ad_delay
                                if (dataObj.has("rewarded_ad_delay")) {
                                    val delayStr = dataObj.optString("rewarded_ad_delay", "0")
                                    delayTime = delayStr.toIntOrNull() ?: 0
                                    Log.d("ComicApiService", "从data字段解析rewarded_ad_delay: $delayStr -> $delayTime")
                                }
                            }
                        }

                        // 再检查list字段
                        if (jsonResponse.has("list")) {
                            val listObj = jsonResponse.get("list")
                            // Object form: max_views_per_day and rewarded_ad_delay fall back to
                            // the values from "data", while cooldown and unit id default to 0 and
                            // "" because "data" never sets them.
                            if (listObj is JSONObject) {
                                // 对于JSONObject形式的list字段
                                maxViews = listObj.optInt("max_views_per_day", maxViews)
                                cooldownTime = listObj.optInt("cooldown_time", 0)
                                adUnitId = listObj.optString("ad_unit_id", "")
                                delayTime = listObj.optInt("rewarded_ad_delay", delayTime)
                            } else if (listObj is JSONArray && listObj.length() > 0) {
                                // 对于JSONArray形式的list字段，使用第一个对象
                                val configObj = listObj.getJSONObject(0)

                                // 检查list字段中是否有rewarded_ad_frequency
                                if (configObj.has("rewarded_ad_frequency")) {
                                    // An empty array skips this branch entirely. When
                                    // rewarded_ad_frequency is present, the element's
                                    // max_views_per_day, cooldown_time and ad_unit_id are ignored,
                                    // leaving cooldown 0 and unit id "".
                                    val frequencyStr = configObj.optString("rewarded_ad_frequency", "3")
                                    // Falls back to the current value, not 3: if "data" gave 5 and
                                    // this string is "x", maxViews stays 5.
                                    maxViews = frequencyStr.toIntOrNull() ?: maxViews
                                    Log.d("ComicApiService", "从list字段解析rewarded_ad_frequency: $frequencyStr -> $maxViews")
                                } else {
                                    maxViews = configObj.optInt("max_views_per_day", maxViews)
                                    cooldownTime = configObj.optInt("cooldown_time", 0)
                                    adUnitId = configObj.optString("ad_unit_id", "")
                                }

                                // A delay in the array element overrides the one from "data"; an
                                // unparseable string keeps the earlier delay.
                                if (configObj.has("rewarded_ad_delay")) {
                                    val delayStr = configObj.optString("rewarded_ad_delay", "0")
                                    delayTime = delayStr.toIntOrNull() ?: delayTime
                                    Log.d("ComicApiService", "从list字段解析rewarded_ad_delay: $delayStr -> $delayTime")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ComicApiService", "解析配置数据失败: ${e.message}")
                    }

                    // 返回Map格式
                    val parsedResult = mapOf(
                        "code" to responseCode,
                        "msg" to responseMsg,
                        "data" to mapOf(
                            "rewarded_ad_frequency" to maxViews,
                            "rewarded_ad_delay" to delayTime
                        ),
                        "config" to mapOf(
                            "max_views_per_day" to maxViews,
                            "cooldown_time" to cooldownTime,
                            "ad_unit_id" to adUnitId
                        )
                    )
                    // maxViews appears twice, as data.rewarded_ad_frequency and
                    // config.max_views_per_day, and the caller receives Any and must cast.
                    // Example: data {"rewarded_ad_frequency":"5"} plus list
                    // [{"rewarded_ad_delay":"10"}] yields data {5, 10} and config {5, 0, ""}.
                    onSuccess(parsedResult)
                } else {
                    Log.e("ComicApiService", "获取激励视频广告配置失败，服务器返回错误: $responseMsg")
                    onError(IOException(responseMsg))
                }
            } else {
                // On a non-2xx status the body has already been read and logged above.
                Log.e("ComicApiService", "获取激励视频广告配置API请求失败，状态码: ${response.code}")
                onError(IOException("API请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            // Also catches exceptions thrown by onSuccess itself, so a failing success handler
            // triggers onError as well.
            Log.e("ComicApiService", "获取激励视频广告配置数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
