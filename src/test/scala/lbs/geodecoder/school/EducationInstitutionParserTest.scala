/*
 * Runs the school parser over the sample geocoder answers and checks that each coordinate keeps
 * one school. Each line has its category and a number written with five decimals.
 */
package lbs.geodecoder.school

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class EducationInstitutionParserTest {

  @Test
  def writesTheTopSchoolOfEachCoordinateAndDropsTheOthers(): Unit = {
    JobTest.clean("target/test-out/location/school")
    try EducationInstitutionParser.main(Array("--geo_decoder_info_path", "stubs/data/location/geo_decoder_info.txt",
      "--out_put_path", "target/test-out/location/school"))
    finally SparkContext.getOrCreate().stop()
    assertEquals(List("116.310#39.990\t清华大学\t教育学校:大学\t120.50000", "116.400#39.900\t北京市第二中学\t教育学校:中学\t800.00000"),
      JobTest.lines("target/test-out/location/school"))
  }
}
