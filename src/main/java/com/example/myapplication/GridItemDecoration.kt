/*
 * Pads every grid cell equally on all four sides, so neighbouring cells end up twice the spacing
 * apart.
 */
package com.example.myapplication

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 8dp on every side of every item of the 3-column comic grids.
 */
open class GridItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // At density 2.75, 8 × 2.75 = 22 px; toInt drops any fraction.
        val spacing = (8 * parent.resources.displayMetrics.density).toInt()
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
