/*
 * Keeps a live copy of the whole Firebase Realtime Database root in the observable `locale`, with
 * `is_loaded` telling whether data is present. Creating `shared` keeps the root synced and
 * registers `listener`, which replaces `locale` on every change; a cancelled listener is only
 * logged.
 */
package vpn.privateme.Utils

import android.util.Log
import androidx.databinding.ObservableField
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FirebaseHelper {

    companion object {

        var is_loaded = false
        var locale = ObservableField<Any>()
        // created last: the constructor reads locale
        val shared = FirebaseHelper()
    }

    private val database = FirebaseDatabase.getInstance()
    private val myRef = database.reference



    val listener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            is_loaded = true
            // Reading as Any yields plain maps, lists and primitives, so readers of `locale` must
            // cast the value themselves.
            locale.set(dataSnapshot.getValue(Any::class.java))
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.d("TAG", databaseError.details);
        }
    }

    init {
        myRef.keepSynced(true)
        myRef.addValueEventListener(listener)
        is_loaded = locale.get() != null
    }
}
