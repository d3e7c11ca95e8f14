/*
 * Runs the parser over sample coordinates and geocoder answers. It checks one line per coordinate:
 * the coordinate, then home, company and residence POIs, each a name and category, and finally the
 * city.
 */
package lbs.geodecoder.homecompanyresidence

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class HomeCompanyResidenceParserTest {

  @Test
  def writesTheHomeCompanyAndResidencePoiOfEachCoordinateWithItsCity(): Unit = {
    JobTest.clean("target/test-out/location/home_company_residence")
    // The context is stopped in finally so that later tests can start their own.
    try HomeCompanyResidenceParser.main(Array("--need_coordinate_path", "stubs/data/location/new_coord.txt",
      "--geo_decoder_info_path", "stubs/data/location/geo_decoder_info.txt",
      "--out_put_path", "target/test-out/location/home_company_residence"))
    finally SparkContext.getOrCreate().stop()
    // Within its distance threshold the best-scored POI wins, else the best-scored of all; no POIs, no line.
    assertEquals(List(
      "116.310#39.990\t华清嘉园\t房产小区:住宅区:住宅小区\t搜狐网络大厦\t房产小区:商务楼宇\t华清嘉园\t房产小区:住宅区:住宅小区\t北京市",
      "116.400#39.900\t全聚德\t美食:中餐厅\t全聚德\t美食:中餐厅\t全聚德\t美食:中餐厅\t北京市",
      "121.470#31.230\t人民公园\t旅游景点:公园\t人民公园\t旅游景点:公园\t人民公园\t旅游景点:公园\t上海市"),
      JobTest.lines("target/test-out/location/home_company_residence"))
  }
}
