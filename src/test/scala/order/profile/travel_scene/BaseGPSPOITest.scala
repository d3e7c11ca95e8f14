package order.profile.travel_scene

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class BaseGPSPOITest {

  @Test
  def keepsTheCategoryOfTheNearestPOIWithin50mUnderSwappedCoordinates(): Unit = {
    // Line 1: a blank category at 12.5 m is passed over, the cafe at 30.2 m beats the mall at 45 m
    // that comes first, the park at 80 m is too far; line 2 has only a POI at 120 m.
    val lines = JobTest.withSparkContext("BaseGPSPOITest") { sc =>
      new BaseGPSPOI().loadAllPOIs(sc, "stubs/data/order/geocoder.txt").collect().toList
    }
    assertEquals(List("116.4105#39.9332\t美食:咖啡厅", "116.5005#39.8005\t\\N"), lines)
  }
}
