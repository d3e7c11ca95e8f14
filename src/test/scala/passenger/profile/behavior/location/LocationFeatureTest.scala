package passenger.profile.behavior.location

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class LocationFeatureTest {

  @Test
  def countsThePassengersPOIsCategoriesAreasAndWordCutsAndSkipsNulls(): Unit = {
    JobTest.hive("stubs/features.sql")
    JobTest.clean("target/test-out/features/location")
    try LocationFeature.main(Array("--order_hql",
      "select pid, start_poi, start_cate, dest_poi, dest_cate, start_area, dest_area from dm.passenger_order_poi",
      "--output_all_path", "target/test-out/features/location"))
    finally SparkContext.getOrCreate().stop()
    // "北京|北京西站(北广场)-出口" becomes 北京西站; the null POIs, categories and areas are skipped.
    // Map order is unspecified, so the items of each field are compared sorted.
    assertEquals(List("1\t中关村大厦,北京西站\t北京西站_2\t中关村大厦_1\t交通设施_2\t商务楼宇_1\t西站_2\t中关村_1\t北京西站_2\t中关村_1,大厦_1",
      "2\t国贸商城\t\t国贸商城_1\t\t购物_1\t\t国贸_1\t\t商城_1,国贸_1"),
      JobTest.lines("target/test-out/features/location").map(_.split("\t", -1).map(_.split(",").sorted.mkString(",")).mkString("\t")))
  }
}
