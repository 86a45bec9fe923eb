/*
 * Shows comments with avatar, name, optional user title, text and time. It has no click handling.
 * The list is read-only here, so when the caller fills in userTitle later it must notify the
 * adapter for the title to appear.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.Comment
import com.squareup.picasso.Picasso

// CommentAdapter.kt - 评论列表适配器
class CommentAdapter(
    private val commentList: List<Comment>
) : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {

    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commentAvatar: ImageView = itemView.findViewById(R.id.comment_avatar)
        val commentUsername: TextView = itemView.findViewById(R.id.comment_username)
        val commentUserTitle: TextView = itemView.findViewById(R.id.comment_user_title)
        val commentContent: TextView = itemView.findViewById(R.id.comment_content)
        val commentTime: TextView = itemView.findViewById(R.id.comment_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = commentList[position]

        // 加载头像，没有头像时显示默认图标
        if (!comment.avatar.isNullOrEmpty()) {
            Picasso.get()
                .load(comment.avatar)
                .placeholder(R.mipmap.apptb)
                .error(R.mipmap.apptb)
                .into(holder.commentAvatar)
        } else {
            holder.commentAvatar.setImageResource(R.mipmap.apptb)
        }

        holder.commentUsername.text = comment.username
        // 用户称号由调用方异步获取后填入，没有称号时隐藏
        if (!comment.userTitle.isNullOrEmpty()) {
            holder.commentUserTitle.text = comment.userTitle
            holder.commentUserTitle.visibility = View.VISIBLE
        } else {
            holder.commentUserTitle.visibility = View.GONE
        }
        holder.commentContent.text = comment.content
        // createTime is shown as given, with no formatting.
        holder.commentTime.text = comment.createTime
    }

    override fun getItemCount(): Int = commentList.size
}
