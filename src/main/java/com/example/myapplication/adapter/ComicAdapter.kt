/*
 * Lists comics as cards showing the cover, title, author and an optional description, and passes a
 * tapped comic to onItemClick. Cover URLs go through processImageUrl, which extracts and completes
 * a link and memoises the result in urlCache, keyed by the raw string. The hosting code reports
 * scrolling and the visible index range through setScrolling and updateVisibleRange. While
 * scrolling, rows more than two positions outside that range get only the loading drawable, and
 * stopping the scroll rebinds the visible rows. Covers are requested from Picasso's caches first,
 * and a network load follows if that fails.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.Comic
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class ComicAdapter(
    private var comicList: MutableList<Comic>,
    private val showDescription: Boolean = true,
    private val onItemClick: (Comic) -> Unit
) : RecyclerView.Adapter<ComicAdapter.ComicViewHolder>() {

    /**
     * Written only by setScrolling and updateVisibleRange and read during binding, so they hold
     * whatever the caller last reported, starting from 0.
     */
    private var isScrolling = false
    private var firstVisibleItem = 0
    private var lastVisibleItem = 0

    // 缓存已处理的URL，避免重复处理
    private val urlCache = mutableMapOf<String, String>()

    // 预编译正则表达式
    private val imgTagRegex = Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE)
    /**
     * Built once per adapter rather than on every processImageUrl call.
     */
    private val httpUrlRegex = Regex("(https?://[^,\\s]+)")

    inner class ComicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.comic_cover_image)
        val title: TextView = itemView.findViewById(R.id.comic_title)
        val author: TextView = itemView.findViewById(R.id.comic_author)
        val description: TextView = itemView.findViewById(R.id.comic_description)

        // Reads adapterPosition at click time, so the comic matches the current list after inserts
        // or removals. NO_POSITION, meaning the holder has no current position, is ignored.
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(comicList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comic, parent, false)
        return ComicViewHolder(view)
    }

    private fun processImageUrl(imageUrl: String): String {
        // 如果缓存中已有处理后的URL，直接返回缓存结果
        if (urlCache.containsKey(imageUrl)) {
            // The containsKey check backs the !!, since only non-null strings are ever stored.
            return urlCache[imageUrl]!!
        }

        // 首先解码HTML实体
        val decodedUrl = imageUrl.trim()
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")

        // 使用预编译的正则表达式提取URL
        val directMatch = imgTagRegex.find(decodedUrl)
        val cleanedUrl = if (directMatch != null) {
            // 提取到标准img标签中的URL
            directMatch.groupValues[1]
        } else {
            // 如果没有匹配到img标签，尝试提取完整的HTTP URL
            val urlMatch = httpUrlRegex.find(decodedUrl)
            // After extraction, only commas and edge whitespace are removed. There is no tag
            // stripping or character filtering here.
            urlMatch?.groupValues?.get(1) ?: decodedUrl
        }

        // 移除逗号和首尾空白
        val finalUrl = cleanedUrl.replace(",", "").trim()

        // 确保URL完整性
        val fullUrl = if (!finalUrl.startsWith("http")) {
            if (finalUrl.isNotEmpty()) {
                "https://$finalUrl"
            } else {
                "https://via.placeholder.com/100x140?text=No+Image"
            }
        } else {
            finalUrl
        }

        // 缓存处理后的URL
        urlCache[imageUrl] = fullUrl
        return fullUrl
    }

    override fun onBindViewHolder(holder: ComicViewHolder, position: Int) {
        val comic = comicList[position]
        holder.title.text = comic.name
        holder.author.text = if (comic.author.isNotEmpty()) comic.author else "未知作者"
        holder.description.text = if (comic.content.isNotEmpty()) comic.content else "暂无简介"

        // 设置简介可见性
        holder.description.visibility = if (showDescription) View.VISIBLE else View.GONE
        holder.coverImage.alpha = 1f

        // 根据滚动状态决定是否加载图片
        if (isScrolling && (position < firstVisibleItem - 2 || position > lastVisibleItem + 2)) {
            // 如果是在快速滚动，且不是可见项附近，则只显示占位图
            // A request still pending from the holder's previous item is cancelled first.
            Picasso.get().cancelRequest(holder.coverImage)
            // Reached while scrolling for a row outside firstVisibleItem-2..lastVisibleItem+2.
            // With a visible range of 10–15, positions 8 through 17 still load, and 7 or 18 show
            // only this drawable.
            holder.coverImage.setImageResource(R.drawable.comic_cover_loading)
            return
        }

        loadImage(holder, comic, position)
    }

    private fun loadImage(holder: ComicViewHolder, comic: Comic, position: Int) {
        // 处理图片链接
        val finalUrl = processImageUrl(comic.coverImage)

        // 根据位置决定加载优先级
        val priority = when {
            // Cases are checked in order. With a range of 10–20, positions below 13 are HIGH,
            // positions above 17 are NORMAL, and 13–17 are LOW. With 10–15, no position gets LOW.
            position < firstVisibleItem + 3 -> Picasso.Priority.HIGH
            position > lastVisibleItem - 3 -> Picasso.Priority.NORMAL
            else -> Picasso.Priority.LOW
        }

        // 使用Picasso加载图片，优化加载参数
        Picasso.get()
            .load(finalUrl)
            .placeholder(R.drawable.comic_cover_loading)
            .error(R.drawable.comic_cover_loading)
            .fit() // 适应视图大小
            .centerCrop() // 居中裁剪
            .priority(priority)
            .networkPolicy(NetworkPolicy.OFFLINE) // 首先尝试从本地缓存加载
            .into(holder.coverImage, object : Callback {
                override fun onSuccess() {
                }

                // NetworkPolicy.OFFLINE limits the first request to Picasso's caches, so a cache
                // miss lands here. The same request is then repeated without that policy and goes
                // to the network, showing the loading drawable again if it also fails.
                override fun onError(e: Exception?) {
                    // 尝试从网络加载
                    Picasso.get()
                        .load(finalUrl)
                        .placeholder(R.drawable.comic_cover_loading)
                        .error(R.drawable.comic_cover_loading)
                        .fit()
                        .centerCrop()
                        .priority(priority)
                        .into(holder.coverImage)
                }
            })
    }

    override fun getItemCount(): Int {
        return comicList.size
    }

    /**
     * Empties comicList in place, the list object the constructor received, and rebinds
     * everything.
     */
    fun clear() {
        comicList.clear()
        notifyDataSetChanged()
    }

    /**
     * The early return compares only ids, in order, so a list with the same ids in the same order
     * sends no notification even if other fields differ.
     */
    fun updateData(newData: List<Comic>) {
        // 检查新旧数据是否相同，避免不必要的刷新
        if (comicList.size == newData.size &&
            comicList.zip(newData).all { it.first.id == it.second.id }) {
            // 数据完全相同，无需刷新
            return
        }

        // 记录旧数据大小，用于后续比较
        val oldSize = comicList.size

        // 清除并添加新数据
        comicList.clear()
        comicList.addAll(newData)
        val newSize = comicList.size

        // 使用更精确的刷新方式
        if (oldSize == 0) {
            // 如果是首次加载数据，直接通知项目范围插入
            notifyItemRangeInserted(0, newSize)
        } else if (newSize == 0) {
            // 如果是清空数据，直接通知项目范围移除
            notifyItemRangeRemoved(0, oldSize)
            // 清除缓存
            urlCache.clear()
        } else {
            // 首先通知更改范围
            notifyItemRangeChanged(0, minOf(oldSize, newSize))

            // 然后处理大小差异
            if (newSize > oldSize) {
                // Example: 5 old and 8 new items notify changes for 0–4, then an insert of 3 items
                // at index 5. 8 old and 5 new notify changes for 0–4, then a removal of 3 items
                // from index 5.
                notifyItemRangeInserted(oldSize, newSize - oldSize)
            } else if (newSize < oldSize) {
                notifyItemRangeRemoved(newSize, oldSize - newSize)
            }

            // 清除旧的缓存
            val newCoverImages = newData.map { it.coverImage }.toSet()
            // Drops entries whose raw key is no coverImage of the new list. filter builds a
            // separate key list first, so the map is not changed while its keys are iterated.
            urlCache.keys.filter { !newCoverImages.contains(it) }.forEach { urlCache.remove(it) }
        }
    }

    fun addData(newData: List<Comic>) {
        val oldSize = comicList.size
        comicList.addAll(newData)
        // Appends after the current end: with 20 items and 10 new, the insert notice covers
        // positions 20–29.
        notifyItemRangeInserted(oldSize, newData.size)
    }

    fun setScrolling(scrolling: Boolean) {
        this.isScrolling = scrolling
        // 如果停止滚动，刷新可见项
        if (!scrolling) {
            // Rebinds firstVisibleItem through lastVisibleItem inclusive, now that isScrolling is
            // false, so those rows reach loadImage. A range of 10–15 gives 6 items starting at 10.
            notifyItemRangeChanged(firstVisibleItem, lastVisibleItem - firstVisibleItem + 1)
        }
    }

    /**
     * Only stores the range. Nothing is rebound until the next bind or setScrolling(false).
     */
    fun updateVisibleRange(firstVisible: Int, lastVisible: Int) {
        firstVisibleItem = firstVisible
        lastVisibleItem = lastVisible
    }
}
