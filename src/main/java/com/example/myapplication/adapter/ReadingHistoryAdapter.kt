/*
 * Lists reading-history entries, each with a cover, comic name, last chapter, progress bar,
 * percent label and last-read time, and passes a tapped entry to onItemClickListener. Most of the
 * binding work turns coverUrl into one loadable address. The text may hold an HTML-escaped img
 * tag, text containing a URL, or a bare address. The text is unescaped first, then the first
 * pattern that matches picks the address, then commas are stripped and a scheme is added if none
 * is present. An empty coverUrl skips all of this and shows the launcher icon.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.ReadingHistoryItem
import com.squareup.picasso.Picasso

class ReadingHistoryAdapter(
    private val readingHistoryItems: List<ReadingHistoryItem>,
    private val onItemClickListener: (ReadingHistoryItem) -> Unit
) : RecyclerView.Adapter<ReadingHistoryAdapter.ReadingHistoryViewHolder>() {

    inner class ReadingHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivComicCover: ImageView = itemView.findViewById(R.id.iv_comic_cover)
        val tvComicName: TextView = itemView.findViewById(R.id.tv_comic_name)
        val tvChapterName: TextView = itemView.findViewById(R.id.tv_chapter_name)
        val pbReadProgress: ProgressBar = itemView.findViewById(R.id.pb_read_progress)
        val tvProgressPercent: TextView = itemView.findViewById(R.id.tv_progress_percent)
        val tvLastReadTime: TextView = itemView.findViewById(R.id.tv_last_read_time)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // This guard keeps readingHistoryItems from being indexed with NO_POSITION for a
                // row that is mid-removal.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener(readingHistoryItems[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadingHistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reading_history, parent, false)
        return ReadingHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReadingHistoryViewHolder, position: Int) {
        val item = readingHistoryItems[position]

        // 加载漫画封面图片（使用Picasso库）
        if (item.coverUrl.isNotEmpty()) {
            // 清理URL字符串，处理HTML实体和格式问题
            val cleanedUrl = item.coverUrl
                .trim()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
            
            // 尝试从img标签中提取src属性:处理单引号、双引号和反引号
            val rawImageUrl = when {
                Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE).find(cleanedUrl)?.groupValues?.get(1) != null -> {
                    Regex("<img[^>]*src\\s*=\\s*[\"'`]([^\"'`]+)[\"'`][^>]*>", RegexOption.IGNORE_CASE).find(cleanedUrl)!!.groupValues[1]
                }
                // 使用正则表达式提取URL
                Regex("(https?://[^,\\s]+)").find(cleanedUrl)?.groupValues?.get(1) != null -> {
                    Regex("(https?://[^,\\s]+)").find(cleanedUrl)!!.groupValues[1]
                }
                // 默认使用完整的URL
                else -> cleanedUrl
            }
            
            // 清理提取的URL，移除可能的逗号和多余空格
            val cleanedImageUrl = rawImageUrl.replace(",", "").trim()
            
            // 确保URL以http或https开头
            val finalImageUrl = if (!cleanedImageUrl.startsWith("http")) {
                "https://" + cleanedImageUrl
            } else {
                cleanedImageUrl
            }
            
            Picasso.get()
                .load(finalImageUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.ivComicCover)
        } else {
            // The icon is set explicitly so a recycled row does not keep another comic's cover.
            holder.ivComicCover.setImageResource(R.mipmap.ic_launcher)
        }

        holder.tvComicName.text = item.comicName
        // The chapter is shown after the prefix "最近阅读: ".
        holder.tvChapterName.text = "最近阅读: ${item.chapterName}"
        holder.pbReadProgress.progress = item.readProgress
        
        // 根据readProgress显示阅读百分比
        if (item.readProgress > 0) {
            holder.tvProgressPercent.text = "${item.readProgress}%"
        } else {
            holder.tvProgressPercent.text = ""
        }
        holder.tvLastReadTime.text = item.lastReadTime
    }

    override fun getItemCount(): Int {
        return readingHistoryItems.size
    }
}
