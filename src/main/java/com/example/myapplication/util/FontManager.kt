/*
 * Keeps one app-wide record of the chosen font and applies it to view trees. Both asset typefaces
 * are loaded once when the singleton is built; the choice itself lives in preferences under
 * "selected_font", so the setters only record it and a later applyFontToView call does the visible
 * work. Applying walks the view hierarchy recursively, setting the typeface on every TextView and
 * resetting it to null for the default choice. A typeface that failed to load stays null, and
 * choosing it then leaves views unchanged.
 */
package com.example.myapplication.util

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class FontManager private constructor(private val context: Context) {
    
    companion object {
        private const val PREF_FONT_NAME = "selected_font"
        private const val FONT_DEFAULT = "default"
        private const val FONT_APPLE = "pomoti"
        private const val FONT_SQUARE_CIRCLE = "square_circle"
        
        @Volatile
        private var instance: FontManager? = null
        
        fun getInstance(context: Context): FontManager {
            return instance ?: synchronized(this) {
                instance ?: FontManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val sharedPreferencesManager = SharedPreferencesManager.getInstance(context)
    private var appleTypeface: Typeface? = null
    private var squareCircleTypeface: Typeface? = null
    
    /**
     * Each font is loaded in its own try so that a missing or broken asset leaves just that
     * typeface null while the other can still load.
     */
    init {
        // 初始化时加载字体
        try {
            val fontPath = "fonts/apple_font.ttf"
            Log.d("FontManager", "Attempting to load font from: $fontPath")
            appleTypeface = Typeface.createFromAsset(context.assets, fontPath)
            Log.d("FontManager", "Successfully loaded apple font: $appleTypeface")
        } catch (e: Exception) {
            appleTypeface = null
            Log.e("FontManager", "Failed to load apple font: ${e.message}")
        }
        
        try {
            val fontPath = "fonts/square_circle_font.ttf"
            Log.d("FontManager", "Attempting to load font from: $fontPath")
            squareCircleTypeface = Typeface.createFromAsset(context.assets, fontPath)
            Log.d("FontManager", "Successfully loaded square circle font: $squareCircleTypeface")
        } catch (e: Exception) {
            squareCircleTypeface = null
            Log.e("FontManager", "Failed to load square circle font: ${e.message}")
        }
    }
    
    /**
     * The preference value stored is FONT_APPLE ("pomoti"); the read-back only feeds the log.
     */
    fun setPomotiFont() {
        Log.d("FontManager", "Setting pomoti font preference")
        sharedPreferencesManager.setString(PREF_FONT_NAME, FONT_APPLE)
        val savedFont = sharedPreferencesManager.getString(PREF_FONT_NAME, FONT_DEFAULT)
        Log.d("FontManager", "Saved font preference: $savedFont")
    }
    
    fun setDefaultFont() {
        sharedPreferencesManager.setString(PREF_FONT_NAME, FONT_DEFAULT)
    }
    
    fun setSquareCircleFont() {
        Log.d("FontManager", "Setting square circle font preference")
        sharedPreferencesManager.setString(PREF_FONT_NAME, FONT_SQUARE_CIRCLE)
        val savedFont = sharedPreferencesManager.getString(PREF_FONT_NAME, FONT_DEFAULT)
        Log.d("FontManager", "Saved font preference: $savedFont")
    }
    
    /**
     * The stored name is read with FONT_DEFAULT as the fallback argument. Any value other than the
     * two known names, including "default", takes the else branch and resets views.
     */
    fun applyFontToView(view: View) {
        val fontName = sharedPreferencesManager.getString(PREF_FONT_NAME, FONT_DEFAULT)
        Log.d("FontManager", "Applying font: $fontName, appleTypeface: $appleTypeface, squareCircleTypeface: $squareCircleTypeface")
        
        when (fontName) {
            FONT_APPLE -> {
                // If the chosen typeface is null, only a log line is written and views keep
                // whatever typeface they already have.
                appleTypeface?.let { typeface ->
                    Log.d("FontManager", "Applying pomoti font to view: $view")
                    applyTypefaceToView(view, typeface)
                } ?: Log.d("FontManager", "Pomoti font not loaded")
            }
            FONT_SQUARE_CIRCLE -> {
                squareCircleTypeface?.let { typeface ->
                    Log.d("FontManager", "Applying square circle font to view: $view")
                    applyTypefaceToView(view, typeface)
                } ?: Log.d("FontManager", "Square circle font not loaded")
            }
            else -> {
                Log.d("FontManager", "Using default font")
                resetTypefaceToDefault(view)
            }
        }
    }
    
    /**
     * TextView covers its subclasses such as Button and EditText; views that are neither TextView
     * nor ViewGroup are skipped.
     */
    private fun applyTypefaceToView(view: View, typeface: Typeface) {
        when (view) {
            is TextView -> {
                view.typeface = typeface
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    applyTypefaceToView(view.getChildAt(i), typeface)
                }
            }
        }
    }
    
    /**
     * Expects each button to hold a LinearLayout as its first child whose first child is the label
     * TextView. The as? casts turn any other layout, or an unloaded typeface, into a no-op instead
     * of an error. This styles the labels with their own fonts whatever font is currently
     * selected.
     */
    fun applyFontToButtons(pomotiFontButton: LinearLayout, squareCircleFontButton: LinearLayout) {
        // 设置pomoti字体按钮的标签为pomoti字体
        val pomotiLabel = (pomotiFontButton.getChildAt(0) as? LinearLayout)?.getChildAt(0) as? TextView
        pomotiLabel?.let {
            appleTypeface?.let { typeface -> it.typeface = typeface }
        }
        
        // 设置方圆字体按钮的标签为方圆字体
        val squareCircleLabel = (squareCircleFontButton.getChildAt(0) as? LinearLayout)?.getChildAt(0) as? TextView
        squareCircleLabel?.let {
            squareCircleTypeface?.let { typeface -> it.typeface = typeface }
        }
    }
    
    private fun resetTypefaceToDefault(view: View) {
        when (view) {
            is TextView -> {
                // A null typeface makes TextView fall back to its default typeface.
                view.typeface = null
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    resetTypefaceToDefault(view.getChildAt(i))
                }
            }
        }
    }
    
    /**
     * Only the pomoti choice counts; with the square circle font selected this returns false.
     */
    fun isUsingPomotiFont(): Boolean {
        return sharedPreferencesManager.getString(PREF_FONT_NAME, FONT_DEFAULT) == FONT_APPLE
    }
}
