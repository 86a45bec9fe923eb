/*
 * Animator listener that hides the bottom toolbar once its hide animation finishes.
 */
package com.example.myapplication

import android.animation.Animator
import android.view.View

class ChapterReadHideToolbarsListener(private val activity: ChapterReadActivity) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            // This runs only on normal end, and a cancelled animation leaves the toolbar's
            // visibility unchanged.
            activity.bottomToolbar.visibility = View.GONE
        }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
}
