package passenger.profile.stable.age_ensemble

import java.io.File

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import passenger.profile.stable.age_ensemble.AgeEnsembleSample._
import passenger.profile.stable.age_ensemble.model.{RunModelEnsemble, RunModelEnsembleShort}
import testutil.JobTest

class AgeLabelPropagationTest {

  val out = "target/test-out/age_ensemble"

  def oneHot(level: Int): String = (1 to 5).map(k => if (k == level) "1.00" else "0.00").mkString(",")

  /** pid, level, code lines of the ensemble jobs: a given label where the passenger has one. */
  def checkPredictions(dir: String): Unit = {
    val rows = JobTest.lines(dir).map(_.split("\t")).map(r => (r(0).toLong, r(1), r(2).toInt))
    assertEquals(600, rows.size)
    assertEquals(Map(1 -> 447, 2 -> 48, 3 -> 3, 4 -> 2, 5 -> 100), rows.groupBy(_._3).mapValues(_.size))
    // given labels (1: with features, 3: without), level 1 among them
    rows.filter(r => r._3 == 1 || r._3 == 3).foreach(r => assertEquals(s"${level(r._1)}.0", r._2))
    assertEquals(90, rows.count(r => r._3 == 1 && r._2 == "1.0"))
    // predicted by the models (2: with the LP label, 5: without): mostly the level of the app
    val predicted = rows.filter(r => r._3 == 2 || r._3 == 5)
    assertTrue(predicted.count(r => r._2 == s"${level(r._1)}.0") >= 0.8 * predicted.size)
  }

  @Test
  def propagatesUntilNoLabelChangesThenEnsemblePredictsEveryPassenger(): Unit = {
    tables
    JobTest.clean(out + "/lp", "/user/rd/dm/jdoe/age")
    // a round folder as an earlier run left it
    new File("/user/rd/dm/jdoe/age/age_semi/result_1").mkdirs()
    val log = try logged(AgeLabelPropagation.main(lpArgs(out + "/lp"))) finally stopSpark()

    // rounds stop once no label changes: the change counts, each once a round, and the saved rounds
    val changes = log.filter(_.startsWith("label改变的数目为")).map(_.split(" ").last.toInt)
    assertEquals(List(56, 6, 4, 0), changes)
    assertEquals(List(true, true, true, true, false),
      (1 to 5).map(k => new File(s"/user/rd/dm/jdoe/age/age_semi/result_$k/part-00000").exists).toList)

    // graph passengers 0 to 199: 120 fixed labels, 80 propagated; test set and all labels one-hot
    val labels = JobTest.lines(out + "/lp/labels").map(_.split("\t"))
    assertEquals(200, labels.size)
    val (fixed, propagated) = labels.partition(_(1) == "true")
    assertEquals(120, fixed.size)
    fixed.foreach(f => assertEquals(List(oneHot(level(f(0).toLong)), level(f(0).toLong).toString, "1.0"), f.drop(2).toList))
    assertEquals(75, propagated.count(p => p(3) == level(p(0).toLong).toString))
    val test = JobTest.lines(out + "/lp/test").map(_.split("\t"))
    assertEquals(30, test.size)
    test.foreach(t => assertEquals(oneHot(level(t(0).toLong)), t(1)))
    val source = JobTest.lines(out + "/lp/source").map(_.split("\t"))
    assertEquals((0 until 600).filter(_ % 4 != 3).map(13912000L + _).toSet, source.map(_(0).toLong).toSet)
    source.foreach(s => assertEquals(level(s(0).toLong).toString, s(2)))

    // the ensemble on these labels, then its short rerun from the saved work
    val work = out + "/work"
    def args(output: String) = Array("--workDir", work, "--inputApps", sql("apps"), "--inputPassenger", sql("passenger"),
      "--labeledIns", work + "/labeledIns", "--testLabels", out + "/lp/test", "--inputLabels", out + "/lp/labels",
      "--inputLabelsObj", out + "/lp/labels_obj", "--rawLabels", out + "/lp/source", "--insPath", work + "/features",
      "--output", output, "--nSampling", "1", "--maxIters", "1", "--lbfgsMaxIters", "10", "--nPartitions", "2")
    JobTest.clean(work, out + "/ensemble", out + "/ensemble_short")
    try RunModelEnsemble.main(args(out + "/ensemble")) finally stopSpark()
    checkPredictions(out + "/ensemble")
    JobTest.clean(work + "/predAndLabels", work + "/modelsArray", work + "/gammaArray")
    try RunModelEnsembleShort.main(args(out + "/ensemble_short")) finally stopSpark()
    checkPredictions(out + "/ensemble_short")
  }
}
