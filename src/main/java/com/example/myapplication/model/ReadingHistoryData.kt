/*
 * Wraps the read_history list decoded with kotlinx.serialization.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent read_history key decodes to null, not an empty list.
 */
@Serializable
data class ReadingHistoryData(
    @SerialName("read_history")
    val readHistory: List<ReadingHistoryItem>? = null
)
