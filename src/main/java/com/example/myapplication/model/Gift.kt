/*
 * Describes a gift decoded from JSON; with no defaults, all four keys must be present.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Gift(
    val id: String,
    val name: String,
    @SerialName("cion")
    val price: Int,
    @SerialName("pic")
    val iconUrl: String
)
