/*
 * Both entry points run the same height animation, starting from the view's current height; expand
 * first makes the view visible, while collapse leaves visibility as it is.
 */
package vpn.privateme.views

import android.animation.ValueAnimator
import android.view.View
import kotlin.math.abs

/**
 * Animates a view's height to targetHeight at speed pixels per millisecond.
 */
object AnimatorHelper {

    fun expand(view: View, speed: Int, targetHeight: Int) {
        view.visibility = View.VISIBLE
        animateHeight(view, speed, targetHeight)
    }

    fun collapse(view: View, speed: Int, targetHeight: Int) {
        animateHeight(view, speed, targetHeight)
    }

    private fun animateHeight(view: View, speed: Int, targetHeight: Int) {
        val animator = ValueAnimator.ofInt(view.height, targetHeight)
        // Integer division: going from 100 to 400 px at speed 2 lasts 150 ms. Speed must not be
        // zero, and a change smaller than speed gives a 0 ms jump.
        animator.duration = (abs(targetHeight - view.height) / speed).toLong()
        animator.addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
        animator.start()
    }
}
