/*
 * Orders chapters by numeric xid; non-numeric xids become Int.MAX_VALUE and sort last.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter

class ChapterReadFetchComparator : Comparator<ComicChapter> {
    override fun compare(a: ComicChapter, b: ComicChapter): Int {
        return compareValues(a.xid.toIntOrNull() ?: Int.MAX_VALUE, b.xid.toIntOrNull() ?: Int.MAX_VALUE)
    }
}
