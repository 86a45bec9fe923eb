/*
 * Shows banners in a RecyclerView, one image per Banner, and hands the tapped Banner to
 * onBannerClick. onBindViewHolder turns each banner's raw image field into a single URL through
 * processImageUrl. It then loads that URL with Picasso, and the app icon stands in while loading,
 * on error and when no URL is left. Both regexes are built once per adapter and reused by every
 * bind.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.Banner
import com.squareup.picasso.Picasso

/**
 * bannerList is the caller's own list: the caller clears and refills it, then calls
 * notifyDataSetChanged.
 */
class BannerAdapter(
    private val bannerList: MutableList<Banner>,
    private val onBannerClick: (Banner) -> Unit
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    // 预编译正则表达式
    private val imgTagRegex = Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE)
    private val httpUrlRegex = Regex("(https?://[^,\\s]+)")

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bannerImage: ImageView = itemView.findViewById(R.id.banner_image)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is being removed or is not laid
                // out yet, and the check keeps such a tap from indexing bannerList.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onBannerClick(bannerList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    // 图片字段可能是转义的<img>标签列表，取第一个图片地址
    private fun processImageUrl(imageUrl: String): String {
        val decodedUrl = imageUrl.trim()
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
        val url = imgTagRegex.find(decodedUrl)?.groupValues?.get(1)
            ?: httpUrlRegex.find(decodedUrl)?.groupValues?.get(1)
            ?: decodedUrl
        return url.replace(",", "").trim()
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val imageUrl = processImageUrl(bannerList[position].imageUrl)
        if (imageUrl.isEmpty()) {
            // The image is set explicitly so that a recycled holder never keeps the previous
            // banner's picture.
            holder.bannerImage.setImageResource(R.mipmap.apptb)
        } else {
            Picasso.get()
                .load(imageUrl)
                .placeholder(R.mipmap.apptb)
                .error(R.mipmap.apptb)
                .into(holder.bannerImage)
        }
    }

    override fun getItemCount(): Int {
        return bannerList.size
    }
}
