/*
 * Picasso callback for the portrait cover that only logs whether loading succeeded or failed.
 */
package com.example.myapplication

class ComicDetailPortraitCoverCallback : com.squareup.picasso.Callback {
    override fun onSuccess() {
        // 封面加载成功
        android.util.Log.d("ComicDetailActivity", "竖屏封面加载成功")
    }
    override fun onError(e: Exception?) {
        // 封面加载失败
        android.util.Log.e("ComicDetailActivity", "加载竖屏封面失败: ${e?.message}", e)
    }
}
