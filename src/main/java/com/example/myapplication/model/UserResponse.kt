/*
 * Holds a serializable response with a status code, message, user list and user data.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * None of the four properties has a default, so decoding fails if any is missing.
 */
@Serializable
data class UserResponse(
    val code: Int,
    val msg: String,
    val list: List<User>,
    val data: UserData
)
