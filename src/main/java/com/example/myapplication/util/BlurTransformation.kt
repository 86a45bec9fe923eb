/*
 * Blurs bitmaps for Picasso with the RenderScript blur intrinsic, by copying the source, blurring
 * it from one allocation into another, and writing the result back into the copy.
 */
package com.example.myapplication.util

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation

class BlurTransformation(
    context: Context,
    private val radius: Float
) : Transformation {

    private val renderScript = RenderScript.create(context)

    override fun transform(source: Bitmap): Bitmap {
        // The mutable ARGB_8888 copy matches the four-byte U8_4 element the blur script uses, and
        // it becomes the returned bitmap.
        val output = source.copy(Bitmap.Config.ARGB_8888, true)

        val inAllocation = Allocation.createFromBitmap(renderScript, output)
        // The output has its own memory, so the blur never reads pixels it has already written.
        val outAllocation = Allocation.createTyped(renderScript, inAllocation.type)

        val script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values throw.
        script.setRadius(radius)
        script.setInput(inAllocation)
        script.forEach(outAllocation)

        outAllocation.copyTo(output)

        inAllocation.destroy()
        outAllocation.destroy()
        script.destroy()

        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle()
        return output
    }

    /**
     * Picasso caches by this key, so each radius gets its own cache entry, for example
     * "blur(radius=10.0)".
     */
    override fun key(): String = "blur(radius=$radius)"
}
