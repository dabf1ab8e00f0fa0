package expo.modules.mealphotos

internal class NearbyPlacesFunction : ((Array<Any?>) -> List<String>) {
  /**
   * dest must hold Numbers at indexes 0 and 1, or the casts throw.
   */
  override fun invoke(dest: Array<Any?>): List<String> {
    // Any Number subtype is accepted, e.g. Int 3 becomes 3.0.
    val p0 = (dest[0] as Number).toDouble()
    val p1 = (dest[1] as Number).toDouble()
    return listOf<String>()
  }
}
