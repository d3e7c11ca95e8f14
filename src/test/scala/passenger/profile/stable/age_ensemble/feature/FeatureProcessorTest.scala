package passenger.profile.stable.age_ensemble.feature

import java.io.{File, PrintWriter}

import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg.Vector
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import passenger.profile.stable.age_ensemble.AgeEnsembleSample._
import testutil.JobTest

class FeatureProcessorTest {

  val out = "target/test-out/age_ensemble/fp"

  def write(dir: String, lines: String*): Unit = {
    new File(s"$out/$dir").mkdirs()
    val writer = new PrintWriter(s"$out/$dir/part-00000", "UTF-8")
    try lines.foreach(writer.println) finally writer.close()
  }

  @Test
  def writesAppFeaturesOfEveryPassengerAndLabelsSemiLevelsApart(): Unit = {
    tables
    JobTest.clean(out)
    // label propagation outputs: test labels, flagged labels (a semi one for 13912011 and 13912197), all labels
    write("test", "13912000\t1.00,0.00,0.00,0.00,0.00\t1\t1.0", "13912001\t0.00,1.00,0.00,0.00,0.00\t2\t1.0")
    write("labels", "13912005\ttrue\t1.00,0.00,0.00,0.00,0.00\t1\t1.0", "13912011\tfalse\t0.10,0.60,0.10,0.10,0.10\t2\t0.6",
      "13912197\tfalse\t0.10,0.10,0.60,0.10,0.10\t3\t0.6")
    write("source", "13912005\t1.00,0.00,0.00,0.00,0.00\t1\t1.0", "13912006\t0.00,1.00,0.00,0.00,0.00\t2\t1.0",
      "13912011\t0.00,0.00,0.00,1.00,0.00\t4\t1.0")
    new File(out + "/labels_obj").mkdirs()
    val args = Array("--workDir", out, "--inputApps", sql("apps"), "--inputPassenger", sql("passenger"),
      "--labeledIns", out + "/labeledIns", "--testLabels", out + "/test", "--inputLabels", out + "/labels",
      "--inputLabelsObj", out + "/labels_obj", "--rawLabels", out + "/source", "--insPath", out + "/features",
      "--output", out + "/output", "--nPartitions", "2")
    var features: Map[Long, Vector] = null
    val log = try logged {
      FeatureProcessor.main(args)
      features = SparkContext.getOrCreate().objectFile[(Long, Vector)](out + "/features").collect().toMap
    } finally stopSpark()

    // apps of 100 passengers or more (all 8 of the sample) and the bias, for the 595 with apps
    def apps(i: Int): Set[String] = Set("wechat", "app_" + ((if (i % 7 == 0) i + 1 else i) % 5 + 1)) ++
      (if (i % 10 != 0) Set("alipay") else Set()) ++ (if (i % 3 == 0) Set("news") else Set())
    val passengers = (0 until 600).filter(i => i < 195 || i > 199)
    assertEquals(passengers.map(13912000L + _).toSet, features.keySet)
    passengers.foreach { i =>
      val vector = features(13912000L + i)
      assertEquals(9, vector.size)
      assertEquals(1.0, vector(8), 0.0)
      assertEquals(apps(i).size + 1, vector.toArray.count(_ == 1.0))
    }
    // one feature index for each app: as many distinct vectors as distinct app sets
    assertEquals(passengers.map(apps).distinct.size, features.values.toList.distinct.size)

    // labeled points: a hard label, the semi label (level + 0.1) before the raw one, no point without apps
    assertTrue(log.contains("Finished building labeled data: 3"))
    assertEquals(List("label 0.0\t1", "label 1.0\t1", "label 1.1\t1"), log.filter(_.startsWith("label ")).sorted)
  }
}
