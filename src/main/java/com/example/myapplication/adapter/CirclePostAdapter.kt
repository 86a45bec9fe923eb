/*
 * Shows circle posts with avatar, name, optional user title, text, time, like and reply counts,
 * and an optional linked comic. A tap opens CirclePostDetailActivity with both the whole post and
 * its id. The title and comic fields can be filled in after the first bind, so every bind sets
 * visibility again from the current post. updateData and addData expect the caller to have changed
 * postList already, and they mostly just tell RecyclerView what changed.
 */
package com.example.myapplication.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.CirclePostDetailActivity
import com.example.myapplication.R
import com.example.myapplication.model.CirclePost
import com.squareup.picasso.Picasso

/**
 * 圈子动态列表适配器
 * postList is the same list that CircleActivity changes, so updateData and addData find the posts
 * already in it.
 */
class CirclePostAdapter(
    private val postList: MutableList<CirclePost>
) : RecyclerView.Adapter<CirclePostAdapter.CirclePostViewHolder>() {

    inner class CirclePostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val postAvatar: ImageView = itemView.findViewById(R.id.post_avatar)
        val postUsername: TextView = itemView.findViewById(R.id.post_username)
        val postUserTitle: TextView = itemView.findViewById(R.id.post_user_title)
        val postContent: TextView = itemView.findViewById(R.id.post_content)
        val postTime: TextView = itemView.findViewById(R.id.post_time)
        val postLikes: TextView = itemView.findViewById(R.id.post_likes)
        val postReplies: TextView = itemView.findViewById(R.id.post_replies)
        val comicContainer: View = itemView.findViewById(R.id.comic_container)
        val comicCover: ImageView = itemView.findViewById(R.id.comic_cover)
        val comicName: TextView = itemView.findViewById(R.id.comic_name)

        init {
            // 点击动态进入详情页
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // The post is read at the holder's current position, so the detail screen
                    // opens the post shown now, even after notified changes to the list.
                    val post = postList[position]
                    val intent = Intent(itemView.context, CirclePostDetailActivity::class.java)
                    intent.putExtra(CirclePostDetailActivity.EXTRA_POST, post)
                    intent.putExtra(CirclePostDetailActivity.EXTRA_POST_ID, post.id)
                    itemView.context.startActivity(intent)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CirclePostViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_post, parent, false)
        return CirclePostViewHolder(view)
    }

    override fun onBindViewHolder(holder: CirclePostViewHolder, position: Int) {
        val post = postList[position]

        // 加载头像，没有头像时显示默认图标
        if (!post.avatar.isNullOrEmpty()) {
            Picasso.get()
                .load(post.avatar)
                .placeholder(R.mipmap.apptb)
                .error(R.mipmap.apptb)
                .into(holder.postAvatar)
        } else {
            // The icon is set explicitly because holders are reused, and an earlier post's avatar
            // would otherwise stay.
            holder.postAvatar.setImageResource(R.mipmap.apptb)
        }

        holder.postUsername.text = post.username
        // 官方称号异步获取，没有称号时隐藏
        if (!post.userTitle.isNullOrEmpty()) {
            holder.postUserTitle.text = post.userTitle
            holder.postUserTitle.visibility = View.VISIBLE
        } else {
            // GONE collapses the row's title space. It is set on every bind so that a reused
            // holder does not show another user's title.
            holder.postUserTitle.visibility = View.GONE
        }
        holder.postContent.text = post.content
        holder.postTime.text = post.createTime
        // The counts are numbers, and they are turned into text explicitly, because an Int passed
        // to TextView.setText would be taken as a resource id.
        holder.postLikes.text = post.likes.toString()
        holder.postReplies.text = post.replies.toString()

        // 关联漫画，获取到漫画信息后才显示
        if (!post.comicName.isNullOrEmpty()) {
            holder.comicContainer.visibility = View.VISIBLE
            holder.comicName.text = post.comicName
            if (!post.comicCover.isNullOrEmpty()) {
                Picasso.get()
                    .load(post.comicCover)
                    .placeholder(R.drawable.comic_cover_loading)
                    .error(R.drawable.comic_cover_loading)
                    .into(holder.comicCover)
            } else {
                holder.comicCover.setImageResource(R.drawable.comic_cover_loading)
            }
        } else {
            // The comic block stays hidden until comicName is known. A later notify rebinds the
            // row and shows the block.
            holder.comicContainer.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return postList.size
    }

    fun updateData(newPosts: List<CirclePost>) {
        // CircleActivity has usually refilled the shared list already; only a different list is copied in.
        if (postList != newPosts) {
            postList.clear()
            postList.addAll(newPosts)
        }
        // The adapter is notified in both branches, because the shared list may have changed
        // before the call.
        notifyDataSetChanged()
    }

    fun addData(newPosts: List<CirclePost>) {
        // The posts were already appended to the shared list by CircleActivity, so only notify.
        notifyItemRangeInserted(postList.size - newPosts.size, newPosts.size)
    }
}
