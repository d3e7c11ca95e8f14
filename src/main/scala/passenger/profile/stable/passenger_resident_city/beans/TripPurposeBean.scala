/*
 * Mutable per-pid holder of trip data as plain strings, in an all-prefixed set and an unprefixed
 * set.
 */
package passenger.profile.stable.passenger_resident_city.beans

/**
  * Trip Purpose Info
  */
class TripPurposeBean {
  var pid: String = ""
  var allSMap: String = ""
  var allDMap: String = ""
  var allSceneMap: String = ""

  var sMap: String = ""
  var dMap: String = ""
  var sceneMap: String = ""

}
