/*
 * Starts a scan once photo permission is answered. module.scanning is reset under module.lock on
 * both paths: at once on denial, or in finally after the scanWork job ends.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise

class ScanPermissionCallback(private val module: MealPhotosModule, private val promise: Promise, private val fromMs: Double, private val toMs: Double) : (Boolean, Boolean) -> Unit {
  override fun invoke(granted: Boolean, limited: Boolean) {
    if (!granted) {
      synchronized(module.lock) {
        module.scanning = false
      }
      promise.resolve(mapOf("denied" to true))
    } else {
      module.scanWork.execute {
        try {
          promise.resolve(module.scan(fromMs, toMs, limited))
        } catch (e: Exception) {
          // Scan failures reject with code SCAN, while a denial resolves.
          promise.reject("SCAN", e.message ?: "SCAN", e)
        } finally {
          synchronized(module.lock) {
            module.scanning = false
          }
        }
      }
    }
  }
}
