/*
 * Runs SolveCoordinate.main on the home and company sample with the coordinate dictionary, then
 * compares the written lines.
 */
package passenger.profile.stable.homecompany

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class SolveCoordinateTest {

  @Test
  def namesHomeAndCompanyFromTheDictionaryAndMovesPidFirst(): Unit = {
    val dir = "target/test-out/address/solve"
    JobTest.clean(dir)
    // getOrCreate with an app name stops a context whether or not main left one running.
    try SolveCoordinate.main(Array("--inputPath", "stubs/data/address/home_company.txt",
      "--coordinateDictPath", "stubs/data/address/coordinate_dictionary.txt", "--outputPath", dir))
    finally SparkContext.getOrCreate(new SparkConf().setAppName("stop")).stop()
    // 1009 has no dictionary name and no company, so \N and zeros fill those fields.
    assertEquals(List(
      "1005\t1\t116.45000#39.95000\t小区h5\t12.5\t0.9\t116.50000#39.99000\t大厦c5\t8.0\t0.8\t房产小区:住宅区:住宅小区\t公司企业:公司企业",
      "1009\t4\t121.47000#31.23000\t\\N\t3.0\t0.5\t\\N\t\\N\t0\t0\t房产小区:住宅区:住宅小区\t"), JobTest.lines(dir))
  }
}
