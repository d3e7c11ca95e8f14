package org.apache.spark.rmLR

import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.linalg.{Vectors, Vector, BLAS}
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import breeze.numerics.{floor => bFloor}
import log.SimpleLogger
import scala.util.control.Breaks._

class RmLogRegSolver(numClasses: Int, data: RDD[(Double, Vector)]) extends Serializable {

  def updateGamma(weightsWithIntercept: Vector, matGamma: Array[Vector]): Unit = {
    /* ------------------- update Gamma -------------------
    * Gamma_kj = \sum_{i | k_i = k} q_ij / \sum_{i} q_ij
    * where k is the label index, j is the value index
    * q_ij is computed using new weights (computed in runLBFGS) and old Gamma (initialized or read from last iter)
    * also note that q_ij's are computed only for noisy samples
    */
    val qtyRDD = computeQty(weightsWithIntercept, matGamma)

    // sum of each q_i element-wise by label (k)
    var qtyRDDByLabel = qtyRDD.reduceByKey{case (v1, v2) =>
      // Sums into a fresh vector so neither input vector is mutated.
      val sumVec = Vectors.zeros(v1.size)
      BLAS.axpy(1.0, v1, sumVec)
      BLAS.axpy(1.0, v2, sumVec)
      sumVec
    }

    // sum of each q_i element-wise overall
    val sumsVecRDD = qtyRDDByLabel.map(x => (0, x._2)).reduceByKey{case (v1, v2) =>
      val sumVec = Vectors.zeros(v1.size)
      BLAS.axpy(1.0, v1, sumVec)
      BLAS.axpy(1.0, v2, sumVec)
      sumVec
    }.map(x => x._2)
    // Every row was keyed to 0, so this holds the single column-sum vector; it throws if there are
    // no noisy samples.
    val sumsVec = Vectors.dense(sumsVecRDD.take(1)(0).toArray)

    // element-wise divide by sumsVec, to get updated Gamma
    qtyRDDByLabel = qtyRDDByLabel.map{case (label, values) =>
      val gammaRow = Array.fill(sumsVec.size)(0.0)
      values.foreachActive{case (index, value) =>
        gammaRow(index) = value / sumsVec(index)
      }
      (label, Vectors.dense(gammaRow))
    }
    // Rows are written in place by label, so a class with no noisy samples keeps its previous
    // Gamma row.
    qtyRDDByLabel.take(numClasses).foreach{case (index, value) =>
      matGamma(index) = value
    }
  }

  def computeQty(weightsWithIntercept: Vector, matGamma: Array[Vector]): RDD[(Int, Vector)] = {
    val qtyRDD = data
      .filter{case (label, features) => bFloor(label) != label} // keep noisy samples only
      .map{case (label, features) =>
      // The integer part is the observed class and any fractional part marks the sample as noisy,
      // e.g. 1.1 gives kLabel 1.
      val kLabel = math.floor(label).toInt // get original label
      val rmLogRegGrad = new RmLogRegGradient(numClasses, matGamma)
      val (margins, expMargins, sumExpMargins) = rmLogRegGrad.computeMargins(features, label, weightsWithIntercept)
      val labelSnk = rmLogRegGrad.computeSnk(expMargins, kLabel)
      val normalizedExpMargins = Array.fill(expMargins.size)(0.0)
      expMargins.foreachActive{case (index, value) =>
        normalizedExpMargins(index) = value * matGamma(kLabel)(index) / (sumExpMargins * labelSnk)
      }
      (kLabel, Vectors.dense(normalizedExpMargins))
    }
    qtyRDD
  }

  def alternatingMin(initialWeightsWithIntercept: Vector, initialMatGamma: Array[Vector], maxIters: Int,
                     lbfgsMaxIters: Int, convTol: Double): (Vector, Array[Vector]) = {
    var weightsWithIntercept = initialWeightsWithIntercept
    // updateGamma writes into matGamma, so the caller's initial vectors are copied rather than
    // shared.
    val matGamma = new Array[Vector](initialMatGamma.length)
    for (idx <- initialMatGamma.indices) {
      matGamma(idx) = initialMatGamma(idx).copy
    }

    var iter = 0
    breakable {
      // Because of <=, this runs at most maxIters + 1 rounds.
      while (iter <= maxIters) {
        // run LBFGS optimizer to update weightsWithIntercept
        val (weightsWithInterceptSol, lbfgsLossHistory) = RmLogRegLBFGS
          .runLBFGS(data, numClasses, matGamma, weightsWithIntercept, maxNumIterations = lbfgsMaxIters)

        // check convergence
        val weightsDiff = Vectors.zeros(weightsWithIntercept.size)
        BLAS.axpy(-1.0, weightsWithInterceptSol, weightsDiff)
        BLAS.axpy(1.0, weightsWithIntercept, weightsDiff)
        // Relative L2 change of the weights, e.g. a diff norm of 0.01 against a weight norm of 10
        // gives 0.001.
        val diffPct = Vectors.norm(weightsDiff, 2) / Vectors.norm(weightsWithIntercept, 2)
        SimpleLogger.info(s"Iter: $iter, diffPct: $diffPct")
        weightsWithIntercept = weightsWithInterceptSol

        // Gamma is refreshed even on the converging round, so the returned matGamma matches the
        // returned weights.
        updateGamma(weightsWithIntercept, matGamma)
        SimpleLogger.info(s"weights: ${weightsWithIntercept.toBreeze(0 until 10).toDenseVector}}")
        SimpleLogger.info(s"matGamma:")
        matGamma.foreach(x => SimpleLogger.info(x.toString))

        if (diffPct < convTol) {
          break()
        }
        iter += 1
      }
    }
    (weightsWithIntercept, matGamma)
  }

}

object RunRmLogRegSolver {
  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("RmLogRegGradientTest")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)

    // load multi-class sample data
    val (numClasses, numFeatures, numWElements, training, test, initialWeightsWithIntercept, initialMatGamma)
    = RmLogRegUtils.loadMultiClassSamples(sc)

    // add noise to training data
    val training1 = training.map{case (label, features) =>
        var label2 = label
        // Every even label gets the +0.1 mark, flipped or not: 2 stays 2.1 or becomes 0.1, and 0
        // stays 0.1 or becomes 1.1.
        if (label % 2 == 0) {
          if (scala.util.Random.nextDouble() < 0.05) { // add noise with probability 0.05
            label2 += 1
            label2 %= 3
            SimpleLogger.info(s"noise added: $label -> $label2!")
          }
          (label2 + 0.1, features)
        } else {
          (label2, features)
        }
    }.cache()
    SimpleLogger.info(s"Size of training data set: ${training1.count()}")

    val solver: RmLogRegSolver = new RmLogRegSolver(numClasses, training1)

    // run alternative minimization algo
    val (weightsWithIntercept, matGamma1) = solver
      .alternatingMin(initialWeightsWithIntercept, initialMatGamma, 50, 100, 1E-3)

    val slimWeightsVector = RmLogRegUtils
      .shortenWeights(weightsWithIntercept, numClasses, numFeatures, numWElements)

    // run test
    RmLogRegUtils.computePredMetrics(slimWeightsVector, numClasses, numFeatures + 1, test)
  }
}
