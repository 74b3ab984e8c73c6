/*
 * Shows a horizontal grid of languages for the TV layout. Picking one sets L.currentLocale, saves
 * it under "locale" in the default shared preferences, redraws the grid, updates DeviceManager and
 * asks a TvContainer host to relocalize. On resume it waits briefly, then scrolls to the start of
 * the grid and focuses its first child.
 */
package vpn.privateme.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.pawegio.kandroid.runOnUiThread

import vpn.privateme.R
import vpn.privateme.Utils.DeviceManager
import vpn.privateme.Utils.L
import vpn.privateme.activities.TvContainer
import vpn.privateme.adapter.TVLanguageAdapter

class TvLanguageFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.tv_fragment_language, container, false)

        val listener = object : TVLanguageAdapter.OnItemClickListener {
            override fun onItemClick(lang: String) {

                // The locale is set first, so the saved value and the redrawn grid both use the
                // new language.
                L.currentLocale = lang

                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("locale", L.currentLocale).apply()
                view.findViewById<RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()

                // After the device update, only a TvContainer host is told to relocalize; under
                // any other activity the as? cast yields null and nothing happens.
                DeviceManager.shared.update()

                (activity as? TvContainer)?.updateLocalization()
            }
        }

        val adapter = TVLanguageAdapter(listener, L.langs)
        // With horizontal orientation the span count of 5 is the number of rows, so for example 12
        // languages fill 3 columns of 5, 5 and 2.
        val layoutManager = GridLayoutManager(requireContext(), 5, GridLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        return view
    }

    override fun onResume() {
        super.onResume()


        // The 100 ms wait gives the grid time to lay out children before scrolling and focusing.
        // A view gone by then is left alone.
        CoroutineScope(Dispatchers.IO).launch {
            delay(100)
            runOnUiThread {
                view ?: return@runOnUiThread
                requireView().findViewById<RecyclerView>(R.id.recycler).smoothScrollToPosition(0)

                // getChildAt(0) is the first child currently attached to the layout, and focus is
                // skipped when there is none.
                requireView().findViewById<RecyclerView>(R.id.recycler)?.layoutManager?.getChildAt(0)?.requestFocus()
            }
        }
    }
}
