/*
 * Sends Firebase Analytics events through the application-wide instance kept by MyApplication:
 * screen opens go out as VIEW_ITEM and user actions as SELECT_CONTENT.
 */
package vpn.privateme.Utils

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import vpn.privateme.MyApplication

class Analytics {

    companion object{

        fun postOpenActivity(activity: String){
            val mFirebaseAnalytics = MyApplication.mFirebaseAnalytics
            val bundle = Bundle()
            // The same string is used as both item id and item name, so each event carries a
            // single label.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, activity)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        }

        fun postAction(action: String){
            val mFirebaseAnalytics = MyApplication.mFirebaseAnalytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        }

    }

}
