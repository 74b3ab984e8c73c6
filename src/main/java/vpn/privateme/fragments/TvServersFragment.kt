/*
 * Shows the shared server list in a horizontal grid for a TV screen and sends item clicks to the
 * hosting TvContainer activity. While the fragment is resumed, it listens on
 * ServersRepository.serverList and reloads the adapter and the activity's user view on each
 * change. The listener is added in onResume and removed in onPause, so those two calls must stay
 * paired. After resuming, it waits briefly, then scrolls to and focuses the current server and may
 * show a one-time tutorial on a grid item.
 */
package vpn.privateme.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ObservableList
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pawegio.kandroid.runOnUiThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.Utils.TutorialManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.activities.TvContainer
import vpn.privateme.adapter.TVServersAdapter
import vpn.privateme.models.Server
import vpn.privateme.views.TutorialViewer

class TvServersFragment : Fragment() {

    lateinit var adapter: TVServersAdapter

    /**
     * Every change except a move reloads the whole adapter instead of applying the given range, so
     * the positions and counts are never read.
     */
    private val netWorkingListCallback = object : ObservableList.OnListChangedCallback<ObservableList<Server?>>() {
        override fun onChanged(sender: ObservableList<Server?>) {
            updateList()
        }
        override fun onItemRangeChanged(sender: ObservableList<Server?>, positionStart: Int, itemCount: Int) {
            updateList()
        }
        override fun onItemRangeInserted(sender: ObservableList<Server?>, positionStart: Int, itemCount: Int) {
            updateList()
        }
        override fun onItemRangeMoved(sender: ObservableList<Server?>, fromPosition: Int, toPosition: Int, itemCount: Int) {

        }
        override fun onItemRangeRemoved(sender: ObservableList<Server?>, positionStart: Int, itemCount: Int) {
            updateList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.tv_fragment_language, container, false)

        adapter = TVServersAdapter(object:TVServersAdapter.OnItemClickListener {
            override fun onItemClick(server: Server) {
                val isUser = UserRepository.user.isUser()
                // Login opens only when both checks fail, a non-user on a server that can't be
                // used; a user, or any server where canBeUsed is true, opens the server.
                if (!isUser && !server.canBeUsed()) {
                    (activity as? TvContainer)?.let {
                        it.openLogin()
                    }
                } else {
                    (activity as? TvContainer)?.let {
                        it.openServer(server)
                    }
                }
            }
        }, ServersRepository.serverList)

        // With HORIZONTAL orientation the span count of 5 gives five rows, and items fill column
        // by column while the grid scrolls sideways.
        val layoutManager = GridLayoutManager(requireContext(), 5, RecyclerView.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        ServersRepository.serverList.addOnListChangedCallback(netWorkingListCallback)
        // Short delay so the list has laid out its items before focusing them
        CoroutineScope(Dispatchers.IO).launch {
            delay(100)
            runOnUiThread {
                // The view can be destroyed during the delay; returning here keeps the two calls
                // below from using a null view.
                view ?: return@runOnUiThread
                updateFocusToSelected()
                showServerTutorial()
            }
        }
        // Reloading at once picks up changes made while paused, when no callback was registered.
        updateList()
    }

    private fun updateFocusToSelected() {
        runOnUiThread {
            // indexOf gives -1 when the current server isn't in the list, so focus falls back to
            // position 0.
            var pos = ServersRepository.serverList.indexOf(TvContainer.currentServer)
            if (pos == -1) pos = 0
            view!!.findViewById<RecyclerView>(R.id.recycler).smoothScrollToPosition(pos)
            // findViewByPosition returns only a view already laid out; if the smooth scroll hasn't
            // brought pos on screen yet, it is null and no focus is requested.
            view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager?.findViewByPosition(pos)?.requestFocus()
        }
    }

    override fun onPause() {
        super.onPause()
        ServersRepository.serverList.removeOnListChangedCallback(netWorkingListCallback)
    }

    fun updateList() {
        runOnUiThread {
            adapter.updateList(ServersRepository.serverList)
            (activity as? TvContainer)?.updateUserView()
        }
    }

    private fun showServerTutorial() {
        // getChildAt(0) is the first attached child view, which after scrolling need not be the
        // list's first server.
        val firstChild = view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager?.getChildAt(0)
        // The tutorial appears only while isListShown is false, and setList runs after showing it,
        // so it is shown once.
        if (!TutorialManager.shared.isListShown && firstChild != null) {
            // The no-argument Handler binds to the calling thread's looper, here the UI thread,
            // since this runs inside runOnUiThread.
            Handler().postDelayed({
                runOnUiThread {
                    view ?: return@runOnUiThread
                    TutorialViewer.show(requireActivity(), firstChild, L.localize("Choose vpn server"))
                    TutorialManager.shared.setList()
                }
            }, 200)
        }
    }
}
