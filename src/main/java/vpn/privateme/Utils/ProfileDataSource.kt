package vpn.privateme.Utils

import vpn.privateme.R

class ProfileDataSource {

    companion object {
        val shared = ProfileDataSource()
    }

    private var serverList = ArrayList<ProfileListObject>()

    /**
     * Rebuilds the same list instance in place on every call, so a list fetched earlier changes
     * too. The verified check comes before isUser, so a verified user gets the verified menu.
     */
    fun getList(): ArrayList<ProfileListObject> {

        if (UserRepository.user.isVerifiedUser()) {
            setVerified()
        } else {if (UserRepository.user.isUser()) {
            setRegistered()
        } else {
            setNew()
        }}
        return serverList
    }

    private fun setNew() {

        serverList.removeAll(serverList)
        // An empty ProfileListObject has icon 0 and acts as a separator.
        serverList.add(ProfileListObject())
        serverList.add(ProfileListObject(R.drawable.login, "Sign in", ProfileAction.LogIn))
        addDefault()
        addVersion()
    }

    private fun setRegistered() {

        serverList.removeAll(serverList)

        serverList.add(ProfileListObject())
        serverList.add(ProfileListObject(R.drawable.profile, "Profile Settings", ProfileAction.Settings))
        serverList.add(ProfileListObject(R.drawable.verify, "Verify Account", ProfileAction.Verify))
        addDefault()
        serverList.add(ProfileListObject())
        serverList.add(ProfileListObject(R.drawable.logout, "Log Out", ProfileAction.LogOut))
        addVersion()
    }

    private fun setVerified() {

        serverList.removeAll(serverList)

        serverList.add(ProfileListObject())
        serverList.add(ProfileListObject(R.drawable.profile, "Profile Settings", ProfileAction.Settings))
        // Purchase is shown only to verified users who are not yet licensed.
        if (!UserRepository.user.isLicensed()) {
            serverList.add(ProfileListObject(R.drawable.purchase, "Purchase", ProfileAction.Purchase))
        }
        serverList.add(ProfileListObject(R.drawable.qrcode_black, "QR Reader", ProfileAction.QR))
        addDefault()
        serverList.add(ProfileListObject())
        serverList.add(ProfileListObject(R.drawable.logout, "Log Out", ProfileAction.LogOut))
        addVersion()
    }

    private fun addDefault() {

        serverList.add(ProfileListObject())
        serverList.add(ProfileListObject(R.drawable.language, "Language", ProfileAction.Language))
        serverList.add(ProfileListObject(R.drawable.color_scheme, "Color scheme", ProfileAction.ColorSheme))
        serverList.add(ProfileListObject(R.drawable.support, "Support", ProfileAction.Support))
        serverList.add(ProfileListObject(R.drawable.policy, "Private Policy", ProfileAction.PrivatePolicy))

    }

    /**
     * Always the last row. It reuses the policy icon so that its non-zero icon keeps it from being
     * treated as a separator.
     */
    private fun addVersion() {
        var versionText = L.localize("Version") + " 3.2.2(117)"
        serverList.add(ProfileListObject(R.drawable.policy, versionText, ProfileAction.Version))
    }


}
