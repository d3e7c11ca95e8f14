package passenger.profile.stable.sex.classify

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class SexSemiTest {

  @Test
  def spreadsTheKnownSexesOverTheContactGraph(): Unit = {
    JobTest.hive("stubs/features.sql")
    JobTest.clean("target/test-out/features/sex")
    try SexSemi.main(Array("--corData", "select phone, frnd_phone_no, sim from dm.contact_relation",
      "--passengerInfo", "select pid, phone from dm.contact_passenger",
      "--cardidInfo", "select pid, substr(cardid, 17, 1) from dm.passenger_cardid",
      "--sexInfo", "select pid, sex from dm.passenger_sex_label", "--maxIterations", "10", "--minThreshold", "0",
      "--output", "target/test-out/features/sex"))
    finally SparkContext.getOrCreate().stop()
    // Cliques 1-2-3-4 and 5-6-7-8 (8 knows 6 and 7 only) joined by 4-5. Known: 1 male by its card
    // (over its sex label), 2 male, 5 female by its card, 6 female; the split holds 1 out as test.
    // Round 1 changes 7 and 8 to female, round 2 changes nothing and ends the loop; 4 ends male.
    assertEquals(List("1\t0\t1.0\t1.0,0.0", "2\t0\t1.0\t1.0,0.0", "3\t0\t0.6875\t0.6875,0.3125", "4\t0\t0.55\t0.55,0.45",
      "5\t1\t1.0\t0.0,1.0", "6\t1\t1.0\t0.0,1.0", "7\t1\t0.8541666666666666\t0.14583333333333331,0.8541666666666666",
      "8\t1\t0.8055555555555556\t0.19444444444444445,0.8055555555555556"), JobTest.lines("target/test-out/features/sex"))
  }
}
