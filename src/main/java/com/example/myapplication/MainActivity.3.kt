package com.example.myapplication

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.example.myapplication.util.FontManager
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager

/**
 * Drawer buttons form three single-choice groups: layout style, colour mode and font. Each click
 * clears its own group's highlight and then highlights itself, so other groups keep their
 * selection.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        // 日志标签
        private const val TAG_MAIN_ACTIVITY = "MainActivity"
    }

    /**
     * All lateinit fields, including mainContentView, must be assigned before any listener fires,
     * or access throws UninitializedPropertyAccessException.
     */
    private lateinit var drawerBtnReadHistory: LinearLayout
    private lateinit var drawerBtnMyBookshelf: LinearLayout
    private lateinit var drawerBtnClassic: LinearLayout
    private lateinit var drawerBtnModern: LinearLayout
    private lateinit var drawerBtnDark: LinearLayout
    private lateinit var drawerBtnCream: LinearLayout
    private lateinit var drawerBtnSystem: LinearLayout
    private lateinit var drawerBtnAppleFont: LinearLayout
    private lateinit var drawerBtnSquareCircleFont: LinearLayout
    private lateinit var drawerBtnFontSystem: LinearLayout
    
    /**
     * Stays null until a style button is pressed, then holds only "classic" or "modern".
     */
    private var currentThemeStyle: String? = null
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    // 主内容区域
    private lateinit var mainContentView: View
    
    /**
     * This only registers click handlers. Colour-mode clicks are also saved through
     * sharedPreferencesManager, but style clicks only set currentThemeStyle.
     */
    private fun setupDrawerButtonListeners() {
        // 阅读历史按钮
        drawerBtnReadHistory.setOnClickListener {
            // 跳转到阅读历史
            val intent = Intent(this, ReadingHistoryActivity::class.java)
            startActivity(intent)
        }

        // 我的书柜按钮
        drawerBtnMyBookshelf.setOnClickListener {
            // 跳转到书柜
            val intent = Intent(this, BookshelfActivity::class.java)
            startActivity(intent)
        }

        // 经典简约按钮
        drawerBtnClassic.setOnClickListener {
            // 设置为经典简约主题
            // 重置其他按钮状态
            resetThemeButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnClassic)
            // 切换到经典简约主题
            ToastManager.showToast(this@MainActivity, "已切换到经典简约主题", 0)
            // 更新当前主题样式
            currentThemeStyle = "classic"
            
            // 隐藏标签相关UI元素
            val tagsScrollView = findViewById<HorizontalScrollView>(R.id.tags_scroll_view)
            val tagsIndicator = findViewById<View>(R.id.tags_indicator)
            // Both views must exist in the current layout, or the visibility calls hit null. GONE
            // also frees their space, unlike INVISIBLE.
            tagsScrollView.visibility = View.GONE
            tagsIndicator.visibility = View.GONE
            
            // 刷新漫画列表
            refreshComicLists()
        }

        // 现代视界按钮
        drawerBtnModern.setOnClickListener {
            // 设置为现代视界主题
            // 重置其他按钮状态
            resetThemeButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnModern)
            // 切换到现代视界主题
            ToastManager.showToast(this@MainActivity, "已切换到现代视界主题", 0)
            // 更新当前主题样式
            currentThemeStyle = "modern"
            
            // 显示标签相关UI元素
            val tagsScrollView = findViewById<HorizontalScrollView>(R.id.tags_scroll_view)
            val tagsIndicator = findViewById<View>(R.id.tags_indicator)
            // This restores the tag row that the classic style hides.
            tagsScrollView.visibility = View.VISIBLE
            tagsIndicator.visibility = View.VISIBLE
            
            // 刷新漫画列表
            refreshComicLists()
        }

        // 深色配色按钮
        drawerBtnDark.setOnClickListener {
            // 重置其他按钮状态
            resetColorButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnDark)
            // 切换到深色模式
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            // 保存主题模式偏好
            sharedPreferencesManager.saveThemeMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        // 浅色配色按钮
        drawerBtnCream.setOnClickListener {
            // 重置其他按钮状态
            resetColorButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnCream)
            // 切换到浅色模式
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            // 保存主题模式偏好
            sharedPreferencesManager.saveThemeMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // 跟随系统按钮
        drawerBtnSystem.setOnClickListener {
            // 重置其他按钮状态
            resetColorButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnSystem)
            // 提示已切换
            ToastManager.showToast(this@MainActivity, "已切换到跟随系统配色", 0)
            // 跟随系统
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            // 保存主题模式偏好
            sharedPreferencesManager.saveThemeMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            
            // 同时设置系统亮度为跟随系统
            try {
                // 设置当前窗口的亮度为跟随系统
                val window = window
                // BRIGHTNESS_OVERRIDE_NONE removes this window's own brightness override, so the
                // system brightness applies again.
                val layoutParams = window.attributes
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                // The params must be assigned back to the window; changing the returned object
                // alone is not applied.
                window.attributes = layoutParams
                
                Log.d(TAG_MAIN_ACTIVITY, "系统亮度已设置为跟随系统")
            } catch (e: Exception) {
                // A failure here is only logged, because the night mode has already been set and
                // saved above.
                Log.e(TAG_MAIN_ACTIVITY, "设置系统亮度失败: ${e.message}", e)
            }
        }

        // 泼墨体字体按钮
        drawerBtnAppleFont.setOnClickListener {
            Log.d(TAG_MAIN_ACTIVITY, "Apple font button clicked")
            // 重置其他字体按钮状态
            resetFontButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnAppleFont)
            Log.d(TAG_MAIN_ACTIVITY, "Button selected state set")
            // 切换到泼墨体字体
            val fontManager = FontManager.getInstance(this@MainActivity)
            // The font choice is set before applyFontToView runs, so only mainContentView is
            // redrawn and other screens are untouched here.
            fontManager.setPomotiFont()
            Log.d(TAG_MAIN_ACTIVITY, "Pomoti font preference set")
            // 应用字体到主内容区域
            fontManager.applyFontToView(mainContentView)
            Log.d(TAG_MAIN_ACTIVITY, "Font applied to main content view")
            ToastManager.showToast(this@MainActivity, "已切换到泼墨体字体", 0)
            Log.d(TAG_MAIN_ACTIVITY, "Toast shown")
        }

        // 方圆体字体按钮
        drawerBtnSquareCircleFont.setOnClickListener {
            Log.d(TAG_MAIN_ACTIVITY, "Square circle font button clicked")
            // 重置其他字体按钮状态
            resetFontButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnSquareCircleFont)
            Log.d(TAG_MAIN_ACTIVITY, "Button selected state set")
            // 切换到方圆体字体
            val fontManager = FontManager.getInstance(this@MainActivity)
            // This follows the same order as the other font buttons: set the choice, then apply it
            // to mainContentView.
            fontManager.setSquareCircleFont()
            Log.d(TAG_MAIN_ACTIVITY, "Square circle font preference set")
            // 应用字体到主内容区域
            fontManager.applyFontToView(mainContentView)
            Log.d(TAG_MAIN_ACTIVITY, "Font applied to main content view")
            ToastManager.showToast(this@MainActivity, "已切换到方圆体字体", 0)
            Log.d(TAG_MAIN_ACTIVITY, "Toast shown")
        }

        // 跟随系统字体按钮
        drawerBtnFontSystem.setOnClickListener {
            Log.d(TAG_MAIN_ACTIVITY, "Font system button clicked")
            // 重置其他字体按钮状态
            resetFontButtons()
            // 设置当前按钮为选中状态
            setButtonSelected(drawerBtnFontSystem)
            Log.d(TAG_MAIN_ACTIVITY, "Button selected state set")
            // 切换到默认字体
            val fontManager = FontManager.getInstance(this@MainActivity)
            fontManager.setDefaultFont()
            Log.d(TAG_MAIN_ACTIVITY, "Default font preference set")
            // 应用字体到主内容区域
            fontManager.applyFontToView(mainContentView)
            Log.d(TAG_MAIN_ACTIVITY, "Font applied to main content view")
            ToastManager.showToast(this@MainActivity, "已切换到跟随系统字体", 0)
            Log.d(TAG_MAIN_ACTIVITY, "Toast shown")
        }
    }

    // 重置主题按钮状态
    private fun resetThemeButtons() {
        // Each drawer button is expected to wrap a LinearLayout as its first child. If it is
        // missing or of another type, the safe cast yields null and that button is silently
        // skipped.
        val classicInnerLayout = drawerBtnClassic.getChildAt(0) as? LinearLayout
        classicInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val modernInnerLayout = drawerBtnModern.getChildAt(0) as? LinearLayout
        modernInnerLayout?.setBackgroundResource(R.drawable.icon_border)
    }

    // 重置配色按钮状态
    private fun resetColorButtons() {
        // This covers all three colour buttons, so exactly one stays highlighted after the caller
        // selects its own.
        val darkInnerLayout = drawerBtnDark.getChildAt(0) as? LinearLayout
        darkInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val creamInnerLayout = drawerBtnCream.getChildAt(0) as? LinearLayout
        creamInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val systemInnerLayout = drawerBtnSystem.getChildAt(0) as? LinearLayout
        systemInnerLayout?.setBackgroundResource(R.drawable.icon_border)
    }

    // 重置字体按钮状态
    private fun resetFontButtons() {
        // This covers all three font buttons, so exactly one stays highlighted after the caller
        // selects its own.
        val appleFontInnerLayout = drawerBtnAppleFont.getChildAt(0) as? LinearLayout
        appleFontInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val squareCircleFontInnerLayout = drawerBtnSquareCircleFont.getChildAt(0) as? LinearLayout
        squareCircleFontInnerLayout?.setBackgroundResource(R.drawable.icon_border)
        
        val fontSystemInnerLayout = drawerBtnFontSystem.getChildAt(0) as? LinearLayout
        fontSystemInnerLayout?.setBackgroundResource(R.drawable.icon_border)
    }

    // 设置按钮为选中状态
    private fun setButtonSelected(button: LinearLayout) {
        // Selection is shown only by the inner layout's background, which is switched to
        // icon_border_selected. The reset methods restore icon_border, so reset must run before
        // this call.
        val innerLayout = button.getChildAt(0) as? LinearLayout
        innerLayout?.setBackgroundResource(R.drawable.icon_border_selected)
    }

}
