/*
 * Builds one cluster of four records from three sources and checks collectClusterFeature. Each
 * source is counted, and the same counts are then repeated as shares of the passenger's total
 * records.
 */
package passenger.profile.stable.address

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationClusterTest {

  @Test
  def prefeeShowsAreCountedInTheirOwnSourceFeature(): Unit = {
    def record(from: RecordSourceType.Value, cate: PositionType.Value) =
      PassengerLocationRecord("1", 116.3, 39.9, "", "2016-09-19 21:00:00", from, cate)
    // Both prefee records, the start and the destination, fall under one source, which gives that
    // source a count of 2.
    val points = Array(record(RecordSourceType.prefeeShow, PositionType.start), record(RecordSourceType.prefeeShow, PositionType.dest),
      record(RecordSourceType.gulfStream, PositionType.start), record(RecordSourceType.passengerActive, PositionType.none)).map(Point(_))
    val feature = LocationCluster.collectClusterFeature(Cluster(points(0), points), 8)
    // Finds the feature positions by their names, so the check does not depend on the order of
    // FeatureName.
    val sources = List("来自专车", "来自出租车", "自冒泡", "来自乘客打开APP").map(LocationCluster.FeatureName.indexOf(_))
    // counts first, then the same counts divided by the 8 records of the passenger
    assertEquals(List(1.0, 0.0, 2.0, 1.0), sources.map(feature(_)))
    assertEquals(List(0.125, 0.0, 0.25, 0.125), sources.map(i => feature(i + LocationCluster.FeatureName.length)))
  }
}
