package vpn.privateme.Utils

/**
 * Notified when PaymentManager's Adapty paywall and product load returns.
 */
interface PaymentManagerListener {
    fun skusGetted()
}
