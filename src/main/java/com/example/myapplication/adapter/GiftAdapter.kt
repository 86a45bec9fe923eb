/*
 * Shows a list of Gift items, each as an icon, a name and a price in gold coins, and reports the
 * tapped gift through onItemClick. The list is held exactly as passed in and this class never
 * replaces it. Icons load through Picasso, and the same drawable serves as both the loading and
 * the failure image.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R
import com.example.myapplication.model.Gift
import com.squareup.picasso.Picasso

// GiftAdapter.kt - 礼物适配器
class GiftAdapter(
    private val giftList: List<Gift>,
    private val onItemClick: (Gift) -> Unit
) : RecyclerView.Adapter<GiftAdapter.GiftViewHolder>() {

    inner class GiftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val giftImage: ImageView = itemView.findViewById(R.id.gift_image)
        val giftName: TextView = itemView.findViewById(R.id.gift_name)
        val giftPrice: TextView = itemView.findViewById(R.id.gift_price)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // This skips clicks on a row that has no adapter position, such as one being
                // removed, which would otherwise index giftList at -1.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(giftList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
        return GiftViewHolder(view)
    }

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        val gift = giftList[position]

        // nav_bar_bg shows while the icon loads and stays if loading fails, so a recycled row
        // never keeps the previous gift's icon visible in the meantime.
        Picasso.get()
            .load(gift.iconUrl)
            .placeholder(R.drawable.nav_bar_bg)
            .error(R.drawable.nav_bar_bg)
            .into(holder.giftImage)

        holder.giftName.text = gift.name
        // For example, a price of 100 is shown as "100 金币".
        holder.giftPrice.text = "${gift.price} 金币"
    }

    override fun getItemCount(): Int = giftList.size
}
