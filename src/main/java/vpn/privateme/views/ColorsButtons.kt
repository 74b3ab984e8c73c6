/*
 * All choices go through pick, which reads the current scheme on every call, so the results follow
 * a scheme switch without any caching. Most members return resource IDs, for use with getColor or
 * setBackgroundResource; alertTextColor alone returns a raw ARGB value. Several members are built
 * on others, so changing one resource also changes every member that reuses it.
 */
package vpn.privateme.views

import android.graphics.Color
import vpn.privateme.R
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType
import vpn.privateme.models.ServerPing

/**
 * The colour scheme's resources: each member gives the Light or the Dark one, by
 * ColorSchemeManager.shared.currentScheme.
 */
class ColorsButtons {

    companion object {
        /**
         * Any scheme other than Dark gets the light resource.
         */
        private fun pick(light: Int, dark: Int): Int =
            if (ColorSchemeManager.shared.currentScheme == ColorSchemeType.Dark) dark else light

        @JvmOverloads
        fun cellTitleColor(selected: Boolean = false): Int =
            if (selected) pick(R.color.accent_light, R.color.accent_dark) else pick(R.color.text_light, R.color.text_dark)

        fun chevronStateListColor(): Int = pick(R.color.chevron_light, R.color.chevron_dark)

        fun editStateListColor(): Int = pick(R.color.edit_light, R.color.edit_dark)

        /**
         * Same resources as profileBgColor.
         */
        fun chooserBgColor(): Int = pick(R.color.bg_light, R.color.bg_dark)

        fun profileBgColor(): Int = pick(R.color.bg_light, R.color.bg_dark)

        fun activeItemBgColor(): Int = pick(R.color.panel_light, R.color.panel_dark)

        fun newMessageColor(): Int = pick(R.color.secondary_light, R.color.secondary_dark)

        fun signTitleColor(): Int = pick(R.color.accent_light, R.color.accent_dark)

        fun signBgDrawable(): Int = pick(R.drawable.sign_bg_light, R.drawable.sign_bg_dark)

        fun cardBg(): Int = pick(R.drawable.white_filled_shape, R.drawable.card_dark_shape)

        fun signButtonSelector(): Int = pick(R.drawable.sign_button_light, R.drawable.sign_button_dark)

        /**
         * Same resource as signButtonSelector, just as policyResource returns cardBg.
         */
        fun signButtonColors(): Int = signButtonSelector()

        fun boardUserColor(): Int = pick(R.color.panel_light, R.color.panel_dark)

        fun policyResource(): Int = cardBg()

        fun alertTextColorResource(): Int = pick(R.color.text_light, R.color.text_dark)

        /** A colour value, not a resource: the same colours as alertTextColorResource(). */
        fun alertTextColor(): Int = pick(0xFF1C1C1E.toInt(), Color.WHITE)

        fun alertBGColor(): Int = pick(R.color.panel_light, R.color.panel_dark)

        /**
         * Connected has a background of its own; otherwise this follows profileBgColor.
         */
        fun bgColor(connected: Boolean): Int =
            if (connected) pick(R.color.connected_bg_light, R.color.connected_bg_dark) else profileBgColor()

        /**
         * The parameter is inverted: true (not connected) gives the secondary colour, false gives
         * the accent colour.
         */
        fun connectingLabelColor(notConnected: Boolean): Int =
            if (notConnected) newMessageColor() else signTitleColor()

        /** The text on actionButtonImage(connected). */
        fun textColor(connected: Boolean): Int = if (connected) R.color.white else alertTextColorResource()

        /**
         * When connected, the green card is used in both schemes; otherwise the scheme's card.
         */
        fun actionButtonImage(connected: Boolean): Int = if (connected) R.drawable.card_green_shape else cardBg()

        /**
         * The connected tint is the same in both schemes.
         */
        fun mainPanelTints(isConnected: Boolean): Int =
            if (isConnected) R.color.panel_tint_connected else pick(R.color.panel_tint_light, R.color.panel_tint_dark)

        /**
         * Branch order matters: a server that cannot be used shows the locked image even while
         * connected.
         */
        fun vpnMainButton(connected: Boolean, notUsable: Boolean): Int = when {
            notUsable -> pick(R.drawable.vpn_locked_light, R.drawable.vpn_locked_dark)
            connected -> pick(R.drawable.vpn_on_light, R.drawable.vpn_on_dark)
            else -> pick(R.drawable.vpn_off_light, R.drawable.vpn_off_dark)
        }

        /** Coloured by quality; white (fading with quality) on the connected panel. */
        fun getPing(p: ServerPing, connected: Boolean = false): Int = if (connected) when (p) {
            // These `when` expressions cover every ServerPing without an else, so a new ping value
            // needs a branch here and in pingListImage.
            ServerPing.PING_NO -> R.drawable.ping_on_no
            ServerPing.PING_1 -> R.drawable.ping_on_1
            ServerPing.PING_2 -> R.drawable.ping_on_2
            ServerPing.PING_3 -> R.drawable.ping_on_3
            ServerPing.PING_4 -> R.drawable.ping_on_4
            ServerPing.PING_5 -> R.drawable.ping_on_5
        } else pingListImage(p)

        fun pingListImage(p: ServerPing): Int = when (p) {
            ServerPing.PING_NO -> R.drawable.ping_no
            ServerPing.PING_1 -> R.drawable.ping_1
            ServerPing.PING_2 -> R.drawable.ping_2
            ServerPing.PING_3 -> R.drawable.ping_3
            ServerPing.PING_4 -> R.drawable.ping_4
            ServerPing.PING_5 -> R.drawable.ping_5
        }
    }
}
