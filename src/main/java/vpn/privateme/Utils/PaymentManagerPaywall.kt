package vpn.privateme.Utils

/**
 * Paywall developer IDs, matched against Adapty paywalls for caching and show logging.
 */
enum class PaymentManagerPaywall(val value: String) {
    Main("mainPaywall"),Banner("banerPaywall")
}
