/*
 * Models a reading-history reply with code, msg, a nested history list and optional data, each
 * falling back to its default when missing from the JSON.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class ReadingHistoryResponse(
    val code: Int = 0,
    val msg: String = "",
    val list: ReadingHistoryList = ReadingHistoryList(),
    val data: ReadingHistoryData? = null
)
