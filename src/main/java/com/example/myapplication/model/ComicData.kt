package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * The "data" object beside a comic list's "list"; no member of it is read.
 */
@Serializable
class ComicData
