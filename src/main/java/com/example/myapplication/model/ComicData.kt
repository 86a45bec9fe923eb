package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 漫画列表响应中的 "data"；没有调用方读取其中的字段
 */
@Serializable
class ComicData
