package com.example.myapplication

class ChapterReadHideToolbarsListener(private val activity: ChapterReadActivity) : android.animation.Animator.AnimatorListener {
    override fun onAnimationStart(animation: android.animation.Animator) {}
        /**
         * Set GONE only once the hide animation ends, so the toolbar stays visible while it
         * animates.
         */
        override fun onAnimationEnd(animation: android.animation.Animator) {
            activity.bottomToolbar.visibility = android.view.View.GONE
        }
        override fun onAnimationCancel(animation: android.animation.Animator) {}
        override fun onAnimationRepeat(animation: android.animation.Animator) {}
}
