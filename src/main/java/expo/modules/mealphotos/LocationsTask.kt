/*
 * Maps each given id to its EXIF location, leaving out ids that cannot be parsed or have no
 * location.
 */
package expo.modules.mealphotos

class LocationsTask(private val ids: List<String>, private val module: MealPhotosModule) : () -> Any? {
  override fun invoke() = ids.mapNotNull { id ->
    MealMedia.idOf(id)?.let { mediaId ->
      MealMedia.location(MealMedia.exif(module.ctx, MealMedia.uri(mediaId)))?.let { id to it }
    }
  }.toMap()
}
