/*
 * Builds the drawer rows for the current user into one list owned by the shared instance.
 */
package vpn.privateme.Utils

import vpn.privateme.R

class DrawerDataSource {
    companion object {
        val shared = DrawerDataSource()
    }

    private var list = ArrayList<DrawerListObject>()
    /**
     * Each call rebuilds and returns the same list object, so an earlier result changes too. Users
     * get a Log Out row after the four default rows.
     */
    fun getList(): ArrayList<DrawerListObject> {
        if (UserRepository.user.isUser()) setRegistered()
        else addDefault()
        return list
    }

    private fun setRegistered() {
        addDefault()
        list.add(DrawerListObject(R.drawable.logout, "Log Out", DrawerAction.LogOut))
    }

    private fun addDefault() {
        // Clearing first keeps repeated calls from adding duplicate rows.
        list.removeAll(list)

        list.add(DrawerListObject(R.drawable.speed, "Connect", DrawerAction.Vpn))
        list.add(DrawerListObject(R.drawable.news_icon, "News", DrawerAction.News))
        list.add(DrawerListObject(R.drawable.language, "Language", DrawerAction.Language))
        list.add(DrawerListObject(R.drawable.policy, "Private Policy", DrawerAction.PrivatePolicy))
    }

}
