/*
 * Serializable announcement record; kotlinx fills create_time and status with null when the input
 * omits them.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: String,
    val title: String,
    val content: String,
    val create_time: String? = null,
    val status: String? = null
)
