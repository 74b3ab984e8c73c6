/*
 * Turns an ISO-8601 period string into one short localized count-and-unit label, keeping only the
 * largest non-zero component.
 */
package vpn.privateme.models

import android.icu.text.MeasureFormat
import android.icu.util.MeasureUnit
import java.time.Period
import java.util.Locale
import vpn.privateme.Utils.L

class FormatHelper {

    companion object {

        // Formats an ISO-8601 period as "<count> <unit>" in the current locale, in years, months or
        // days; 7 days is shown as 1 week
        @JvmStatic
        fun stringDate(period: String, chars: Boolean = true): String {
            val localdatePeriod =  Period.parse(period)
            val measureFormat = MeasureFormat.getInstance(Locale(L.currentLocale), MeasureFormat.FormatWidth.SHORT)
            var interval = localdatePeriod.days
            var units = measureFormat.getUnitDisplayName(MeasureUnit.DAY)
            // Only exactly seven days becomes a week, so fourteen days stays 14 with the day unit.
            if (interval == 7){
                interval = 1
                units = measureFormat.getUnitDisplayName(MeasureUnit.WEEK)
            }
            if (localdatePeriod.months > 0) { interval = localdatePeriod.months; units = measureFormat.getUnitDisplayName(MeasureUnit.MONTH) }
            // Years are checked last so they win, so "P1Y2M10D" gives 1 with the year unit and
            // drops months and days.
            if (localdatePeriod.years > 0) { interval = localdatePeriod.years; units = measureFormat.getUnitDisplayName(MeasureUnit.YEAR) }
            return "$interval $units"
        }
    }
}
