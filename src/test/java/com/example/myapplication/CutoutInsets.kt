/*
 * Makes every Robolectric window report one fixed set of insets: top and bottom system-bar insets
 * of 24 and 48 px, and an 80 px top cutout whose bounding rectangle runs from x 140 to 220.
 */
package com.example.myapplication

import android.graphics.Insets
import android.graphics.Rect
import android.view.DisplayCutout
import android.view.ViewRootImpl
import android.view.WindowInsets
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewRootImpl

/**
 * Window insets of a phone with a display cutout, which Robolectric's windows lack: with this
 * shadow in @Config(shadows = ...), a window reports [insets], so an attached view has them as
 * its root window insets; a view not yet attached has none, as on a device.
 */
@Implements(value = ViewRootImpl::class, isInAndroidSdk = false)
class CutoutInsets : ShadowViewRootImpl() {
    /**
     * Ignores forceConstruct. Each call builds a new WindowInsets, because insets is a getter and
     * not a stored value.
     */
    @Implementation
    protected fun getWindowInsets(forceConstruct: Boolean): WindowInsets = insets

    companion object {
        /** A notch at the top and a 48 px navigation bar at the bottom. */
        val insets: WindowInsets get() = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setDisplayCutout(DisplayCutout(Insets.of(0, 80, 0, 0), null, Rect(140, 0, 220, 80), null, null))
            .build()
    }
}
