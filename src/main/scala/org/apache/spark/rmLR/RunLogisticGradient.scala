/*
 * Computes the gradient and loss for the first training sample twice and logs both. The first run
 * uses LogisticGradient2 with the loaded initial weights. The second uses MLlib's LogisticGradient
 * with a hand-built weight vector.
 */
package org.apache.spark.rmLR

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.optimization.LogisticGradient

import org.apache.log4j.{Level, Logger}
import log.SimpleLogger

object RunLogisticGradient {

  def main (args: Array[String]) {

    val conf = new SparkConf().setAppName("LogisticGradientTest")
    val sc = new SparkContext(conf)

    Logger.getRootLogger.setLevel(Level.ERROR)

    val (numClasses, numFeatures, numWElements, training, test, initialWeightsWithIntercept, matGamma ) = RmLogRegUtils.loadMultiClassSamples(sc)

    // Training elements are (label, features) pairs; an empty training set makes take(1)(0) throw.
    val oneDataInst = training.take(1)(0)._2
    val oneLabel = training.take(1)(0)._1

    SimpleLogger.info(s"LogisticGradientTest:")
    val (grad, loss) = (new LogisticGradient2(numClasses)).compute(oneDataInst, oneLabel, initialWeightsWithIntercept)
    SimpleLogger.info(s"gradient: ${grad.toString}")
    SimpleLogger.info(s"loss: ${loss.toString}")

    SimpleLogger.info(s"LogisticGradient (baseline):")
    // Example: with numWElements=10 and numFeatures=3, the array has 6 zeros, and indices 1 and 5
    // are set to 1.0.
    var initWeightsArray2 = Array.fill[Double](numWElements - numFeatures - 1)(0.0)
    initWeightsArray2(math.ceil(numWElements / 2).toInt - (numFeatures + 1)) = 1.0
    initWeightsArray2(numWElements - 1 - (numFeatures + 1)) = 1.0
    val initialWeightsWithIntercept2 = Vectors.dense(initWeightsArray2)
    SimpleLogger.info(initialWeightsWithIntercept2.toString)
    val (grad2, loss2) = (new LogisticGradient(numClasses)).compute(oneDataInst, oneLabel, initialWeightsWithIntercept2)
    SimpleLogger.info(s"gradient: ${grad2.toString}")
    SimpleLogger.info(s"loss: ${loss2.toString}")

  }
}
