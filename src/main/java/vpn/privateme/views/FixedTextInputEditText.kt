/*
 * Returns the field's hint from TextInputEditText's own getHint on API 28 and up, and from the raw
 * value TextView stores on older versions.
 */
package vpn.privateme.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.lang.reflect.Field

/**
 * Below API 28 the hint is read straight from TextView's private field via reflection.
 */

class FixedTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {

    override fun getHint(): CharSequence? {
        if (Build.VERSION.SDK_INT >= 28) {
            return super.getHint()
        }
        // Any reflection failure, such as the field being absent, falls back to the superclass
        // hint, so getHint itself does not throw.
        return try {
            getSuperHintHack()
        } catch (e: Exception) {
            super.getHint()
        }

    }

    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    private fun getSuperHintHack(): CharSequence? {
        val f: Field = TextView::class.java.getDeclaredField("mHint")
        f.isAccessible = true
        return f.get(this) as? CharSequence
    }
}
