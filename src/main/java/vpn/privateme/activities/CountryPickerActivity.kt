/*
 * Shows every country from Country.getAllCountries in a list that narrows as the user types in the
 * search field. Picking a row returns that Country to the caller as the "country" extra with
 * RESULT_OK and finishes. Closing instead goes back without setting a result.
 */
package vpn.privateme.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout

import com.pawegio.kandroid.textWatcher

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.adapter.CountryAdapter
import vpn.privateme.models.Country
import vpn.privateme.views.ColorsButtons

class CountryPickerActivity : BaseModalActivity() {

    /**
     * The last picked country, set just before it is returned.
     */
    var country: Country? = null
    lateinit var countryList: List<Country>

    override fun setupLocalization() {
        findViewById<EditText>(R.id.search).setHint(L.localize("search"))
    }

    override fun setupColors() {
        findViewById<RelativeLayout>(R.id.main).setBackgroundColor(resources.getColor(ColorsButtons.chooserBgColor(),null))
        findViewById<ImageView>(R.id.close).imageTintList = resources.getColorStateList(ColorsButtons.chevronStateListColor())
        val stateList = resources.getColorStateList(ColorsButtons.editStateListColor())
        val color = resources.getColor(ColorsButtons.cellTitleColor())
        findViewById<EditText>(R.id.search).setTextColor(color)
        findViewById<EditText>(R.id.search).setHintTextColor(stateList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_picker)
        countryList = Country.getAllCountries()
        val adapter = CountryAdapter(this,  countryList)
        findViewById<ListView>(R.id.list).adapter = adapter
        findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ ->
            country = adapter.getItem(position)
            val data = Intent()
            // Passing a Country as an extra requires it to be Serializable or Parcelable.
            data.putExtra("country", country)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()

        }
        findViewById<EditText>(R.id.search).textWatcher {
            afterTextChanged {
                // Each edit filters the adapter by the whole current search text, and an empty
                // text is passed through as well.
                adapter.filter.filter(findViewById<EditText>(R.id.search).text.toString())
            }
        }
    }
}
