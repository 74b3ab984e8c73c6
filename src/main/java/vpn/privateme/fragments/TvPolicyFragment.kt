/*
 * Shows the localized privacy policy text in a scroll view. On each resume it gives that scroll
 * view focus and marks it hovered, so a TV remote can scroll the text right away.
 */
package vpn.privateme.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import vpn.privateme.R
import vpn.privateme.Utils.L

class TvPolicyFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.tv_fragment_policy, container, false)
        // The text is looked up by its key through L.localize each time the view is created.
        view.findViewById<TextView>(R.id.textView).text = L.localize("Private Policy text")

        return view
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<ScrollView>(R.id.policyScroll).requestFocus()
        requireView().findViewById<ScrollView>(R.id.policyScroll).isHovered = true
    }
}
