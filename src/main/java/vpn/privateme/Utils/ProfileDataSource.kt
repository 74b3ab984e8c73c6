/*
 * Builds the rows of the profile menu for the current user's state. getList picks the verified,
 * registered or new layout from UserRepository.user, then empties and refills one shared list.
 * Each call therefore rebuilds the rows and returns the same list instance. Every layout appends
 * the default rows and a version row, and rows built with no arguments act as separators.
 */
package vpn.privateme.Utils

import vpn.privateme.R

class ProfileDataSource {

    companion object {
        /**
         * Single shared instance; a list taken from an earlier getList call changes when getList
         * runs again.
         */
        val shared = ProfileDataSource()
    }

    private var list = ArrayList<ProfileListObject>()

    fun getList(): ArrayList<ProfileListObject> {

        // The verified check runs first, so a user matching both checks gets the verified layout.
        if (UserRepository.user.isVerifiedUser()) {
            setVerified()
        } else {if (UserRepository.user.isUser()) {
            setRegistered()
        } else {
            setNew()
        }}
        return list
    }

    private fun setNew() {

        // removeAll with the list itself empties it before refilling.
        list.removeAll(list)
        list.add(ProfileListObject())
        list.add(ProfileListObject(R.drawable.login, "Sign in", ProfileAction.LogIn))
        addDefault()
        addVersion()
    }

    private fun setRegistered() {

        list.removeAll(list)

        list.add(ProfileListObject())
        list.add(ProfileListObject(R.drawable.profile, "Profile Settings", ProfileAction.Settings))
        list.add(ProfileListObject(R.drawable.verify, "Verify Account", ProfileAction.Verify))
        addDefault()
        list.add(ProfileListObject())
        list.add(ProfileListObject(R.drawable.logout, "Log Out", ProfileAction.LogOut))
        addVersion()
    }

    private fun setVerified() {

        list.removeAll(list)

        list.add(ProfileListObject())
        list.add(ProfileListObject(R.drawable.profile, "Profile Settings", ProfileAction.Settings))
        // Only verified users without a license get the Purchase row.
        if (!UserRepository.user.isLicensed()) {
            list.add(ProfileListObject(R.drawable.purchase, "Purchase", ProfileAction.Purchase))
        }
        list.add(ProfileListObject(R.drawable.qrcode_black, "QR Reader", ProfileAction.QR))
        addDefault()
        list.add(ProfileListObject())
        list.add(ProfileListObject(R.drawable.logout, "Log Out", ProfileAction.LogOut))
        addVersion()
    }

    private fun addDefault() {

        list.add(ProfileListObject())
        list.add(ProfileListObject(R.drawable.language, "Language", ProfileAction.Language))
        list.add(ProfileListObject(R.drawable.color_scheme, "Color scheme", ProfileAction.ColorSheme))
        list.add(ProfileListObject(R.drawable.support, "Support", ProfileAction.Support))
        list.add(ProfileListObject(R.drawable.policy, "Private Policy", ProfileAction.PrivatePolicy))

    }

    private fun addVersion() {
        // Only the word "Version" is localized; the build number is a fixed string.
        var versionText = L.localize("Version") + " 3.2.2(117)"
        list.add(ProfileListObject(R.drawable.policy, versionText, ProfileAction.Version))
    }


}
