/*
 * Shows a chapter's pages as a vertical list of images loaded by Picasso. Each bind cleans the raw
 * entry with cleanImageUrl and adds a base host when the result lacks an http prefix. It also
 * warms Picasso's cache for up to two neighbours on each side, and shows a gradient placeholder in
 * a 16:9 slot sized to the screen width until the page arrives. Success and failure both return
 * the view to wrap-content height with adjusted bounds. A failure schedules one retry a second
 * later, which the URL stored in the view's tag guards.
 */
package com.example.myapplication.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ChapterImageAdapter(
    private var images: List<String>
) : RecyclerView.Adapter<ChapterImageAdapter.ImageViewHolder>() {

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.chapter_image_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_image, parent, false)
        return ImageViewHolder(view)
    }

    /**
     * Replaces the list reference and asks RecyclerView to rebind every row, so no row keeps
     * showing a page from the previous list.
     */
    fun updateImages(newImages: List<String>) {
        images = newImages
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // 清理图片URL，移除HTML标签和特殊字符
        val imageUrl = cleanImageUrl(images[position])

        // 确保URL完整
        val fullUrl = if (!imageUrl.startsWith("http")) {
            "https://comics.example/$imageUrl"
        } else {
            imageUrl
        }

        // The view carries the page it is bound to; a retry left from an earlier bind checks it.
        holder.imageView.tag = fullUrl

        // 预加载后两张图片
        for (i in 1..2) {
            // Only indexes inside the list are prefetched: in a 3-item list, position 0 fetches 1
            // and 2, while position 2 skips both. fetch() downloads into Picasso's cache without
            // touching any view.
            if (position + i < itemCount) {
                val nextUrl = cleanImageUrl(images[position + i])
                // Uses the same prefix rule as the bound page, so the prefetched entry has the
                // same cache key that a later bind of that position will load.
                val finalNextUrl = if (!nextUrl.startsWith("http")) {
                    "https://comics.example/$nextUrl"
                } else {
                    nextUrl
                }
                Picasso.get().load(finalNextUrl).fetch()
            }
        }

        // 预加载前两张图片
        for (i in 1..2) {
            // Mirror check for the start of the list: position 1 prefetches only index 0, and
            // position 0 prefetches nothing backwards.
            if (position - i >= 0) {
                val prevUrl = cleanImageUrl(images[position - i])
                val finalPrevUrl = if (!prevUrl.startsWith("http")) {
                    "https://comics.example/$prevUrl"
                } else {
                    prevUrl
                }
                Picasso.get().load(finalPrevUrl).fetch()
            }
        }

        // 计算合适的高度（基于屏幕宽度）
        val screenWidth = holder.itemView.context.resources.displayMetrics.widthPixels
        // Integer arithmetic truncates: a 1080-pixel-wide screen gives 1080*9/16 = 607 pixels.
        val estimatedHeight = screenWidth * 9 / 16 // 假设16:9比例

        // 预先设置一个高度，确保占位图可见
        holder.imageView.layoutParams.height = estimatedHeight
        // The estimated height and crop stay in force until a callback below resets them, so the
        // placeholder fills a full-width slot before the page's own size is known.
        holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP // 使用CENTER_CROP确保图片填充整个区域

        // 创建加载中和加载失败时的占位图
        val loadingPlaceholder = createPlaceholderDrawable(holder.itemView.context, screenWidth, estimatedHeight)
        // Builds two separate drawables from the same recipe, each a fresh screenWidth by
        // estimatedHeight bitmap. The delayed retry reuses both.
        val errorPlaceholder = createPlaceholderDrawable(holder.itemView.context, screenWidth, estimatedHeight)

        Picasso.get().load(fullUrl)
            .placeholder(loadingPlaceholder)
            .error(errorPlaceholder)
            .into(holder.imageView, object : Callback {
                // Drops the estimated height and crop so that adjustViewBounds lets the view
                // follow the loaded page's own proportions.
                override fun onSuccess() {
                    // 图片加载成功后，恢复正常大小
                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                    holder.imageView.adjustViewBounds = true
                    Log.d("ChapterImageAdapter", "图像加载成功: $fullUrl")
                }

                // Applies the same reset as success, so a failed page is no longer held to the
                // estimated slot and crop.
                override fun onError(e: Exception?) {
                    // 出错时也恢复正常大小
                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                    holder.imageView.adjustViewBounds = true

                    // 图片加载错误日志
                    Log.e("ChapterImageAdapter", "图像加载失败: $fullUrl, 错误: ${e?.message}", e)

                    // 延迟一秒后重试加载
                    holder.itemView.postDelayed({
                        // Uses the fullUrl and drawables captured by the bind that scheduled this
                        // retry, and runs only while the holder is still bound to that page.
                        if (holder.imageView.tag != fullUrl) return@postDelayed
                        // Makes a single retry attempt: its own onError only logs, so each bind
                        // tries a page at most twice.
                        Picasso.get().load(fullUrl)
                            .placeholder(loadingPlaceholder)
                            .error(errorPlaceholder)
                            .into(holder.imageView, object : Callback {
                                override fun onSuccess() {
                                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                                    holder.imageView.adjustViewBounds = true
                                    Log.d("ChapterImageAdapter", "图像重试加载成功: $fullUrl")
                                }

                                override fun onError(e: Exception?) {
                                    holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                                    holder.imageView.adjustViewBounds = true
                                    Log.e("ChapterImageAdapter", "图像重试加载失败: $fullUrl, 错误: ${e?.message}", e)
                                }
                            })
                    }, 1000)
                }
            })
    }

    // 清理图片URL，移除HTML标签和特殊字符
    private fun cleanImageUrl(url: String): String {
        // 首先解码基本的HTML实体
        val decodedUrl = url.trim()
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")

        // 1. 首先尝试使用正则表达式提取图片URL
        val imgTagRegex = Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE)
        val directMatch = imgTagRegex.find(decodedUrl)
        val extractedUrl = if (directMatch != null) {
            directMatch.groupValues[1]
        } else {
            // 如果没有匹配到img标签，尝试提取完整的HTTP URL
            val httpUrlRegex = Regex("(https?://[^,\\s]+)")
            val urlMatch = httpUrlRegex.find(decodedUrl)
            if (urlMatch != null) {
                urlMatch.groupValues[1]
            } else {
                decodedUrl
            }
        }

        // 2. 移除逗号和首尾空白
        var cleanedUrl = extractedUrl.replace(",", "").trim()

        // 3. 清理URL末尾可能存在的斜杠
        if (cleanedUrl.endsWith("/")) {
            // Strips only one trailing slash: "a/b//" becomes "a/b/".
            cleanedUrl = cleanedUrl.substring(0, cleanedUrl.length - 1)
        }

        // 4. 移除URL首尾可能的引号
        if ((cleanedUrl.startsWith("\"") && cleanedUrl.endsWith("\"")) ||
            (cleanedUrl.startsWith("'") && cleanedUrl.endsWith("'"))) {
            // Removes one matching pair of quotes. A quote at only one end stays here and is
            // dropped by the character filter below.
            cleanedUrl = cleanedUrl.substring(1, cleanedUrl.length - 1)
        }

        // 5. 移除所有完整的HTML标签 (如 <img...>)
        cleanedUrl = cleanedUrl.replace("<[^>]+>".toRegex(), "")

        // 6. 移除所有非URL安全字符，只保留字母、数字、URL常用特殊字符和HTTP协议
        cleanedUrl = cleanedUrl.replace("[^a-zA-Z0-9_/:\\.?=&@%#~-]".toRegex(), "")

        // The last filter keeps only letters, digits and the characters _/:.?=&@%#~-, so spaces,
        // quotes, brackets, plus signs and non-ASCII characters never reach the result.
        return cleanedUrl
    }

    // 创建渐变背景的占位图
    private fun createPlaceholderDrawable(context: Context, width: Int, height: Int): BitmapDrawable {
        // Bitmap.createBitmap throws IllegalArgumentException for a zero or negative width or
        // height. Each ARGB_8888 bitmap takes width*height*4 bytes, so 1080 by 607 is about 2.6
        // MB, and every bind allocates two.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 创建渐变背景
        val paint = Paint()
        // The gradient runs diagonally from the top-left to the bottom-right corner between two
        // light greys. CLAMP holds the end colours outside that span.
        paint.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(),
            Color.parseColor("#E0E0E0"), Color.parseColor("#F5F5F5"), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        return BitmapDrawable(context.resources, bitmap)
    }

    override fun getItemCount(): Int {
        return images.size
    }
}
