/*
 * Once permission is answered, runs on module.work. A denial fails only when there are ids to
 * save; otherwise it resolves saveAlbum's result for the cleaned name, ids and files.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise

class SaveAlbumCallback(private val module: MealPhotosModule, private val ids: List<String>, private val promise: Promise, private val name: String, private val files: List<String>) : (Boolean, Boolean) -> Unit {
  override fun invoke(granted: Boolean, limited: Boolean) {
    module.work.execute {
      if (!granted && ids.isNotEmpty()) {
        promise.resolve(mapOf("error" to "permission"))
      } else {
        try {
          // Characters not allowed in album / file names become spaces.
          val clean = name.replace(Regex("[/\\\\:*?\"<>|]"), " ").trim()
          // A name that is blank after cleaning falls back to a fixed default.
          promise.resolve(module.saveAlbum(if (clean.isEmpty()) "한 끼 기록" else clean, ids, files))
        } catch (e: Exception) {
          // Failures resolve an error map rather than rejecting.
          promise.resolve(mapOf("error" to (e.message ?: "unverified")))
        }
      }
    }
  }
}
