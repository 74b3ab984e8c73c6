/*
 * Shows the news list inside a swipe-to-refresh layout and opens NewsActivity for a tapped item.
 * Pulling to refresh asks NewsManager.shared to reload all items. While the fragment is resumed,
 * NewsManager.isWorkingNow is observed so the spinner and the list follow the loading state.
 * onResume also registers the inherited vpnCallback and rebinds the adapter, and onPause removes
 * both observers. The adapter and view come from onCreateView, so onResume and
 * updateUIOnNetworking rely on it having run first.
 */
package vpn.privateme.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.databinding.Observable
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pawegio.kandroid.runOnUiThread
import vpn.privateme.R
import vpn.privateme.Utils.NewsManager
import vpn.privateme.activities.NewsActivity
import vpn.privateme.activities.TabBarActivity
import vpn.privateme.adapter.NewsAdapter
import vpn.privateme.views.ColorsButtons

class NewsFragment : BaseFragment() {

    /**
     * Created in onCreateView; reading it before then throws because it is lateinit.
     */
    private lateinit var adapter : NewsAdapter

    private val netWorkingCallback = object: Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Notifications with a null sender are ignored.
            sender?.let {
                updateUIOnNetworking()
            }
        }
    }

    //----------------------------------------------------
    //          UI
    //----------------------------------------------------
    override fun updateUIOnNetworking() {
        runOnUiThread {
            this.adapter.notifyDataSetChanged()
            val refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.refresh)
            // The spinner shows while NewsManager is loading; a null flag counts as idle.
            refreshLayout.isRefreshing = NewsManager.isWorkingNow.get() ?: false
        }
    }

    override fun setCurrent() {
        super.setCurrent()
        // Calling onResume directly repeats the base refresh, registers the observers and rebinds
        // the adapter.
        this.onResume()
        adapter.notifyDataSetChanged()
    }

    override fun setupLocalization() { }

    override fun updateUIOnVpn() { }

    //----------------------------------------------------
    //          OVERRIDE
    //----------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        adapter = NewsAdapter(tabBarActivity())
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        val listView = view.findViewById<ListView>(R.id.newsList)
        listView.setOnItemClickListener { parent, view, position, id ->
            val page = Intent(activity, NewsActivity::class.java)
            // Passes the item's identity, not its list position, under "news_index".
            page.putExtra("news_index", adapter.getItem(position).identity)
            startActivity(page)
        }
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The background colour is read from the colour scheme once, when the view is created.
        refreshLayout.setProgressBackgroundColorSchemeResource(ColorsButtons.alertBGColor())

        refreshLayout.setOnRefreshListener {
            // Only starts a reload; the spinner stops when isWorkingNow changes and
            // netWorkingCallback redraws.
            NewsManager.shared.all()
        }
        refreshLayout.setColorSchemeResources(R.color.rega)

        return view
    }

    override fun onPause() {
        super.onPause()

        //vpn status
        TabBarActivity.status.removeOnPropertyChangedCallback(vpnCallback)
        NewsManager.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
    }

    override fun onResume() {
        super.onResume()

        //vpn status
        TabBarActivity.status.addOnPropertyChangedCallback(vpnCallback)
        NewsManager.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)
        // view!! requires onCreateView to have returned a view, or this throws.
        view!!.findViewById<ListView>(R.id.newsList).adapter = adapter
    }

    companion object {
        fun newInstance(): NewsFragment {
            return NewsFragment()
        }
    }
}
