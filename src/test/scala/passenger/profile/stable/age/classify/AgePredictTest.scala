/*
 * Loads the Hive tables of stubs/age_classify.sql, writes a two-line semi-supervised input and
 * runs AgePredict.main on file and SQL sources. It then checks the labeled instances, the
 * instances of every pid and the predicted level with its score. The SparkContext that main leaves
 * running is stopped in finally, so later tests in the JVM can start their own.
 */
package passenger.profile.stable.age.classify

import java.io.{File, PrintWriter}

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class AgePredictTest {

  @Test
  def writesTheInstancesAndTheLevelOfEveryPassenger(): Unit = {
    JobTest.hive("stubs/age_classify.sql")
    val out = "target/test-out/age_classify"
    // Spark refuses to save into an existing directory, so every output folder from an earlier run
    // is removed first.
    JobTest.clean(s"$out/semi_in", s"$out/ins", s"$out/labeled_ins", s"$out/age")
    new File(s"$out/semi_in").mkdirs()
    val semi = new PrintWriter(s"$out/semi_in/part-00000", "UTF-8")
    // Each line has the pid, five level probabilities, the level and its probability. 2003's line
    // turns into the features semi_1 to semi_5, as the ins(2) check shows.
    try semi.print("2003\t0.10,0.10,0.10,0.60,0.10\t4\t0.6\n2010\t0.10,0.10,0.10,0.10,0.60\t5\t0.6\n")
    finally semi.close()
    val data = "stubs/data/age_classify"
    try AgePredict.main(Array("--inputGame", s"$data/game.txt", "--inputApp", s"$data/app.txt",
      "--inputLabel", s"$data/label.txt", "--inputPOI", s"$data/poi.txt",
      "--inputConsume", "select pid, name, weight from dm.age_consume",
      "--inputPassenger", "select pid, phone from dm.age_passenger", "--inputSEMI", s"$out/semi_in",
      "--insPath", s"$out/ins", "--labledIns", s"$out/labeled_ins", "--output", s"$out/age"))
    finally SparkContext.getOrCreate().stop()
    val labeled = JobTest.lines(s"$out/labeled_ins")
    // Only seven of the thirteen pids carry a label, and the first field of each line is the pid.
    assertEquals(List("2001", "2002", "2005", "2006", "2009", "2011", "2012"), labeled.map(_.split("\t")(0)))
    assertEquals("2001\t4\tapp_201,taxi,0.8 app_202,mail,0.5 office,office,2.0 mall,mall,1.0 consume_high,consume_high,0.9",
      labeled.head)
    // Index 3 is 2006, the fourth labeled pid in sorted order.
    assertEquals("2006\t2\tgame_101,chess,0.8 game_102,cards,0.4 park,park,1.0 hospital,hospital,1.732051", labeled(3))
    // Phone 13900002099 has no pid and the POI line "bad" no numeric pid; 2013 has an app line
    // with the phone alone, so no feature.
    val ins = JobTest.lines(s"$out/ins")
    // Instances are written for every pid from 2001 to 2013, labeled or not.
    assertEquals((2001 to 2013).map(_.toString).toList, ins.map(_.split("\t")(0)))
    assertEquals("2003\tapp_201,taxi,0.7 app_202,mail,0.3 consume_high,consume_high,0.7 semi_1,semi_1,0.1 " +
      "semi_2,semi_2,0.1 semi_3,semi_3,0.1 semi_4,semi_4,0.6 semi_5,semi_5,0.1", ins(2))
    // The app name "news, daily" is written without its comma and space.
    assertEquals("2004\tapp_205,news__daily,0.4 office,office,1.732051", ins(3))
    // 2013 keeps its line with an empty feature list after the tab.
    assertEquals("2013\t", ins(12))
    // The score is the probability of the level given, the last level (5) included.
    val age = JobTest.lines(s"$out/age").map { line =>
      // The score is rounded to two places so the comparison does not depend on the last digits of
      // the double.
      val Array(pid, level, score) = line.split("\t")
      s"$pid\t$level\t${"%.2f".format(score.toDouble)}"
    }
    // 2013, with no features, is absent: twelve pids get a level, written as a double such as 4.0.
    assertEquals(List("2001\t4.0\t1.00", "2002\t4.0\t1.00", "2003\t4.0\t1.00", "2004\t4.0\t1.00",
      "2005\t2.0\t1.00", "2006\t2.0\t1.00", "2007\t2.0\t0.97", "2008\t1.0\t0.98", "2009\t5.0\t1.00",
      "2010\t5.0\t0.99", "2011\t5.0\t1.00", "2012\t1.0\t1.00"), age)
  }
}
