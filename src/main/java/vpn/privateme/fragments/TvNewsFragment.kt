/*
 * Shows the news list in a three-column grid on a TV screen and rebuilds it whenever
 * NewsManager.isWorkingNow changes. onCreateView builds the first adapter from NewsManager.news.
 * onResume registers the change callback and moves focus to the entry matching
 * TvContainer.currentNews, and onPause removes the callback, so rebuilds happen only while the
 * fragment is resumed. Clicks are passed back to the hosting TvContainer through openNews.
 */
package vpn.privateme.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pawegio.kandroid.runOnUiThread
import vpn.privateme.R
import vpn.privateme.Utils.NewsManager
import vpn.privateme.activities.TvContainer
import vpn.privateme.adapter.TVNewsAdapter
import vpn.privateme.models.News

class TvNewsFragment : Fragment() {
    /**
     * Reads NewsManager.news again each time it fires, so the grid shows the list as it is at that
     * moment rather than the one captured in onCreateView. The view work is posted to the main
     * thread, since Android views may only be touched there.
     */
    private val callback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            runOnUiThread {

                // Create an adapter for the RecyclerView
                val adapter = TVNewsAdapter(object : TVNewsAdapter.OnItemClickListener {
                    // The cast is optional, so a click does nothing when the host activity is not
                    // a TvContainer.
                    override fun onItemClick(news: News) {
                        (activity as? TvContainer)?.openNews(news)
                    }

                }, NewsManager.news)

                requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
                requireView().findViewById<RecyclerView>(R.id.recycler).smoothScrollToPosition(0)
                // Focuses the first child view the layout manager currently holds; when no child
                // is attached, the chain yields null and focus stays where it is.
                requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager?.getChildAt(0)
                    ?.requestFocus()
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.tv_fragment_language, container, false)


        // Create an adapter for the RecyclerView
        val adapter = TVNewsAdapter(object : TVNewsAdapter.OnItemClickListener {
            override fun onItemClick(news: News) {
                (activity as? TvContainer)?.openNews(news)
            }

        }, NewsManager.news)

        // Create a GridLayoutManager with 3 columns
        val layoutManager = GridLayoutManager(requireContext(), 3, GridLayoutManager.VERTICAL, false)
        // With three vertical columns, item n sits in row n / 3 and column n % 3; for example,
        // item 7 lands in row 2, column 1.
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager

        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter


        return view
    }

    override fun onResume() {
        super.onResume()
        // Adding the callback here and removing it in onPause keeps the pair balanced across every
        // resume/pause cycle, so it is never registered twice.
        NewsManager.isWorkingNow.addOnPropertyChangedCallback(callback)
        updateFocusToSelected()
    }

    private fun updateFocusToSelected() {
        runOnUiThread {
            // indexOf compares with equals and returns -1 when the current entry is not in the
            // list, which falls back to the first item. For example, if currentNews is the third
            // entry, position is 2.
            var position = NewsManager.news.indexOf(TvContainer.currentNews)
            if (position == -1) {
                position = 0
            }
            val recycler: RecyclerView = requireView().findViewById(R.id.recycler)
            recycler.smoothScrollToPosition(position)
            val layoutManager: RecyclerView.LayoutManager? = recycler.getLayoutManager()
            if (layoutManager != null) {
                // Null when that item's view is not laid out, and then focus stays where it is.
                val selectedItem: View? = layoutManager.findViewByPosition(position)
                if (selectedItem != null) {
                    selectedItem.requestFocus()
                }
            }

        }
    }

    override fun onPause() {
        super.onPause()
        // Removes the same callback instance added in onResume; a different instance would leave
        // the original one registered.
        NewsManager.isWorkingNow.removeOnPropertyChangedCallback(callback)
    }

}
