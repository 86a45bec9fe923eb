/*
 * Classifies the device screen and turns that class into layout changes for an activity.
 * getScreenType runs a foldable check, then an aspect-ratio check, then a display-cutout check,
 * and returns the first match. getSafeInsets reads system bar and cutout insets through reflection
 * and picks the API by SDK level. adaptViewToSafeArea and setConsistentButtonArea use those two
 * results to pad a view or to set a button's margins and minimum size.
 * setFullScreenWithCutoutSupport changes the window so content can draw into the cutout. The
 * object keeps no state: every result is read afresh from the given context, and each reflective
 * failure falls back to TRADITIONAL, false or zero insets.
 */
package com.example.myapplication.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * 屏幕适配工具类，用于处理各种屏幕形态的适配
 */
object ScreenAdapter {
    /**
     * 屏幕形态类型常量
     */
    enum class ScreenType {
        /** 传统矩形屏幕（无刘海）*/
        TRADITIONAL,
        /** 刘海屏 */
        NOTCH,
        /** 水滴屏 */
        WATER_DROP,
        /** 挖孔屏 */
        HOLE_PUNCH,
        /** 药丸屏 */
        PILL,
        /** 屏下摄像头 */
        UNDER_DISPLAY,
        /** 折叠屏 */
        FOLDABLE,
        /** 瀑布屏 */
        WATERFALL
    }

    /**
     * 获取当前设备的屏幕形态类型
     * @param context 上下文对象
     * @return 屏幕形态类型
     */
    fun getScreenType(context: Context): ScreenType {
        // Cutout checks need an activity window, so any other context, such as an application
        // context, is reported as TRADITIONAL before any check runs.
        if (context !is Activity) return ScreenType.TRADITIONAL

        // 检查是否为折叠屏设备
        if (isFoldableDevice(context)) {
            return ScreenType.FOLDABLE
        }

        // 检查是否为瀑布屏设备
        if (isWaterfallDevice(context)) {
            return ScreenType.WATERFALL
        }

        // 检查不同类型的刘海屏和挖孔屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = context.window ?: return ScreenType.TRADITIONAL
            
            // Any reflective failure, such as a missing method or an exception thrown by the
            // invoked method, ends the check as TRADITIONAL instead of propagating.
            try {
                // 通过反射获取刘海屏信息
                val decorView = window.decorView
                // rootWindowInsets is null until the decor view is attached to a window, so
                // calling this too early skips the cutout check and yields TRADITIONAL.
                val rootInsets = decorView.rootWindowInsets
                
                if (rootInsets != null) {
                    // 使用反射正确调用 DisplayCutout 相关方法
                    val getDisplayCutoutMethod = rootInsets.javaClass.getMethod("getDisplayCutout")
                    val displayCutout = getDisplayCutoutMethod.invoke(rootInsets)
                    
                    if (displayCutout != null) {
                        val getBoundingRectsMethod = displayCutout.javaClass.getMethod("getBoundingRects")
                        val boundingRectsResult = getBoundingRectsMethod.invoke(displayCutout)
                        
                        if (boundingRectsResult is List<*>) {
                            // Any non-empty cutout rectangle list gives NOTCH, whatever its shape
                            // or position; an empty list or a null cutout falls through to
                            // TRADITIONAL.
                            if (boundingRectsResult.isNotEmpty()) {
                                // 可以进一步根据boundingRects的位置和形状判断是哪种刘海
                                return ScreenType.NOTCH
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // 反射调用失败时默认返回传统屏幕
                return ScreenType.TRADITIONAL
            }
        }

        return ScreenType.TRADITIONAL
    }

    /**
     * 检查是否为折叠屏设备
     */
    private fun isFoldableDevice(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            
            try {
                // 通过反射调用 getDisplayFeatures 方法
                val getDisplayFeaturesMethod = display.javaClass.getMethod("getDisplayFeatures")
                // The method is looked up by name on the runtime Display class; if it is absent,
                // getMethod throws NoSuchMethodException and the catch turns that into false.
                val result = getDisplayFeaturesMethod.invoke(display)
                // A result that is not an array, including null, ends the search with false
                // instead of throwing.
                val features = result as? Array<*> ?: return false
                
                for (feature in features) {
                    feature ?: continue
                    // Matching is by substring of the runtime class name, so any feature whose
                    // class name contains FoldableFeature counts, and the first match returns true
                    // without looking at the rest.
                    val className = feature.javaClass.name
                        if (className.contains("FoldableFeature")) {
                            return true
                        }
                }
            } catch (e: Exception) {
                // 反射调用失败则返回 false
                return false
            }
        }
        return false
    }

    /**
     * 检查是否为瀑布屏设备
     */
    private fun isWaterfallDevice(context: Context): Boolean {
        // The divisions are in float, so a zero width or height gives infinity or NaN rather than
        // an exception; infinity exceeds 2.0 and NaN does not.
        val metrics = context.resources.displayMetrics
        // The ratio is taken as in portrait, so turning the device does not change it. A
        // 2400x1080 screen gives 0.45 in either orientation and is not reported as WATERFALL.
        val ratio = if (isLandscape(context)) metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat()
            else metrics.widthPixels.toFloat() / metrics.heightPixels.toFloat()
        // 瀑布屏通常具有大于 2:1 的比例
        return ratio > 2.0f
    }

    /**
     * 获取当前屏幕的安全区域边距
     * @param activity 当前Activity
     * @return Rect对象，表示安全区域边距
     */
    fun getSafeInsets(activity: Activity): Rect {
        // Starts as all-zero insets, and each branch fills it only on success. An old SDK, missing
        // root insets or a reflective failure therefore all return zeros rather than null.
        val insets = Rect()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用WindowInsets API
            val window = activity.window
            val rootInsets = window?.decorView?.rootWindowInsets
            if (rootInsets != null) {
                try {
                    // getInsets 需要一个 int 类型的类型掩码参数
                    val getInsetsMethod = rootInsets.javaClass.getMethod("getInsets", Int::class.javaPrimitiveType)

                    // 组合系统栏和显示切口的类型
                    val typeSystemBars = Class.forName("android.view.WindowInsets\$Type").getMethod("systemBars").invoke(null) as Int
                    // Type.systemBars and Type.displayCutout are static methods, hence
                    // invoke(null). OR-ing the two masks asks getInsets for one Insets covering
                    // both kinds.
                    val typeDisplayCutout = Class.forName("android.view.WindowInsets\$Type").getMethod("displayCutout").invoke(null) as Int
                    val combinedType = typeSystemBars or typeDisplayCutout

                    // The result is an android.graphics.Insets, whose public int fields left, top,
                    // right and bottom are copied one by one into the Rect.
                    val rect = getInsetsMethod.invoke(rootInsets, combinedType) as Any

                    // 获取 Insets 的字段
                    insets.left = rect.javaClass.getField("left").getInt(rect)
                    // If a later field read throws, the sides already assigned stay set and the
                    // rest stay zero.
                    insets.top = rect.javaClass.getField("top").getInt(rect)
                    insets.right = rect.javaClass.getField("right").getInt(rect)
                    insets.bottom = rect.javaClass.getField("bottom").getInt(rect)
                } catch (e: Exception) {
                    // 反射调用失败时静默处理
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9-10 使用DisplayCutout API
            val rootInsets = activity.window?.decorView?.rootWindowInsets
            if (rootInsets != null) {
                try {
                    // On Android 9 and 10 only the cutout's safe insets are read, so status and
                    // navigation bar sizes are not included, unlike in the Android 11+ branch.
                    val displayCutout = rootInsets.javaClass.getMethod("getDisplayCutout").invoke(rootInsets)
                    if (displayCutout != null) {
                        val getSafeInsetLeftMethod = displayCutout.javaClass.getMethod("getSafeInsetLeft")
                        val getSafeInsetTopMethod = displayCutout.javaClass.getMethod("getSafeInsetTop")
                        val getSafeInsetRightMethod = displayCutout.javaClass.getMethod("getSafeInsetRight")
                        val getSafeInsetBottomMethod = displayCutout.javaClass.getMethod("getSafeInsetBottom")
                        
                        // As above, a failing invoke leaves the earlier sides assigned and the
                        // later ones at zero.
                        insets.left = getSafeInsetLeftMethod.invoke(displayCutout) as Int
                        insets.top = getSafeInsetTopMethod.invoke(displayCutout) as Int
                        insets.right = getSafeInsetRightMethod.invoke(displayCutout) as Int
                        insets.bottom = getSafeInsetBottomMethod.invoke(displayCutout) as Int
                    }
                } catch (e: Exception) {
                    // 反射调用失败时静默处理
                }
            }
        }
        
        return insets
    }

    /**
     * 根据安全区域边距调整View的布局
     * @param view 需要调整的View
     * @param activity 当前Activity
     */
    fun adaptViewToSafeArea(view: View, activity: Activity) {
        // The insets are added to the view's current padding, so each call adds them again. For
        // example, a top padding of 8 with a top inset of 24 becomes 32, then 56 on a second call.
        val safeInsets = getSafeInsets(activity)
        // 应用安全区域边距到View
        view.setPadding(
            view.paddingLeft + safeInsets.left,
            view.paddingTop + safeInsets.top,
            view.paddingRight + safeInsets.right,
            view.paddingBottom + safeInsets.bottom
        )
    }

    /**
     * 确保按钮在不同形态的屏幕上都具有足够的可点击区域
     * @param button 需要调整的按钮
     * @param activity 当前Activity
     */
    fun setConsistentButtonArea(button: View, activity: Activity) {
        val safeInsets = getSafeInsets(activity)
        
        // 获取按钮的LayoutParams
        val layoutParams = button.layoutParams
        // Margins change only when the button's parent gave it MarginLayoutParams; otherwise only
        // the minimum size below is applied.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // 根据屏幕类型调整边距
            val screenType = getScreenType(activity)
            // setMargins takes pixels, so the literal 16, 24 and 32 are raw pixels, not dp, and
            // their physical size varies with screen density.
            when (screenType) {
                ScreenType.TRADITIONAL -> {
                    // 传统屏幕使用默认边距
                    layoutParams.setMargins(16, 16, 16, 16)
                }
                // Cutout types add the safe insets to a base of 16 on each side; for example, a
                // top inset of 80 gives a top margin of 96.
                ScreenType.NOTCH, ScreenType.WATER_DROP, ScreenType.HOLE_PUNCH, ScreenType.PILL -> {
                    // 为避免刘海/挖孔区域，调整边距
                    layoutParams.setMargins(
                        16 + safeInsets.left,
                        16 + safeInsets.top,
                        16 + safeInsets.right,
                        16 + safeInsets.bottom
                    )
                }
                ScreenType.FOLDABLE -> {
                    // 折叠屏可能需要更多的边距
                    layoutParams.setMargins(24, 24, 24, 24)
                }
                ScreenType.WATERFALL -> {
                    // 瀑布屏可能需要特殊处理边缘区域
                    layoutParams.setMargins(32, 16, 32, 16)
                }
                else -> {
                    layoutParams.setMargins(16, 16, 16, 16)
                }
            }
            
            // 应用更新后的布局参数
            button.layoutParams = layoutParams
        }
        
        // 确保按钮的最小点击区域
        val minClickSize = activity.resources.getDimensionPixelSize(android.R.dimen.app_icon_size)
        // The minimum size comes from the platform app icon dimension in pixels and is set on both
        // axes, whatever the screen type.
        button.minimumWidth = minClickSize
        button.minimumHeight = minClickSize
    }

    /**
     * 启用全屏模式并支持刘海屏等特殊屏幕
     * @param activity 当前Activity
     */
    fun setFullScreenWithCutoutSupport(activity: Activity) {
        // Below Android 9 nothing is changed, not even the fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activity.window
            
            // 设置全屏
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            
            // 允许内容延伸到刘海区域
            val params = window.attributes
            try {
                // 通过反射设置 layoutInDisplayCutoutMode
                val layoutInDisplayCutoutModeField = params.javaClass.getField("layoutInDisplayCutoutMode")
                // 使用短边模式 - 注意：确保应用内容不会遮挡关键区域
                val shortEdgesValue = WindowManager.LayoutParams::class.java.getField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null)
                // The constant is read from WindowManager.LayoutParams by reflection and written
                // into the window's attributes object. setAttributes must follow for the window to
                // apply the new mode.
                layoutInDisplayCutoutModeField.setInt(params, shortEdgesValue)
                window.apply {
                    setAttributes(params)
                }
            } catch (e: Exception) {
                // 静默处理异常
            }
        }
    }

    /**
     * 检测屏幕是否为横屏模式
     * @param context 上下文对象
     * @return 是否为横屏模式
     */
    fun isLandscape(context: Context): Boolean {
        // Only ORIENTATION_LANDSCAPE counts; portrait and undefined orientations return false,
        // which also picks the ratio order in isWaterfallDevice.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * 检测折叠屏是否处于折叠状态
     * @param context 上下文对象
     * @return 是否处于折叠状态
     */
    fun isFolded(context: Context): Boolean {
        // Runs the same feature search as isFoldableDevice, but compares the matching feature's
        // state field with its class's STATE_FOLDED constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            
            try {
                // 通过反射调用 getDisplayFeatures 方法
                val getDisplayFeaturesMethod = display.javaClass.getMethod("getDisplayFeatures")
                val result = getDisplayFeaturesMethod.invoke(display)
                val features = result as? Array<*> ?: return false
                
                for (feature in features) {
                    feature ?: continue
                    val className = feature.javaClass.name
                        if (className.contains("FoldableFeature")) {
                            // If either field is missing on a matching feature, that feature is
                            // skipped and the loop goes on; if no feature yields a state, the
                            // result is false.
                            try {
                                // 通过反射读取折叠状态字段
                                val stateField = feature.javaClass.getField("state")
                                val stateFolded = feature.javaClass.getField("STATE_FOLDED")
                                // STATE_FOLDED is read as a static field, hence getInt(null).
                                return stateField.getInt(feature) == stateFolded.getInt(null)
                            } catch (e: Exception) {
                                // 字段获取失败时忽略该 feature
                            }
                        }
                }
            } catch (e: Exception) {
                // 反射调用失败时默认返回 false
                return false
            }
        }
        return false
    }
}
