package passenger.profile.passenger_buy_car

import java.io.File
import java.nio.file.{Files, Paths}

import org.apache.spark.SparkContext
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

import scala.collection.JavaConverters._

class PassengerBuyCarClassifierTest {

  @Test
  def buyCarClassifierFetchesBuildsFeaturesTrainsAndScoresTheLabelZeroRows(): Unit = {
    JobTest.hive("stubs/classifiers.sql")
    // The paths of conf/passenger_buy_car_config, which the job reads from the working directory.
    val dir = "out/classifiers/passenger_buy_car"
    JobTest.clean(dir)
    // The job leaves its context running.
    def run(action: String): Unit = try PassengerBuyCarClassifier.main(Array("--action", action, "--vdate", "20160930",
      "--three_month_ago_date", "20160630", "--six_month_ago_date", "20160330", "--two_days_ago_date", "20160928"))
    finally SparkContext.getOrCreate().stop()

    run("1")
    val origin = JobTest.lines(dir + "/origin")
    assertEquals((1 to 36).map("139%08d".format(_)).toList, origin.map(_.split("\t")(0)))
    assertTrue(origin.forall(_.split("\t").length == 22))
    // Orders of six months (fee, business fee, weekend orders), of three months (hours, destinations),
    // of the last two days (active); a car owner listed twice; unknown gender, age and apps.
    assertTrue(origin.contains("13900000001\t1\t1\t-1\t3\t4\t73.6\t26.0\t0\t0\t0\t2\t0\t0\t0\t0\t12_autohome\t44_guazi\txxx\txxx\txxx\txxx"))
    assertTrue(origin.contains("13900000012\t0\t1\t1\t3\t1\t111.5\t0.0\t1\t0\t1\t2\t3\t0\t0\t0\txxx\txxx\txxx\txxx\txxx\txxx"))
    assertTrue(origin.contains("13900000029\t0\t0\t1\txxx\t2\t77.0\t0.0\t1\t0\t1\t0\t0\t0\t0\t0\t21_meituan\t9_qq\t12_autohome\txxx\txxx\txxx"))

    run("2")
    val ds = JobTest.lines(dir + "/ds")
    assertEquals(36, ds.size)
    // One order in a column weighs log(2), more than none.
    assertTrue(ds.contains("13900000001\t1\t1 2:1 5:1 11:1 13:" + math.log(73.6) + " 14:" + math.log(26.0) +
      " 18:" + math.log(3) + " 22:1 37:1 69:1"))
    assertTrue(ds.contains("13900000012\t1\t0 1:1 5:1 8:1 13:" + math.log(111.5) + " 15:" + math.log(2) + " 17:" + math.log(2) +
      " 18:" + math.log(3) + " 19:" + math.log(4) + " 22:1"))
    // 18 active negatives are fewer than 9 active positives times 2: all stay.
    assertEquals(ds.filter(_.split("\t")(1) == "1").map(_.split("\t")(2)).sorted, JobTest.lines(dir + "/train_ds"))
    assertTrue(new File(dir + "/model/metadata").isDirectory)

    run("3")
    val scores = JobTest.lines(dir + "/predict").map(_.split("\t"))
    assertEquals((11 to 36).map("139%08d".format(_)).toList, scores.map(_(0)).toList)
    assertTrue(scores.forall(s => s(1).toDouble >= 0 && s(1).toDouble <= 1))

    // Without a threshold in the settings the default one stays.
    val conf = Paths.get("conf/passenger_buy_car_config")
    val settings = Files.readAllLines(conf)
    try {
      Files.write(conf, settings.asScala.filterNot(_.startsWith("threashold=")).asJava)
      run("0")
    } finally Files.write(conf, settings)
  }
}
