/*
 * Picasso callback for the banner image: on success it reads the loaded bitmap back from the
 * ImageView and puts the result of MainActivity's blurBitmap, called with 25f, into its
 * blurBackground; failures are only logged.
 */
package com.example.myapplication

class BannerImageForBlurCallback(
    private val imageView: android.widget.ImageView,
    private val activity: MainActivity
) : com.squareup.picasso.Callback {
    override fun onSuccess() {
        // The blurred copy of the loaded banner becomes the header background.
        val bitmap = (imageView.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap ?: return
        // Reached only when the ImageView holds a BitmapDrawable with a bitmap; anything thrown
        // while blurring is logged and the old background stays.
        try {
            activity.blurBackground.setImageBitmap(activity.blurBitmap(bitmap, 25f))
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "模糊背景失败: ${e.message}", e)
        }
    }
    override fun onError(e: Exception?) {
        android.util.Log.e("MainActivity", "加载轮播图背景失败: ${e?.message}", e)
    }
}
