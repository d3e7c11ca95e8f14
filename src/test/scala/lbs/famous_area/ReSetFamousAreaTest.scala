package lbs.famous_area

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test
import testutil.JobTest

class ReSetFamousAreaTest {

  @Test
  def writesEachCellOfThePaddedBoxesOnceAsCityLatLng(): Unit = {
    JobTest.hive("stubs/location.sql")
    JobTest.clean("/user/rd/dm/analyst/gps")
    ReSetFamousArea.main(Array())
    val lines = JobTest.lines("/user/rd/dm/analyst/gps")
    // The boxes of 东湖公园 and 双塔 (city 1) overlap; every cell is written once.
    assertEquals(lines.size, lines.distinct.size)
    assertEquals(1, lines.count(_ == "1\t39.905,116.410"))
    // 旧城 (city 0) at 116.450 39.920: its box reaches 0.02 to each side, each cell "lat,lng".
    assertEquals("0\t39.900,116.430", lines.head)
    assertTrue(Seq("0\t39.920,116.450", "0\t39.940,116.450", "0\t39.939,116.469", "1\t39.880,116.380").forall(lines.contains))
    assertFalse(lines.exists(l => l.startsWith("0\t") && (l.contains("39.899,") || l.contains("39.941,") || l.endsWith(",116.429"))))
  }
}
