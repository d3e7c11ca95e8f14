package passenger.profile.stable.asset.house

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class HouseAssetTest {

  @Test
  def pricesHomesByNameAndByTheNearestHouseOfTheirOwnAndNearbyCells(): Unit = {
    val out = "target/test-out/house_occupation/house"
    JobTest.hive("stubs/house_occupation.sql")
    JobTest.clean(out)
    val data = "stubs/data/house_occupation/"
    try HouseAsset.main(Array("--passenger_address_sql", "select * from dm.house_occupation_home_company",
      "--house_info_dir", data + "house_info.txt", "--searched_house_info_dir", data + "searched_house_info.txt",
      "--output_dir", out))
    finally SparkContext.getOrCreate().stop()
    // City 1 prices 20000 to 100000 (crawled and searched; no price 0, no broken line): level 0.05 to 0.95.
    // p1 by crawled name, p2 by searched name, p3 by 同格小区 in its own geohash cell, p4 none in
    // reach; p5's home is no residence.
    assertEquals(List(
      "p1\t望京花园\t116.47200#39.99600\t房产小区:住宅区\t1\t60000.0\t0.50000",
      "p2\t华清嘉园\t116.33000#39.99200\t房产小区:住宅区\t1\t80000.0\t0.72500",
      "p3\t新建小区\t116.38200#39.93700\t房产小区:住宅区\t1\t50000.0\t0.38750",
      "p4\t偏远小区\t116.10000#40.20000\t房产小区:住宅区\t1\t\\N\t\\N"), JobTest.lines(out))
  }

  @Test
  def aHomeWithoutCoordinateIsLeftOut(): Unit = JobTest.withSparkContext("house without coordinate") { sc =>
    val houses = new PassengerHouse(sc).sqlHome("select * from (select 'p1' pid, '望京花园' home, '116.472#39.996' home_lnglat," +
      " '房产小区:住宅区' home_poi, '1' home_area union all select 'p2', '华清嘉园', cast(null as string), '房产小区:住宅区', '1') t").rdd
    assertEquals(List("p1"), houses.map(_.pid).collect().toList)
  }
}
