package lbs.famous_area

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class EdgeFamousAreaTest {

  @Test
  def writesTheOutlineOfEachClusterOfEachArea(): Unit = {
    JobTest.hive("stubs/location.sql")
    JobTest.clean("/user/rd/dm/online/location/famous_area_edge")
    EdgeFamousArea.main(Array())
    // 东湖公园 is a 4x4 block of cells without its upper left one; only same_area 1 is read. The
    // two points of 双塔 lie in cities 1 and 4, and each line starts with its city.
    assertEquals(List("1\t双塔\t116.420 39.910#116.420 39.910",
      "4\t东湖公园\t116.400 39.900#116.400 39.902#116.401 39.903#116.403 39.903#116.403 39.900#116.400 39.900",
      "4\t双塔\t116.430 39.915#116.430 39.915"),
      JobTest.lines("/user/rd/dm/online/location/famous_area_edge"))
  }

  @Test
  def simplePointWritesTheCornersInOrderAndTheLastOne(): Unit = {
    assertEquals("0 0#0 2#1 3#3 3#3 0#0 0", EdgeFamousArea.simplePoint("0 0,0 1,0 2,1 3,2 3,3 3,3 0".split(",")))
  }
}
