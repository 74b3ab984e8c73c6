// Stand-in for kandroid (com.pawegio.kandroid, not served): the TextView.textWatcher DSL and the
// top-level runOnUiThread.
package com.pawegio.kandroid

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

fun TextView.textWatcher(init: KTextWatcher.() -> Unit) = addTextChangedListener(KTextWatcher().apply(init))

class KTextWatcher : TextWatcher {
    private var afterListener: (Editable?) -> Unit = {}

    fun afterTextChanged(listener: (Editable?) -> Unit) {
        afterListener = listener
    }

    override fun afterTextChanged(s: Editable?) = afterListener(s)

    // This stub lets the DSL set only afterTextChanged; kandroid's also sets handlers for these
    // two, which here do nothing.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** Runs the action now on the main thread, or posts it there from any other thread. */
fun runOnUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
}
