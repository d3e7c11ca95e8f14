/*
 * Holds one passenger location observation and renders it as a tab-separated line. Two
 * enumerations tag its source and whether the point is a trip start, destination or neither.
 * Coordinates are printed to five decimals, so lng 116.4 becomes 116.40000.
 */
package passenger.profile.stable.address

import passenger.profile.stable.address.RecordSourceType.RecordSourceType

case class PassengerLocationRecord(
                                    pid: String,
                                    lng: Double, lat: Double,
                                    poi: String, time: String,
                                    from: RecordSourceType = null,
                                    cate: PositionType.Value = null
                                  ) {
  /**
   * Both from and cate must be set before calling this, because their defaults are null and each
   * is dereferenced.
   */
  override def toString: String = {
    pid +
      "\t" + "%.5f\t%.5f".format(lng, lat) +
      "\t" + poi +
      "\t" + time +
      "\t" + from.toString +
      "\t" + cate.toString
  }

}

object RecordSourceType extends Enumeration {
  type RecordSourceType = Value
  val gulfStream, taxi, passengerActive, beatles, prefeeShow= Value
}


object PositionType extends Enumeration {
  type PositionType = Value
  val start, dest, none = Value
}
