/*
 * Runs each of the four rmLR driver mains, captures the lines they log, and checks the numbers
 * parsed from them against values worked out by hand from the first training row. The fields build
 * that reference: the row with its bias 1, the three class margins, their softmax, the plain
 * multinomial loss and the drivers' Snk. The helpers pull numbers out of "prefix value" lines and
 * "[a,b,...]" vectors, and assertClose checks the lengths before it compares element by element to
 * 1e-9.
 */
package org.apache.spark.rmLR

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import passenger.profile.stable.age_ensemble.AgeEnsembleSample.{logged, stopSpark}

/**
  * The four drivers on data/mllib/sample_multiclass_classification_data.txt: 3 classes, 4 features.
  * Its first training row is "1 1:0.17 2:0.01 3:-0.45 4:0.21", and the initial weights (3 blocks of
  * 5, the bias last) give it the margins 0, -0.45 (feature 3) and 1 (bias).
  */
class RmLRDriversTest {

  val row = Array(0.17, 0.01, -0.45, 0.21, 1.0)
  val margins = Array(0.0, -0.45, 1.0)
  /**
   * Softmax of the margins: exp gives 1, 0.638 and 2.718, which sum to 4.356, so the probabilities
   * are about 0.230, 0.146 and 0.624.
   */
  val probs: Array[Double] = margins.map(math.exp).map(_ / margins.map(math.exp).sum)
  /**
   * Log-sum-exp minus the margin of the true class, label 1: about 1.472 + 0.45 = 1.922.
   */
  val hardLoss: Double = math.log(margins.map(math.exp).sum) - margins(1)
  // row 1 of the drivers' matGamma
  val snk: Double = 0.1 * probs(0) + 1.0 * probs(1)

  /**
   * Spark is stopped in finally, so a failing driver does not leave a context behind for the next
   * test.
   */
  def run(main: Array[String] => Unit): List[String] = try logged(main(Array())) finally stopSpark()

  def value(log: List[String], prefix: String): List[Double] =
    log.filter(_.startsWith(prefix)).map(_.stripPrefix(prefix).trim.toDouble)

  def vector(line: String): Array[Double] = line.substring(line.indexOf('[') + 1, line.lastIndexOf(']')).split(",").map(_.toDouble)

  def assertClose(expected: Seq[Double], actual: Seq[Double]): Unit = {
    assertEquals(expected.size, actual.size)
    expected.zip(actual).foreach { case (e, a) => assertEquals(e, a, 1e-9) }
  }

  @Test
  def logisticGradientTwoMatchesMllibsWithAPivotBlock(): Unit = {
    val log = run(RunLogisticGradient.main)
    assertClose(List(hardLoss, hardLoss), value(log, "loss:"))
    val gradients = log.filter(_.startsWith("gradient:")).map(vector)
    // Each class block is the row scaled by that class's probability minus 1 for the true class;
    // for block 1 the factor is about 0.146 - 1 = -0.854.
    val expected = (0 until 3).flatMap(k => row.map(_ * (probs(k) - (if (k == 1) 1.0 else 0.0))))
    assertClose(expected, gradients(0))
    // The second gradient has no class 0 block, so only the last two blocks of 5 are compared.
    assertClose(expected.drop(5), gradients(1))
  }

  @Test
  def rmLogRegGradientLogsMarginsSnkAndBothLosses(): Unit = {
    val log = run(RunRmLogRegGradient.main)
    val data = log.dropWhile(_ != "data: ").slice(1, 6).map(_.split(", ")(1).trim.stripSuffix(";").toDouble)
    assertClose(row, data)
    // margins shifted by the largest one
    assertClose(margins.map(_ - 1.0), log.dropWhile(!_.startsWith("margins:")).slice(1, 4).map(_.stripSuffix(", ").toDouble))
    assertClose(List(snk), value(log, "Snk:"))
    assertClose(List(hardLoss), value(log, "loss (baseline):"))
    assertClose(List(-math.log(snk)), value(log, "loss:"))
  }

  @Test
  def rmLogRegLbfgsLowersTheLossAndShortensWeightsAgainstClassZero(): Unit = {
    val log = run(RmLogRegLBFGS.main)
    val losses = log.dropWhile(_ != "Loss of each step in training process").drop(1).takeWhile(!_.startsWith("slim")).map(_.toDouble)
    assertTrue(losses.size > 2 && losses.last < losses.head / 2)
    val weights = log.find(_.startsWith("Final weights with intercept: ")).get
      .stripPrefix("Final weights with intercept: DenseVector(").takeWhile(_ != ')').split(", ").map(_.toDouble)
    val slim = vector(log.find(_.startsWith("slimWeightsArray: 10: ")).get)
    assertEquals(10, slim.length)
    // Each slim weight is class 1's weight minus class 0's weight for the same feature or bias.
    assertClose((0 until 5).map(i => weights(5 + i) - weights(i)), slim.take(5))
    assertTrue(value(log, "Precision =").head >= 0.9)
  }

  @Test
  def rmLogRegSolverAlternatesUntilWeightsSettle(): Unit = {
    val log = run(RunRmLogRegSolver.main)
    val diffs = log.filter(_.startsWith("Iter: ")).map(_.split("diffPct: ")(1).toDouble)
    assertTrue(diffs.size > 1 && diffs.last < 1e-3)
    // the last Gamma, 3 by 3
    assertEquals(List(3, 3, 3), log.drop(log.lastIndexOf("matGamma:") + 1).take(3).map(vector(_).length))
    assertEquals(10, vector(log.find(_.startsWith("slimWeightsArray: 10: ")).get).length)
  }
}
