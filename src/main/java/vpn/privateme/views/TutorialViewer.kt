/*
 * Shows tooltips anchored to a view that dismiss themselves after eight seconds. An instance made
 * through error() shows a fixed green tooltip above the view and keeps at most one on screen
 * through isShowing. It hides on an outside touch, on dismissal or when its timer fires, and
 * hide() cancels that timer and dismisses on the UI thread. The static show() instead builds a
 * one-off tooltip below the view, with colors that follow the current ColorSchemeManager scheme
 * and no handle to dismiss it early.
 */
package vpn.privateme.views

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.util.Timer
import java.util.TimerTask
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType

class TutorialViewer private constructor(private val activity: Activity, private val view: View, private val message: String) {
    private lateinit var tooltip: SimpleTooltip
    var isShowing = false
    private var timer = Timer()

    fun show() {
        // Repeated show() calls while a tooltip is up do nothing, so the instance owns only one
        // tooltip and one timer at a time.
        if (isShowing) return
        isShowing = true
        tooltip = SimpleTooltip.Builder(activity)
                .anchorView(view)
                .text(message)
                .gravity(Gravity.TOP)
                .backgroundColor(Color.parseColor("#00b186"))
                .textColor(Color.parseColor("#ffffff"))
                .arrowColor(Color.parseColor("#00b186"))
                .dismissOnOutsideTouch(true)
                .animated(true)
                .transparentOverlay(true)
                .onDismissListener { hide() }
                .build()
        // Exceptions from showing the tooltip are swallowed; the timer is still scheduled, and
        // isShowing stays true until a dismissal or the timer fires.
        try {
            tooltip.show()
        } catch (e : Exception){}

        // A new Timer is needed because a cancelled java.util.Timer cannot schedule again, and
        // hide() cancels the previous one.
        timer = Timer()
        val current = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer thread, which is why hide() dismisses through runOnUiThread.
                // Cancels its own timer, not one a later show() has put in its place.
                hide()
                current.cancel()
            }
        }, 8000)
    }

    fun hide() {
        timer.cancel()
        isShowing = false
        // The isInitialized check lets hide() run before show() has ever built a tooltip.
        activity.runOnUiThread { if (::tooltip.isInitialized) tooltip.dismiss() }
    }

    companion object {

        fun error(activity: Activity, view: View, message: String): TutorialViewer {
            return TutorialViewer(activity, view, message)
        }

        fun show(activity: Activity, view: View, message: String) {
            val tooltipColor = when (ColorSchemeManager.shared.currentScheme) {
                ColorSchemeType.Light -> Color.parseColor("#ffffff")
                ColorSchemeType.Dark -> Color.parseColor("#838383")
            }
            val textColor = when (ColorSchemeManager.shared.currentScheme) {
                ColorSchemeType.Light -> Color.parseColor("#00b186")
                ColorSchemeType.Dark -> Color.parseColor("#ffffff")
            }
            val tooltip = SimpleTooltip.Builder(activity)
                    .anchorView(view)
                    .text(message)
                    .gravity(Gravity.BOTTOM)
                    .backgroundColor(tooltipColor)
                    .arrowColor(tooltipColor)
                    .textColor(textColor)
                    .animated(true)
                    .transparentOverlay(true)
                    .build()
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    activity.runOnUiThread { tooltip.dismiss() }
                }
            }, 8000)
            try {
                tooltip.show()
            } catch (e : Exception){}
        }
    }

}
