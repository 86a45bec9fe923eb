/*
 * Holds one user's profile as string fields, made serializable by kotlinx.serialization so
 * UserData can nest it.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
data class User (
    val id :String,
    val name:String,
    val nichen:String,
    val tel :String,
    val email :String,
    val pic :String,
    val vip :String,
    val viptime :String,
    val cion :String,
    val ticket :String,
    val addtime :String

)
