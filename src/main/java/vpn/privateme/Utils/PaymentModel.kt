/*
 * Builds display strings for a purchasable item from its name, price, currency code and optional
 * free-trial period. itemText joins the first three values. titleForCell adds a bracketed trial
 * line below that text, and bannerDescription returns a standalone trial phrase. Both trial
 * methods reformat the period with FormatHelper.stringDate only on Android P or later, and keep
 * the raw period if that call throws.
 */
package vpn.privateme.Utils

import android.os.Build
import vpn.privateme.models.FormatHelper

data class PaymentModel(val name: String,
                    val price: String,
                    val currencyCode: String,
                    val isDiscounted: Boolean,
                    val freeTrialPeriod: String?,
                    val subscriptionPeriod: String)
{

    fun titleForCell(): String {

        // This local shadows the name property, but itemText still reads the property, giving text
        // such as "Monthly 4.99 USD".
        var name = itemText()

        if (freeTrialPeriod != null) {

            var localizedPeriod = freeTrialPeriod!!

            // Below API 28 the raw period string is shown unchanged.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                var ifperiod = localizedPeriod
                try {
                    ifperiod = FormatHelper.stringDate(localizedPeriod, true)
                }catch (e: Exception) {
                    ifperiod = localizedPeriod
                }
                localizedPeriod = ifperiod
            }

            // An empty period adds no trial line, so the result is just itemText.
            if (localizedPeriod.count() > 0)
            name += "\n(" + localizedPeriod + " " + L.localize("trial ") + ")"
        }
        return name
    }

    fun bannerDescription(): String
    {
        if (freeTrialPeriod != null) {

            var localizedPeriod = freeTrialPeriod!!

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                var ifperiod = localizedPeriod
                try {
                    ifperiod = FormatHelper.stringDate(localizedPeriod, true)
                }catch (e: Exception) {
                    ifperiod = localizedPeriod
                }
                localizedPeriod = ifperiod
            }

            val prefix = L.localize("First") + " "
            return prefix +  localizedPeriod + " " + L.localize("trial ")
        }

        // Without a trial period the banner text is empty.
        return ""
    }

    fun itemText(): String {
        return name + " " + price + " " + currencyCode
    }

}
