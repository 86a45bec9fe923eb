/*
 * Wraps the chapters array of a JSON object as a list of ComicChapter values.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class ComicChapterData(
    val chapters: List<ComicChapter>
)
