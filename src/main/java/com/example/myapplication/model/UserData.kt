/*
 * Pairs a User with token and message strings, serialized together as one object.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class UserData (
    val user: User,
    val token:String,
    val message:String
)
