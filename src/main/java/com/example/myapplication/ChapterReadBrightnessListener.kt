/*
 * Turns the SeekBar's 0–100 position into brightness, applies it to this window, then tries to
 * write the system brightness setting too.
 */
package com.example.myapplication

import android.provider.Settings
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar

class ChapterReadBrightnessListener(private val layoutParams: WindowManager.LayoutParams, private val window: Window, private val activity: ChapterReadActivity) :
        SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Integer math scales the percentage to 0–255: progress 50 gives 50*255/100 = 127, and the
        // window gets 127/255f ≈ 0.498.
        val brightness = progress * 255 / 100
        layoutParams.screenBrightness = brightness / 255.0f
        // Reassigning the attributes is what applies the changed brightness to the window.
        window.attributes = layoutParams

        try {
            // A failure here, such as lacking permission, is only logged, and the window
            // brightness stays applied.
            Settings.System.putInt(
                    activity.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightness
            )
            Log.d("ChapterReadActivity", "亮度调节到: $brightness")
        } catch (e: Exception) {
            Log.e("ChapterReadActivity", "设置系统亮度失败: ${e.message}", e)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
