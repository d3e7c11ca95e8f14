package passenger.profile.stable.passenger_resident_city

import java.io.File
import java.nio.file.{Files, Path, StandardCopyOption}

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}
import testutil.JobTest

object ResidentCityJobsTest {

  val args = Array("--data_date", "20160920", "--config_file_path", "conf/resident_city/resident_city.properties",
    "--output_hdfs_path")

  /** The sample tables, and the sample files at the fixed paths that the jobs read. */
  @BeforeClass
  def sampleData(): Unit = {
    JobTest.hive("stubs/resident_city.sql")
    copy("stubs/data/resident_city/trip_poi", "/user/rd/dm/ods/passenger/trip_poi")
    copy("stubs/data/resident_city/famous_area", "/user/rd/dm/online/location/famous_area")
  }

  def copy(from: String, to: String): Unit = {
    JobTest.clean(to)
    val source = new File(from).toPath
    val files = Files.walk(source).toArray.map(_.asInstanceOf[Path])
    files.foreach { path =>
      val target = new File(to).toPath.resolve(source.relativize(path).toString)
      if (Files.isDirectory(path)) Files.createDirectories(target)
      else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /** A k\u0003v\u0004... map column as a Scala map (the order of equal counts is not fixed). */
  def map(col: String): Map[String, String] =
    if (col == "\\N") Map() else col.split("\u0004").map(_.split("\u0003")).map(kv => kv(0) -> kv(1)).toMap
}

class ResidentCityJobsTest {
  import ResidentCityJobsTest._

  @Test
  def tripPurposeWritesResidentCitiesAndTheSummedPOIMaps(): Unit = {
    val out = "target/test-out/resident_city/trip_purpose"
    JobTest.clean(out)
    try PassengerTripPurpose.main(args :+ out) finally SparkContext.getOrCreate().stop()
    val lines = JobTest.lines(out + "/2016/09/20").map(_.split("\t", -1).toList)
    // p1: most orders in city 2 (10 against 8), but there at hotels, airports and sights, while in
    // city 1 at houses and companies: the weighed resident city is 1.
    // p4: two orders in each of cities 3 and 4: the phone's city 4 wins both.
    assertEquals(List(List("p1", "2", "1"), List("p2", "1", "1"), List("p4", "4", "4")), lines.map(_.take(3)))
    assertEquals(List(9), lines.map(_.size).distinct)
    assertEquals(List(
      Map("AH" -> "7", "CE" -> "7", "NS" -> "3", "AF" -> "2", "AI" -> "1"),
      Map("NS" -> "6", "AF" -> "5", "CG" -> "2", "EY" -> "2"),
      Map("AV" -> "4", "AW" -> "1", "BC" -> "1"),
      Map("CE" -> "4", "AH" -> "3", "NS" -> "3", "AF" -> "1", "AI" -> "1"),
      Map("NS" -> "4", "AF" -> "2", "EY" -> "2", "CG" -> "1"),
      Map("AV" -> "2", "AW" -> "1")), lines.head.drop(3).map(map))
    assertEquals(List("BA\u00033\u0004BB\u00032", "BB\u00031", "\\N", "BA\u00033", "BB\u00031", "\\N"), lines(2).drop(3))
  }

  @Test
  def mergeFillsAMissingJobResultWithAllItsColumns(): Unit = {
    val sizes = Array(2, 6)
    assertEquals("2\t1\t" + List.fill(6)("\\N").mkString("\t"), PassengerTripPurpose.mergeDatas(List("1\t2\t1"), sizes))
    assertEquals("\\N\t\\N\ta\tb\tc\td\te\tf", PassengerTripPurpose.mergeDatas(List("2\ta\tb\tc\td\te\tf"), sizes))
  }

  @Test
  def homeCompanyCityIDKeepsPidsWithOneHomeAndOneCompanyBothInAKnownArea(): Unit = {
    val out = "target/test-out/resident_city/home_company_city"
    JobTest.clean(out)
    ParseHomeCompanyCityID.main(args :+ out)
    // h3 has its company on another day, h4 a company in no known area, h5 two homes, h6 a school.
    assertEquals(List(
      "h1\t家\t116.40712\t39.90418\t望京小区\t1\t公司\t121.47351\t31.23012\t陆家嘴大厦\t4",
      "h2\t家\t117.2001\t39.0841\t和平小区\t2\t公司\t116.3101\t39.9912\t中关村大厦\t1"), JobTest.lines(out))
  }
}
