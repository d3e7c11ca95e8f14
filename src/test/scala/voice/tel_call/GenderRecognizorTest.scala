/*
 * Runs the argument-driven GenderRecognizor on the same sample merge file and expects one code per
 * phone, followed by a \N column.
 */
package voice.tel_call

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class GenderRecognizorTest {

  /** Ties go to 1; a phone with neither 1 nor 2 is left out. */
  @Test
  def writesTheMajorityOfCodesOneAndTwoPerPhone(): Unit = {
    JobTest.clean("target/test-out/misc/gender")
    try GenderRecognizor.main(Array("--input_gender_merged_file", "stubs/data/misc/gender_recog_merge_20160728",
      "--output_hdfs_path", "target/test-out/misc/gender"))
    finally SparkContext.getOrCreate().stop()
    // Unlike the other job's output, 13800000004 gets no row here.
    assertEquals(List("13800000001\t1\t\\N", "13800000002\t2\t\\N", "13800000003\t1\t\\N"),
      JobTest.lines("target/test-out/misc/gender"))
  }
}
