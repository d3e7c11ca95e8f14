/*
 * Predicts a class from a multinomial logistic regression model's dense weights, taking class 0 as
 * the zero-margin reference and returning the best class with its softmax probability.
 */
package passenger.profile.stable.age.classify.model

import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.linalg.{Vector, DenseVector}

/**
  * 模型操作类
  *
  */
object ModelTools {

  /**
    * LR进行预测
    *
    */
  def predict(model:LogisticRegressionModel, dataMatrix: Vector): (Double, Double) = {

    // Weights per non-reference class, stored class by class; 8 weights with 3 classes give 4.
    val dataWithBiasSize: Int = model.weights.size / (model.numClasses - 1)
    val weightsArray: Array[Double] = model.weights match {
      case dv: DenseVector => dv.values
      case _ =>
        throw new IllegalArgumentException(
        s"weights only supports dense vector but got type ${model.weights.getClass}.")
    }

    var bestClass = 0
    var maxMargin = 0.0
    var marginSum = 0.0
    val withBias = (dataMatrix.size + 1) == dataWithBiasSize
    var marginArr = Array(0.0, 0.0, 0.0, 0.0)
    (0 until model.numClasses - 1).foreach { i =>
      var margin = 0.0

      (0 to dataMatrix.size - 1).foreach { index =>
        val value = dataMatrix(index)
        if (value != 0.0) margin += value * weightsArray((i * dataWithBiasSize) + index)
      }
      // Intercept is required to be added into margin.
      if (withBias) {
        margin += weightsArray((i * dataWithBiasSize) + dataMatrix.size)
      }
      marginSum += math.exp(margin)
      marginArr(i) = margin
      // Starting from 0.0, class 0 wins unless a margin is positive; ties keep the earlier class.
      if (margin > maxMargin) {
        maxMargin = margin
        bestClass = i + 1
      }
    }

    var score = 0.0
    // The 1.0 is exp(0) for class 0; margins 1 and -1 give e/(1+e+1/e) ≈ 0.67 for class 1.
    score = math.exp(maxMargin) / (1.0 + marginSum)
    (bestClass.toDouble, score)
  }

}
