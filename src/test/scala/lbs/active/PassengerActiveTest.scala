package lbs.active

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class PassengerActiveTest {

  @Test
  def writesTheDensestPointOfEachClusterPerPassengerAndHour(): Unit = {
    JobTest.hive("stubs/location.sql")
    JobTest.clean("target/test-out/location/passenger_active")
    try PassengerActive.main(Array("--outPutDir", "target/test-out/location/passenger_active",
      "--passengerActiveSql", "select param from ods.passenger_active where year='2016' and month='09' and day='20'",
      "--passengerInfo", "select pid, phone from dm.passenger_phone"))
    finally SparkContext.getOrCreate().stop()
    // 1001's three near points at 08 are one cluster (centre the middle one), the far one another;
    // zero coordinates, a bad time and an unknown phone are dropped.
    assertEquals(List("1001\t116.31100\t39.99000\t2016-09-20 08:10:00", "1001\t116.40000\t39.90000\t2016-09-20 08:40:00",
      "1001\t116.40000\t39.90000\t2016-09-20 09:05:00", "1002\t121.47000\t31.23000\t2016-09-20 18:30:00"),
      JobTest.lines("target/test-out/location/passenger_active"))
  }
}
