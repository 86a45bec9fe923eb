/*
 * On every scroll-state change, hands the attached ComicAdapter the grid's visible positions and
 * whether the list is moving; HotScrollListener inherits this unchanged.
 */
package com.example.myapplication

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.ComicAdapter

/**
 * Tells the list's ComicAdapter when scrolling starts and stops, and which items are visible.
 */
open class LatestScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Any other adapter or layout manager makes this a no-op; an empty grid reports
        // NO_POSITION (-1) for both ends.
        val adapter = recyclerView.adapter as? ComicAdapter ?: return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        adapter.updateVisibleRange(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition())
        adapter.setScrolling(newState != RecyclerView.SCROLL_STATE_IDLE)
    }
}
