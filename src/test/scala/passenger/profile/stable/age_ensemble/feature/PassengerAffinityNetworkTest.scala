package passenger.profile.stable.age_ensemble.feature

import java.io.File

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import passenger.profile.stable.age_ensemble.AgeEnsembleSample._
import testutil.JobTest

class PassengerAffinityNetworkTest {

  @Test
  def addsTheDotProductOfFrequentAppsToEachFriendsWeight(): Unit = {
    val out = "target/test-out/age_ensemble/network"
    tables
    JobTest.clean(out, "/user/rd/dm/jdoe/age/affinity_tmp", "/user/rd/dm/jdoe/age/networkFeatures")
    // the fixed work folders as an earlier run left them
    List("affinity_tmp", "networkFeatures").foreach(dir => new File(s"/user/rd/dm/jdoe/age/$dir").mkdirs())
    val edges = try {
      PassengerAffinityNetwork.main(lpArgs(out))
      SparkContext.getOrCreate().objectFile[(Long, Long, Double)](out + "/affinity").collect().toList.sorted
    } finally stopSpark()

    // apps of 500 passengers or more: wechat (all but 195 to 199), alipay (also not i % 10 = 0)
    def apps(i: Int): Option[Set[String]] =
      if (i >= 195 && i <= 199) None else Some(Set("wechat") ++ (if (i % 10 != 0) Set("alipay") else Set()))
    // friends with a pid and at most 2000 friends: i, i + 5 (3.0) and i, i + 1 (1.0), both ways
    val friends = (0 to 194).flatMap(i => List((i, i + 5, 3.0), (i + 5, i, 3.0))) ++
      (0 to 198).flatMap(i => List((i, i + 1, 1.0), (i + 1, i, 1.0)))
    val expected = friends.map { case (a, b, w) =>
      val weight = (apps(a), apps(b)) match {
        case (Some(x), Some(y)) => w + (x & y).size
        case _ => w
      }
      (13912000L + a, 13912000L + b, weight)
    }.toList.sorted
    assertEquals(expected, edges)
  }
}
