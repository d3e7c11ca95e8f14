/*
 * Holds a passenger's start and destination coordinates with a Long time.
 */
package passenger.profile.stable.address

case class PrefeeShowInfo(pid:String, startLng:Double, startLat:Double, destLng:Double, destLat:Double, time:Long) {}
