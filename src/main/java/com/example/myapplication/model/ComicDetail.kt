/*
 * Holds one comic's detail fields for kotlinx.serialization; only pic and coverImage have
 * defaults, so every other field must appear in decoded input.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key cover_url fills coverImage.
 */
@Serializable
data class ComicDetail(
    val id: String,
    
    val name: String,
    
    val yname: String,
    
    val pic: String = "",
    
    @SerialName("cover_url")
    val coverImage: String = "",
    val content: String,
    
    val notice: String,
    
    val text: String,
    
    val author: String,
    
    val serialize: String,
    
    val hits: String
)
