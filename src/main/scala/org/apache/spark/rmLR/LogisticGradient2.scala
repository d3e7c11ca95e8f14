package org.apache.spark.rmLR


import org.apache.spark.mllib.optimization.Gradient
import org.apache.spark.mllib.linalg.{ DenseVector, Vector, Vectors }

/**
 * This class computes the loss and the gradient for each sample from the multinomial
 * logistic loss function, without regularization, when there are multiple labels.
 *
 * This implementation is based on the code of LogisticGradient.
 *
 * In the multinomial logistic model, for K classes, a K by (N+1) dimensional matrix
 * is used to present a K-class logistic regression model, where N is the number of
 * features. The loss and the gradient are computed by Gradient.compute().
 * It can be used to find model parameters for class labels [0.0, 1.0, 2.0, ...].
 */
class LogisticGradient2(numClasses: Int)
  extends Gradient {

  /**
   * With the default of two classes, weights must be exactly twice the length of data.
   */
  def this() = this(2)

  //K-POINT:compute() will lend each row of data set to data in following two functions.
  override def compute(data: Vector, label: Double, weights: Vector): (Vector, Double) = {
    // compute() adds into the vector it is given, so starting from zeros yields this sample's
    // gradient alone.
    val gradient = Vectors.zeros(weights.size)
    val loss = compute(data, label, weights, gradient)
    (gradient, loss)
  }

  /*
   * K-POINT: dim(weights)=K*dim(data), data has been enlarged with constant 1.0 as last element to
   *  include intercept. the last element of each block is coefficient for intercept.
   *  margins(Array[Double]) has the length of numClasses.
   */
  override def compute(
    data: Vector,
    label: Double,
    weights: Vector,
    cumGradient: Vector): Double = {

    val dataSize = data.size
    //K-POINT: intercept is included in the weigths.
    require(weights.size % dataSize == 0 && numClasses == weights.size / dataSize)

    // Weights are read by flat index into the backing array, so only dense vectors are accepted.
    val weightsArray = weights match {
      case dv: DenseVector => dv.values
      case _ =>
        throw new IllegalArgumentException(
          s"weights only supports dense vector but got type ${weights.getClass}.")
    }

    // The gradient is accumulated in place into cumGradientArray.
    val cumGradientArray = cumGradient match {
      case dv: DenseVector => dv.values
      case _ =>
        throw new IllegalArgumentException(
          s"cumGradient only supports dense vector but got type ${cumGradient.getClass}.")
    }

    // Compute the margins for all classes from 0 to K-1 for the given data.
    var marginY = 0.0
    // Starting at negative infinity makes class 0 always set the first maximum.
    var maxMargin = Double.NegativeInfinity
    var maxMarginIndex = 0

    // K-POINT: For different k, this margin is different, the summation is only
    // over index, i. (x_1 \beta_k1 + x_2 \beta_k2 +...)
    val margins = Array.tabulate(numClasses) { i =>
      var margin = 0.0
      data.foreachActive { (index, value) =>
        // Class i owns the block starting at i * dataSize; with dataSize 4, class 2 and feature 1
        // read weight 9.
        if (value != 0.0) margin += value * weightsArray((i * dataSize) + index)
      }

      //K-POINT: the marginY is the margin of y_i category.
      // The max is tracked to avoid overflow of the exponential function.
      if (i == label.toInt) marginY = margin
      if (margin > maxMargin) {
        maxMargin = margin
        maxMarginIndex = i
      }
      margin //K-POINT: this is returned value for current MAP function.
    }

    /**
     * When maxMargin>0, the exponential function would overflow for very large margins.
     * Subtracting maxMargin from every margin gives the same ratios of probabilities,
     * so the margins are shifted and the loss is corrected by maxMargin afterwards.
     *
     * When maxMargin is less or equal to zero, there is no overflow issue and
     * the margins are left unshifted.
     */

    /**
     * K-POINT: With shifted margins and sum = \sum_k exp(margin_k - maxMargin),
     *
     * Loss = log(sum) - (margin_y - maxMargin)
     *
     * K-POINT: Gradient for block k = (exp(margin_k)/sum - I(y_i=k)) \cdot underline(x_i),
     *  where multiplier holds the scalar factor.
     */
    var sum = 0.0;
    // Example: margins [3, 1] become [0, -2], giving sum = 1 + e^-2 ≈ 1.135.
    if (maxMargin > 0) {
      for (i <- 0 until numClasses) {
        margins(i) -= maxMargin
        sum += math.exp(margins(i))
      }
    } else {
      for (i <- 0 until numClasses) { sum += math.exp(margins(i)) }
    }

    for (i <- 0 until numClasses) {
      // The softmax share is in (0, 1], so the multiplier lies in (-1, 1].
      val multiplier = math.exp(margins(i)) / sum - {
        if (label == i) 1.0 else 0.0
      }
      data.foreachActive { (index, value) =>
        if (value != 0.0) {
          val cur = (i * dataSize) + index
          // The gradient is added, not assigned, so repeated calls sum over samples. Zero features
          // leave their entries untouched.
          cumGradientArray(cur) += multiplier * value
        }
      }
    }

    val loss =
      // With margins [3, 1] and label 1, loss = log(1.135) - (1 - 3) ≈ 2.127.
      if (maxMargin > 0) math.log(sum) - (marginY - maxMargin)
      else math.log(sum) - marginY

    loss
  }
}
