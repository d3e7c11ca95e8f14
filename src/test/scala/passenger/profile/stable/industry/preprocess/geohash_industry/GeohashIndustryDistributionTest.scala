package passenger.profile.stable.industry.preprocess.geohash_industry

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class GeohashIndustryDistributionTest {

  // Geohash-5 slots start at 1, geohash-6 slots at 31; cells out of range or not in the dictionary
  // give an empty distribution.
  @Test
  def writesTheIndustryDistributionOfBothGeohashCellsOfEachCompany(): Unit = {
    JobTest.hive("stubs/industry.sql")
    JobTest.clean("target/test-out/industry/geohash")
    try GeohashIndustryDistribution.main(Array(
      "--comany_location_sql", "select lat, lng, pid from dm.industry_company_location",
      "--geohash_industry_dict_path", "stubs/data/industry/geohash_industry_dict.txt",
      "--output_path", "target/test-out/industry/geohash"))
    finally SparkContext.getOrCreate().stop()
    val beijing = "1:0.33 3:0.6 7:0.3 10:0.1 31:0.50 33:0.8 40:0.2 "
    val shanghai = "1:0.25 3:0.1 4:0.3 6:0.5 31:0.50 34:0.3 36:0.7 "
    assertEquals(List("1001\t61\t" + beijing, "1002\t61\t" + beijing, "1003\t61\t" + shanghai,
      "1004\t61\t" + shanghai, "1005\t61\t1:0.50 3:0.5 7:0.5 ", "1006\t61\t", "1007\t61\t",
      "1008\t61\t1:1.00 10:1.0 ", "1009\t61\t" + beijing, "1010\t61\t" + shanghai),
      JobTest.lines("target/test-out/industry/geohash"))
  }
}
