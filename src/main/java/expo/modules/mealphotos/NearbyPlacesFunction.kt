package expo.modules.mealphotos

internal class NearbyPlacesFunction : ((Array<Any?>) -> List<String>) {
  /**
   * args must hold Numbers at indexes 0 and 1, or the casts throw.
   */
  override fun invoke(args: Array<Any?>): List<String> {
    // Any Number subtype is accepted, e.g. Int 3 becomes 3.0.
    val lat = (args[0] as Number).toDouble()
    val lng = (args[1] as Number).toDouble()
    return listOf<String>()
  }
}
