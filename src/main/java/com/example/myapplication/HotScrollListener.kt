package com.example.myapplication

/**
 * The hot list's scroll listener: it does for the hot list's ComicAdapter what LatestScrollListener does
 * for the latest list's.
 */
class HotScrollListener : LatestScrollListener()
