package com.example.myapplication

/**
 * The tag comic grid's spacing: the same 8dp on every side as the latest and hot grids.
 */
class TagComicItemDecoration : GridItemDecoration()
