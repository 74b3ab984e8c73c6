// Stand-in for quickpermissions-kotlin (com.livinglifetechway.quickpermissions_kotlin, not served):
// runs the block at once when the permissions are held, else asks for them through a headless
// fragment and runs it once they are all granted.
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Unlike the library, this stub takes no QuickPermissionsOptions: a denial brings no rationale or
 * settings prompt, and the callback just never runs.
 */
fun Fragment.runWithPermissions(vararg permissions: String, callback: () -> Unit): Any? {
    if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
        return callback()
    }
    val request = PermissionRequestFragment()
    request.permissions = arrayOf(*permissions)
    request.callback = callback
    childFragmentManager.beginTransaction().add(request, null).commit()
    return null
}

class PermissionRequestFragment : Fragment() {
    var permissions = emptyArray<String>()
    var callback: () -> Unit = {}

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.isNotEmpty() && results.values.all { it }) callback()
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) launcher.launch(permissions)
    }
}
