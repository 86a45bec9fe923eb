/*
 * Holds one decoded reading-history entry; every field has a default, so absent JSON keys become
 * empty strings or zero, and two helpers pick the first positive page value.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unannotated fields decode under their property names.
 */
@Serializable
data class ReadingHistoryItem(
    @SerialName("id") val comicId: String = "",
    @SerialName("name") val comicName: String = "",
    @SerialName("pic") val coverUrl: String = "",
    @SerialName("chapter_id") val chapterId: String = "",
    @SerialName("chapter_name") val chapterName: String = "",
    @SerialName("addtime") val lastReadTime: String = "",
    @SerialName("read_progress") val readProgress: Int = 0,
    @SerialName("total_pages") val totalPages: Int = 0,
    // 总页数的其他可能字段
    val totalPage: Int = 0,
    val pages: Int = 0,
    // 最后阅读页数
    @SerialName("read_page") val lastReadPage: Int = 0,
    // 阅读位置的其他可能字段
    val currentPage: Int = 0,
    val page: Int = 0
) {
    // 获取总页数（检查多个可能的字段）
    fun getTotalPagesCount(): Int {
        // First positive wins: totalPages 0, totalPage 12, pages 30 returns 12.
        return when {
            totalPages > 0 -> totalPages
            totalPage > 0 -> totalPage
            pages > 0 -> pages
            else -> 0
        }
    }
    
    // 获取最后阅读页数（检查多个可能的字段）
    fun getLastReadPageNumber(): Int {
        // Same order rule; zero or negative values count as absent, so all-zero returns 0.
        return when {
            lastReadPage > 0 -> lastReadPage
            currentPage > 0 -> currentPage
            page > 0 -> page
            else -> 0
        }
    }
}
