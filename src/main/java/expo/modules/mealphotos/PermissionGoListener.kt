/*
 * Calls go once a permissions response arrives, ignoring the response map, so it runs whether
 * granted or not.
 */
package expo.modules.mealphotos

import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener

internal class PermissionGoListener(
  private val go: () -> Any?,
) : PermissionsResponseListener {
  override fun onResult(map: Map<String, PermissionsResponse>) {
    go()
  }
}
