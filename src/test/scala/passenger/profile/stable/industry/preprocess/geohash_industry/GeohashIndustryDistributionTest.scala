package passenger.profile.stable.industry.preprocess.geohash_industry

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class GeohashIndustryDistributionTest {

  // Geohash-5 slots start at 1, geohash-6 slots at 31, each with the weight first and industry k at
  // k + 1 after it; cells out of range or not in the dictionary give an empty distribution.
  @Test
  def writesTheIndustryDistributionOfBothGeohashCellsOfEachCompany(): Unit = {
    JobTest.hive("stubs/industry.sql")
    JobTest.clean("target/test-out/industry/geohash")
    try GeohashIndustryDistribution.main(Array(
      "--comany_location_sql", "select lat, lng, pid from dm.industry_company_location",
      "--geohash_industry_dict_path", "stubs/data/industry/geohash_industry_dict.txt",
      "--output_path", "target/test-out/industry/geohash"))
    finally SparkContext.getOrCreate().stop()
    val beijing = "1:0.33 4:0.6 8:0.3 11:0.1 31:0.50 34:0.8 41:0.2 "
    val shanghai = "1:0.25 4:0.1 5:0.3 7:0.5 31:0.50 35:0.3 37:0.7 "
    assertEquals(List("1001\t61\t" + beijing, "1002\t61\t" + beijing, "1003\t61\t" + shanghai,
      "1004\t61\t" + shanghai, "1005\t61\t1:0.50 2:0.5 8:0.5 ", "1006\t61\t", "1007\t61\t",
      "1008\t61\t1:1.00 11:1.0 ", "1009\t61\t" + beijing, "1010\t61\t" + shanghai),
      JobTest.lines("target/test-out/industry/geohash"))
  }
}
