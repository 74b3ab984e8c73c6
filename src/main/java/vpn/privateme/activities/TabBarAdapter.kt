/*
 * Pager adapter that serves fragments by position from a mutable list, which TabBarActivity fills
 * before assigning the adapter.
 */
package vpn.privateme.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import vpn.privateme.fragments.BaseFragment

class TabBarAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    var list = mutableListOf<BaseFragment>()


    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

}
