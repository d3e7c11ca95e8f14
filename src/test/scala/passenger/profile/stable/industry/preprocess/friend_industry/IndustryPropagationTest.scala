package passenger.profile.stable.industry.preprocess.friend_industry

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class IndustryPropagationTest {

  /** pid, industry, probability to 4 places and flag of each line. */
  def rounded(dir: String): List[String] = JobTest.lines(dir).map { line =>
    val Array(pid, industry, prob, flag) = line.split("\t")
    s"$pid\t$industry\t${"%.4f".format(prob.toDouble)}\t$flag"
  }

  // Big accounts and phones without a pid are left out (1010); labels of weight >= 0.5 stay fixed,
  // and all labels win at the end (1004 keeps 0.4); four or more sources, itself included, flag a
  // pid (1005, 1008).
  @Test
  def propagatesTheLabelledIndustriesOverTheContactGraph(): Unit = {
    JobTest.hive("stubs/industry.sql")
    JobTest.clean("target/test-out/industry/friend", "target/test-out/industry/friend_high")
    try IndustryPropagation.main(Array("--minThreshold", "0.001", "--maxIterations", "3",
      "--friend_relation", "select phone, friend_phone, relation from dm.industry_friend_relation",
      "--label_sql", "select pid, industry, weight from dm.industry_label",
      "--test_sql", "select pid, industry from dm.industry_test_label",
      "--passengerInfo", "select pid, phone from dm.industry_passenger",
      "--output", "target/test-out/industry/friend",
      "--output_high_confident_path", "target/test-out/industry/friend_high"))
    finally SparkContext.getOrCreate().stop()
    val high = List("1001\t2\t1.0000\ttrue", "1002\t2\t1.0000\ttrue", "1003\t5\t1.0000\ttrue",
      "1004\t5\t0.4000\ttrue", "1005\t2\t0.6575\ttrue", "1008\t5\t0.7420\ttrue")
    assertEquals(high, rounded("target/test-out/industry/friend_high"))
    assertEquals((high ++ List("1006\t2\t0.9658\tfalse", "1007\t5\t0.8034\tfalse", "1009\t2\t0.6522\tfalse")).sorted,
      rounded("target/test-out/industry/friend"))
  }
}
