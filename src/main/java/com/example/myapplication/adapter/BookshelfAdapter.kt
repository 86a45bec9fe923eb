/*
 * Shows favourite comics as a grid of name and cover. A tap on a cell's container passes the Comic
 * to onItemClick, and a long press passes it to onRemoveClick. The adapter only reads comics, so
 * removing an entry and notifying the adapter are left to the owner of the list and the callbacks.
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
import com.squareup.picasso.Picasso

/**
 * 书架（收藏）网格适配器：点击打开漫画，长按移除收藏
 */
class BookshelfAdapter(
    private val comics: List<Comic>,
    private val onItemClick: (Comic) -> Unit,
    private val onRemoveClick: (Comic) -> Unit
) : RecyclerView.Adapter<BookshelfAdapter.BookshelfViewHolder>() {

    inner class BookshelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val comicContainer: View = itemView.findViewById(R.id.comic_container)
        val comicCover: ImageView = itemView.findViewById(R.id.comic_cover)
        val comicName: TextView = itemView.findViewById(R.id.comic_name)

        init {
            comicContainer.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(comics[position])
                }
            }
            // Returning true consumes the long press, so the container's click listener does not
            // also fire. It returns true even when the position is stale and nothing was passed
            // on.
            comicContainer.setOnLongClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onRemoveClick(comics[position])
                }
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bookshelf, parent, false)
        return BookshelfViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
        val comic = comics[position]
        holder.comicName.text = comic.name
        // An empty cover string is never handed to Picasso, which rejects empty paths; the loading
        // drawable is used instead.
        if (comic.coverImage.isNotEmpty()) {
            Picasso.get()
                .load(comic.coverImage)
                .placeholder(R.drawable.comic_cover_loading)
                .error(R.drawable.comic_cover_loading)
                .into(holder.comicCover)
        } else {
            // The drawable is set explicitly so that a recycled cell does not keep the previous
            // comic's cover.
            holder.comicCover.setImageResource(R.drawable.comic_cover_loading)
        }
    }

    override fun getItemCount(): Int {
        return comics.size
    }
}
