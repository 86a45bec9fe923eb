package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.AppUpdateInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 检查应用更新回调
 * 
 * 处理检查应用更新API请求的网络回调
 * 
 * @param onError 错误回调函数，参数为异常对象
 * @param service ComicApiService实例
 * @param onSuccess 成功回调函数，参数为AppUpdateInfo对象
 */
class CheckAppUpdateCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (AppUpdateInfo) -> Unit
) : Callback {
    
    /**
     * 网络请求失败回调
     * 
     * @param call 请求调用
     * @param e 网络异常
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "检查应用更新网络请求失败: ${e.message}", e)
        onError(e)
    }
    
    /**
     * 网络请求成功回调
     * 
     * 解析JSON响应并返回应用更新信息
     * @param call 请求调用
     * @param response HTTP响应对象
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                // The error body is read only so it can be logged; its content is not used in the
                // exception.
                val errorBody = response.body?.string() ?: ""
                Log.e("ComicApiService", "检查应用更新API请求失败，错误响应: $errorBody")
                throw IOException("Unexpected code $response")
            }
            
            // On success this is the only read of the body.
            val jsonString = response.body?.string() ?: ""
            
            // 清理JSON字符串，移除可能的BOM字符
            val cleanJsonString = service.removeBom(jsonString)
            Log.d("ComicApiService", "检查应用更新API返回JSON: $cleanJsonString")
            
            // 使用序列化解析JSON
            // If the JSON does not match AppUpdateInfo, decodeFromString throws and the catch
            // below calls onError.
            val updateInfo = service.json.decodeFromString<AppUpdateInfo>(cleanJsonString)
            
            // 直接返回更新信息，不进行版本比较
            onSuccess(updateInfo)
        } catch (e: Exception) {
            Log.e("ComicApiService", "解析应用更新信息失败: ${e.message}", e)
            onError(e)
        }
    }
}
