/*
 * Computes per-instance loss and gradient for a multinomial logistic model in which a label with a
 * fractional part marks a soft instance. Integer labels are delegated to LogisticGradient2. For a
 * soft label, the integer part picks a row of matGamma, and the loss is the negative log of that
 * row's dot product with the softmax class probabilities. Weights and gradients are flat vectors
 * of numClasses consecutive blocks, each data.size long. A main method loads samples and logs each
 * helper's output on one training instance.
 */
package org.apache.spark.rmLR

import scala.math.{exp, pow}

import org.apache.spark.mllib.linalg.{DenseVector => SDV, Vector => SV, Vectors}
import org.apache.spark.mllib.optimization.Gradient
import org.apache.spark.mllib.linalg.BLAS.{axpy, dot}

class RmLogRegGradient(numClasses: Int, matGamma: Array[SV]) extends Gradient {

  /**
   * Starts from a zero vector, so the returned gradient holds only this instance's contribution.
   */
  override def compute(data: SV, label: Double, weights: SV): (SV, Double) = {
    val gradient = Vectors.zeros(weights.size)
    val loss = compute(data, label, weights, gradient)
    (gradient, loss)
  }

  override def compute(data: SV, label: Double, weights: SV, cumGradient: SV): Double = {
    var loss = 0.0
    val dataSize = data.size
    // Flooring gives the gamma row for a soft label, e.g. 2.1 becomes 2.
    val kLabel = math.floor(label).toInt

    // Weights must hold exactly numClasses blocks of data.size, e.g. 3 classes of 4 features need
    // 12 entries.
    require(weights.size % dataSize == 0 && numClasses == weights.size / dataSize)

    if (math.floor(label) == label) {
      // this data instance is a hard label
      loss = new LogisticGradient2(numClasses).compute(data, label, weights, cumGradient)
    } else {
      // this data instance is a soft label
      val label2 = math.floor(label)
      // The gradient is added in place into the dense backing array, so a sparse cumGradient is
      // rejected.
      val cumGradientArray = cumGradient match {
        case dv: SDV => dv.values
        case _ => throw new IllegalArgumentException(s"cumGradient only supports dense vector but got type ${cumGradient.getClass}.")
      }
      val (margins, expMargins, sumExpMargins) = computeMargins(data, label2, weights)
      val labelSnk = computeSnk(expMargins, kLabel)
      for (i <- 0 until numClasses) {
        // One multiplier serves every feature of class i: entry (i, j) grows by multiplier times
        // feature j.
        val multiplier = computeMultiplier(data, kLabel, i, expMargins, sumExpMargins, labelSnk)
        data.foreachActive { (index, value) =>
          if (value != 0.0) {
            // Same block offset as the weight layout used in computeMargins.
            val pos = i * dataSize + index
            cumGradientArray(pos) += multiplier * value
          }
        }
      }
      // A zero labelSnk makes the loss infinite.
      loss = -1.0 * math.log(labelSnk)
    }
    loss
  }

  def computeMargins(data: SV, label: Double, weights: SV): (Array[Double], SV, Double) = {
    val dataSize = data.size
    val weightsArray = weights match {
      case dv: SDV => dv.values
      case _ => throw new IllegalArgumentException(s"weights only supports dense vector but got type ${weights.getClass}.")
    }
    var marginY = 0.0
    var maxMargin = Double.NegativeInfinity
    var maxMarginIndex = 0

    // Each margin is the data vector dotted with class i's block of weights.
    val margins = Array.tabulate(numClasses)(i => {
      var margin = 0.0
      data.foreachActive { (index, value) =>
        if (value != 0.0) {
           margin += value * weightsArray((i * dataSize) + index)
        }
      }
      if (i == label.toInt) marginY = margin
      if (margin > maxMargin) {
        maxMargin = margin
        maxMarginIndex = i
      }
      margin
    })

    val expMargins = Array.fill(numClasses)(0.0)
    var sumExpMargins = 0.0
    // shift positive margins by the maximum to avoid over-flow in exp
    if (maxMargin > 0) {
      for (i <- 0 until numClasses) {
        margins(i) -= maxMargin
        expMargins(i) = exp(margins(i))
        sumExpMargins += expMargins(i)
      }
    } else {
      for (i <- 0 until numClasses) {
        expMargins(i) = exp(margins(i))
        sumExpMargins += expMargins(i)
      }
    }

    (margins, Vectors.dense(expMargins), sumExpMargins)
  }

  def computeMultiplier(data: SV,
                        kLabel: Int,
                        segment: Int,
                        expMargins: SV,
                        sumExpMargins: Double,
                        labelSnk: Double): Double = {
    val gammaLabel = matGamma(kLabel)
    val gammaDiff = Vectors.dense(Array.fill[Double](numClasses)(gammaLabel(segment)))
    // gammaDiff(j) becomes gamma_k(segment) minus gamma_k(j).
    axpy(-1.0, gammaLabel, gammaDiff)
    // The derivative of -log S with respect to margin s, where S = sum_j gamma_kj e_j / Z and Z is
    // the sum of the exponentials: -e_s * sum_j (gamma_ks - gamma_kj) e_j / (S * Z^2).
    val multiplier = -1.0 * dot(gammaDiff, expMargins) * expMargins(segment) / (labelSnk * pow(sumExpMargins, 2.0))
    multiplier
  }

  def computeSnk(expMargins: SV, k: Int): Double = {
    require(k < numClasses)
    // Recomputes the same sum that computeMargins returns as sumExpMargins.
    val denom = expMargins.toArray.sum
    val matGammak = matGamma(k)
    val probs = Vectors.zeros(numClasses)
    // probs becomes the softmax probabilities, so Snk is their gamma-weighted sum for row k.
    axpy(1 / denom, expMargins, probs)
    val Snk = dot(matGammak, probs)
    Snk
  }
}

object RunRmLogRegGradient {

  def main(args: Array[String]): Unit = {
    val conf = new org.apache.spark.SparkConf().setAppName("RmLogRegGradientTest")
    val sc = new org.apache.spark.SparkContext(conf)

    org.apache.log4j.Logger.getRootLogger.setLevel(org.apache.log4j.Level.ERROR)

    val (numClasses, numFeatures, numWElements, training, test, initialWeightsWithIntercept, matGamma) = RmLogRegUtils.loadMultiClassSamples(sc)
    log.SimpleLogger.info(initialWeightsWithIntercept.toString())

    // Each training element is a (label, features) pair.
    val oneDataInst = training.take(1)(0)._2
    val oneLabel = training.take(1)(0)._1
    log.SimpleLogger.info(s"data: ")
    oneDataInst.foreachActive {(index, value) =>
      log.SimpleLogger.info(s"$index, $value; ")
    }
    println()

    val testGrad = new RmLogRegGradient(numClasses, matGamma)

    // test computeMargins
    val (margins, expMargins, sumExpMargins) = testGrad.computeMargins(oneDataInst, oneLabel, initialWeightsWithIntercept)
    log.SimpleLogger.info("margins: " + margins.getClass)
    margins.foreach {elem =>
      log.SimpleLogger.info(s"$elem, ")
    }
    println()
    log.SimpleLogger.info(s"expMargins: $expMargins")

    // test computeSnk
    val oneSnk = testGrad.computeSnk(expMargins, 1)
    log.SimpleLogger.info(s"Snk: $oneSnk")
    log.SimpleLogger.info(s"log(Snk): ${math.log(oneSnk)}")

    // test computeMultiplier
    val multiplier = testGrad.computeMultiplier(oneDataInst, oneLabel.toInt, 1, expMargins, sumExpMargins, oneSnk)
    log.SimpleLogger.info(s"multiplier: $multiplier")

    // test compute
    val (gradVec, loss) = testGrad.compute(oneDataInst, oneLabel, initialWeightsWithIntercept)
    log.SimpleLogger.info(s"loss (baseline): $loss")
    log.SimpleLogger.info(s"gradient (baseline): $gradVec")

    // Adding 0.1 makes the label fractional, so this call takes the soft-label branch. For
    // example, 2.0 becomes 2.1 and still selects gamma row 2.
    val (gradVec2, loss2) = testGrad.compute(oneDataInst, oneLabel + 0.1, initialWeightsWithIntercept)
    log.SimpleLogger.info(s"loss: $loss2")
    log.SimpleLogger.info(s"gradient: $gradVec2")
  }

}
