/*
 * Orders chapters by their xid read as an integer, and logs each side's raw and parsed value on
 * every comparison.
 */
package com.example.myapplication

import android.util.Log
import com.example.myapplication.model.ComicChapter

class ChapterReadCatalogComparator : Comparator<ComicChapter> {
    override fun compare(a: ComicChapter, b: ComicChapter): Int {
        // An xid that isn't a number becomes Int.MAX_VALUE, so such chapters sort after all
        // numeric ones.
        val xidA = a.xid.toIntOrNull() ?: Int.MAX_VALUE
        Log.d("ChapterReadActivity", "章节 ${a.name} 的 xid: ${a.xid}, 转换为整数: $xidA")
        
        val xidB = b.xid.toIntOrNull() ?: Int.MAX_VALUE
        Log.d("ChapterReadActivity", "章节 ${b.name} 的 xid: ${b.xid}, 转换为整数: $xidB")
        
        return compareValues(xidA, xidB)
    }
}
