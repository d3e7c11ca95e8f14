/*
 * Shared constants: a low and high price fraction and a geohash length of six.
 */
package passenger.profile.stable.asset.house

object Constant {
  val PricePercentLowThreshold = 0.05
  val PricePercentHighThreshold = 0.95
  val GeoHashLength = 6
}
