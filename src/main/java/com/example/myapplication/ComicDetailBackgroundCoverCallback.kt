/*
 * Picasso callback: once the background cover loads, the detail activity adds its cover background
 * colour.
 */
package com.example.myapplication

class ComicDetailBackgroundCoverCallback(private val activity: ComicDetailActivity) :
        com.squareup.picasso.Callback {
    override fun onSuccess() {
        activity.addCoverBackgroundColor()
    }
    override fun onError(e: Exception?) {
        // On failure only a log entry is made, and no background colour is added.
        android.util.Log.e("ComicDetailActivity", "加载背景封面失败: ${e?.message}", e)
    }
}
