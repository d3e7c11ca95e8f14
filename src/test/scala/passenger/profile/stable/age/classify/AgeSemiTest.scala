package passenger.profile.stable.age.classify

import java.io.ByteArrayOutputStream

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class AgeSemiTest {

  // 2001-2002-2013 (level 4 by ID number and age table) reach 2003, 2004 and 2010 one round
  // after another, so the label changes stop only in round 4; 2017 (level 5 by ID number) is the
  // one test user and gets 5 from 2009; 2015 (1972) gives 3 to 2016; 2009 has 3 in the age table
  // and 1995 as ID number, and the ID number wins.
  @Test
  def propagatesTheAgeLevelsUntilNoLabelChanges(): Unit = {
    JobTest.hive("stubs/age_classify.sql")
    JobTest.clean("target/test-out/age_classify/semi")
    val log = new ByteArrayOutputStream()
    try Console.withOut(log) {
      AgeSemi.main(Array("--minThreshold", "0.001", "--maxIterations", "10",
        "--input", "select phone, friend_phone, relation from dm.age_relation",
        "--inputAge", "select pid, age_level from dm.age_level",
        "--output", "target/test-out/age_classify/semi",
        "--passengerInfo", "select pid, phone from dm.age_passenger",
        "--userInfo", "select pid, id_number from dm.age_user_info"))
    } finally SparkContext.getOrCreate().stop()
    val printed = log.toString("UTF-8").split("\n").toList
    // 17 pids: 5, 2, 1 and 0 changed labels in rounds 1 to 4, then the final round.
    assertEquals(List(5, 2, 1, 0, 0).map(n => s"(label改变率为,${n / 17.0})"), printed.filter(_.startsWith("(label")))
    assertEquals(List.fill(5)("(准确率为,1.0)"), printed.filter(_.startsWith("(准确率")))
    val rounded = JobTest.lines("target/test-out/age_classify/semi").map { line =>
      val Array(pid, probs, level, prob) = line.split("\t")
      s"$pid\t$probs\t$level\t${"%.4f".format(prob.toDouble)}"
    }
    assertEquals(List(
      "2001\t0.00,0.00,0.00,1.00,0.00\t4\t1.0000", "2002\t0.00,0.00,0.00,1.00,0.00\t4\t1.0000",
      "2003\t0.08,0.08,0.08,0.69,0.08\t4\t0.6856", "2004\t0.14,0.14,0.14,0.45,0.14\t4\t0.4510",
      "2005\t0.00,1.00,0.00,0.00,0.00\t2\t1.0000", "2006\t0.00,1.00,0.00,0.00,0.00\t2\t1.0000",
      "2007\t0.03,0.87,0.03,0.03,0.03\t2\t0.8734", "2008\t0.06,0.75,0.06,0.06,0.06\t2\t0.7469",
      "2009\t0.00,0.00,0.00,0.00,1.00\t5\t1.0000", "2010\t0.16,0.16,0.16,0.35,0.16\t4\t0.3494",
      "2011\t0.00,0.00,0.00,0.00,1.00\t5\t1.0000", "2012\t0.00,0.00,0.00,0.00,1.00\t5\t0.9967",
      "2013\t0.00,0.00,0.00,1.00,0.00\t4\t1.0000", "2014\t0.00,1.00,0.00,0.00,0.00\t2\t1.0000",
      "2015\t0.00,0.00,1.00,0.00,0.00\t3\t1.0000", "2016\t0.01,0.01,0.98,0.01,0.01\t3\t0.9750",
      "2017\t0.01,0.01,0.01,0.01,0.97\t5\t0.9750"), rounded)
  }
}
