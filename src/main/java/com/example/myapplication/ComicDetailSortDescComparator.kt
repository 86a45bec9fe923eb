/*
 * Descending chapter order by numeric xid, made by comparing the second chapter with the first.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter
import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull

class ComicDetailSortDescComparator : Comparator<ComicChapter> {
    override fun compare(c1: ComicChapter, c2: ComicChapter): Int {
        // Because of the swap, non-numeric xids (Int.MAX_VALUE) come first: "x", "10", "2" sorts
        // as x, 10, 2.
        return compareValues(c2.xid.toIntOrNull() ?: Int.MAX_VALUE, c1.xid.toIntOrNull() ?: Int.MAX_VALUE)
    }
}
