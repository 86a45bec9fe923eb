/*
 * Orders chapters by numeric xid ascending, so the lowest xid comes first; unparsable xids become
 * Int.MAX_VALUE, last.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter
import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull

class ComicDetailFirstChapterComparator : Comparator<ComicChapter> {
    override fun compare(a: ComicChapter, b: ComicChapter): Int {
        return compareValues(a.xid.toIntOrNull() ?: Int.MAX_VALUE, b.xid.toIntOrNull() ?: Int.MAX_VALUE)
        }
}
