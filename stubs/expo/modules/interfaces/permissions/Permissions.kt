// Stand-in for Expo's permissions module interfaces. The dialog that grants a permission is the
// system's: HeldPermissions answers with the grants the app holds.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionsResponse(val granted: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

class HeldPermissions(private val ctx: Context) : Permissions {
  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(permissions.associateWith {
      PermissionsResponse(ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED)
    })
  }
}
