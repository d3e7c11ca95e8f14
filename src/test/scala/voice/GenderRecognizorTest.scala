/*
 * Runs GenderRecognizor with no arguments: the test copies the sample merge file into the fixed
 * day folder the job uses and expects one most frequent code per phone.
 */
package voice

import java.nio.file.{Files, Paths, StandardCopyOption}

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class GenderRecognizorTest {

  @Test
  def writesTheMostFrequentGenderCodePerPhoneBesideItsFixedInput(): Unit = {
    val dir = "/user/rd/dm/passenger_gender_voice/2016/07/28"
    Files.createDirectories(Paths.get(dir))
    Files.copy(Paths.get("stubs/data/misc/gender_recog_merge_20160728"), Paths.get(dir, "gender_recog_merge_20160728"),
      StandardCopyOption.REPLACE_EXISTING)
    JobTest.clean(dir + "/gender_recog_20160728")
    try GenderRecognizor.main(Array())
    finally SparkContext.getOrCreate().stop()
    // Phone 13800000004 is written with code 0.
    assertEquals(List("13800000001\t1", "13800000002\t2", "13800000003\t1", "13800000004\t0"),
      JobTest.lines(dir + "/gender_recog_20160728"))
  }
}
