/*
 * Sorts catalog chapters by numeric xid ascending; any non-numeric xid becomes Int.MAX_VALUE and
 * goes last.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter
import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull

class ComicCatalogComparator : Comparator<ComicChapter> {
    override fun compare(a: ComicChapter, b: ComicChapter): Int {
        return compareValues(a.xid.toIntOrNull() ?: Int.MAX_VALUE, b.xid.toIntOrNull() ?: Int.MAX_VALUE)
    }
}
