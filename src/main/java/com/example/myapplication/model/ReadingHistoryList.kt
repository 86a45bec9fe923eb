/*
 * Holds reading-history entries decoded from the JSON key read_history, which becomes an empty
 * list when absent.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadingHistoryList(
    @SerialName("read_history")
    val readHistory: List<ReadingHistoryItem> = emptyList()
)
