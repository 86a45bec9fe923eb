/*
 * Lists a comic's chapters by name and add time and passes the tapped ComicChapter to onItemClick.
 * Binds and clicks both read chapterList by position, so the list must not change unless its owner
 * notifies the adapter.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.ComicChapter

// ChapterAdapter.kt - 章节列表适配器
class ChapterAdapter(
    private val chapterList: List<ComicChapter>,
    private val onItemClick: (ComicChapter) -> Unit
) : RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>() {

    inner class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chapterName: TextView = itemView.findViewById(R.id.chapter_name)
        val chapterAddTime: TextView = itemView.findViewById(R.id.chapter_add_time)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // A stale holder reports NO_POSITION, so a tap during removal or relayout is
                // ignored instead of reading a wrong index.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(chapterList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false)
        return ChapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChapterViewHolder, position: Int) {
        val chapter = chapterList[position]
        holder.chapterName.text = chapter.name
        // addTime is shown exactly as it arrives, with no formatting.
        holder.chapterAddTime.text = chapter.addTime
    }

    override fun getItemCount(): Int = chapterList.size
}
