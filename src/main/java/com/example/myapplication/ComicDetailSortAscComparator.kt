/*
 * Ascending chapter order by numeric xid; any xid that does not parse counts as Int.MAX_VALUE and
 * sorts last.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter
import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull

class ComicDetailSortAscComparator : Comparator<ComicChapter> {
    override fun compare(c1: ComicChapter, c2: ComicChapter): Int {
        return compareValues(c1.xid.toIntOrNull() ?: Int.MAX_VALUE, c2.xid.toIntOrNull() ?: Int.MAX_VALUE)
    }
}
