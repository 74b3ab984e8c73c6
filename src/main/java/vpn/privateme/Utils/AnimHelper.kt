/*
 * View extensions that scale a view up on focus and back down when focus leaves, and that check
 * whether a scrolling container has reached its end.
 */
package vpn.privateme.Utils

import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

fun View.tvFocusable(elevation: Float = 5.0f){
    this.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            ViewCompat.animate(v!!).scaleX(1.1f).scaleY(1.1f).start()
            v.elevation = elevation
        } else {
            ViewCompat.animate(v!!).scaleX(1.0f).scaleY(1.0f).translationZ(0.0f).start()
            v.elevation = 0.0f
        }
    }
}

fun ViewGroup.isScrolledToBottom(): Boolean {
    // Only the last child is checked, and only an exact match counts, e.g. bottom 1200 with height
    // 800 and scrollY 400.
    val diff = (getChildAt(childCount - 1)).bottom - (height + this.scrollY)
    return diff == 0
}
