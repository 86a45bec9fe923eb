/*
 * Shows a row of text tabs built from a list of strings and highlights one of them. The
 * highlighted index is kept only in selectedPosition, which starts at the index of selectedTab. A
 * click stores the tapped index, rebinds every row so the old highlight is cleared, and then
 * passes the tab's text to onTabClick. updateTabs swaps in a new list and moves the selection back
 * to the first tab if it falls past the new end.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.R

class FilterTabAdapter(
    private var tabList: List<String>,
    private val selectedTab: String,
    private val onTabClick: (String) -> Unit
) : RecyclerView.Adapter<FilterTabAdapter.FilterTabViewHolder>() {

    /**
     * This is -1 when selectedTab is not in tabList, so no row is highlighted until the user
     * clicks one.
     */
    private var selectedPosition = tabList.indexOf(selectedTab)

    inner class FilterTabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tabText: TextView = itemView.findViewById(R.id.tab_text)
        val tabIndicator: View = itemView.findViewById(R.id.tab_indicator)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the row is being removed or is not yet laid
                // out, so this check keeps tabList from being read at -1.
                if (position != RecyclerView.NO_POSITION) {
                    selectedPosition = position
                    notifyDataSetChanged()
                    onTabClick(tabList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterTabViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter_tab, parent, false)
        return FilterTabViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterTabViewHolder, position: Int) {
        val tab = tabList[position]
        holder.tabText.text = tab
        
        if (position == selectedPosition) {
            holder.tabText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.purple_500))
            holder.tabIndicator.visibility = View.VISIBLE
            // 设置底部横杠宽度为文字宽度
            holder.tabText.post {
                // This runs after layout, when tabText.width holds the measured width. Read
                // straight away, a freshly inflated row could report 0.
                holder.tabIndicator.layoutParams.width = holder.tabText.width
                holder.tabIndicator.requestLayout()
            }
        } else {
            holder.tabText.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
            // GONE rather than INVISIBLE, so an unselected tab keeps no space for the bar.
            holder.tabIndicator.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return tabList.size
    }

    fun updateTabs(newTabs: List<String>) {
        tabList = newTabs
        // For example, with index 4 selected and 3 new tabs, the selection resets to 0. An index
        // still in range is kept even if the tab name at that index has changed, and -1 stays -1.
        if (selectedPosition >= newTabs.size) {
            selectedPosition = 0
        }
        notifyDataSetChanged()
    }
}
