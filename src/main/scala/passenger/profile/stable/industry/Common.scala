/*
 * Parses sparse text lines of the form "pid idx:val ..." into keyed sparse labeled points, and
 * scores a feature vector against a multinomial logistic regression model, returning the most
 * probable class with its softmax probability; the constants are shared by code that mixes in this
 * trait.
 */
package passenger.profile.stable.industry

import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.linalg.{Vector, Vectors, DenseVector}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel

trait Common {

  val MAX_INDUSTRY_NUM = 30
  val COMPANY_NAME_INDUSTRY_RATE = 1.0/22
  val ACTUAL_INDUSTRY_NUM = 13
  val TRAIN_INDUSTRY_NUM = 14
  val HIGH_CONFIDENT_PROB = 0.40
  val HIGH_CONFIDENT_PROB_VERSION2 = 0.15
  val EXT_PROB_THRESH = 0.50

  def generateLabelPoint(industryData: RDD[String], totalFeatureSize: Int): RDD[(String, LabeledPoint)] = {
    val parsedRdd = industryData.map { line =>
      val items = line.split(' ')
      val pid = items.head
      // Tokens after the id are split on ':', and empty tokens from repeated spaces are dropped;
      // for example "3:0.5" becomes (2, 0.5).
      val (indices, values) = items.tail.filter(_.nonEmpty).map { item =>
        val indexAndValue = item.split(':')
        val index = indexAndValue(0).toInt - 1 // Convert 1-based indices to 0-based.
        val value = indexAndValue(1).toDouble
        (index, value)
      }.unzip

      // check if indices are one-based and in ascending order
      var previous = -1
      var i = 0
      val indicesLength = indices.length
      while (i < indicesLength) {
        var current = indices(i)
        // A repeated or descending index makes require throw IllegalArgumentException, which fails
        // the Spark task processing that line.
        require(current > previous, "indices should be one-based and in ascending order")
        previous = current
        i += 1
      }
      (pid, indices.toArray, values.toArray)
    }
    val predictRdd =  parsedRdd.map {case (pid, indices, values) => 
      (pid, new LabeledPoint(1.0, Vectors.sparse(totalFeatureSize, indices, values)))}
    predictRdd 
  }

  /**
   * Returns the index of the most probable class and its probability
   * @param model model to predict
   * @param dataMatrix Data point with feature indices starting from 0
   */
  def predict(model: LogisticRegressionModel, dataMatrix: Vector): (Int, Double)= {
    // Weights are laid out as numClasses-1 consecutive blocks, one per non-reference class; class
    // 0 has an implicit margin of 0.
    val dataWithBiasSize: Int = model.weights.size / (model.numClasses - 1)
    val weightsArray: Array[Double] = model.weights match {
      case dv: DenseVector => dv.values
      case _ =>
        throw new IllegalArgumentException(s"weights only supports dense vector" +
          s" but got type ${model.weights.getClass}.")
    }
    var bestClass = 0
    var maxMargin = 0.0
    var marginSum = 0.0
    // When each block is one longer than the vector, its last weight is the intercept.
    val withBias = (dataMatrix.size + 1) == dataWithBiasSize
    (0 until model.numClasses - 1).foreach { i =>
      var margin = 0.0
      (0 to dataMatrix.size - 1).foreach { index =>
        val value = dataMatrix(index)
        if (value != 0.0) margin += value * weightsArray(i * dataWithBiasSize + index)
      }
      // Intercept is required to be added into margin.
      if (withBias) {
        margin += weightsArray((i * dataWithBiasSize) + dataMatrix.size)
      }
      marginSum += math.exp(margin)
      // A class must have a margin above 0 to beat reference class 0.
      if (margin > maxMargin) {
        maxMargin = margin
        bestClass = i + 1
      }
    }
    // For margins 1 and -1, marginSum ≈ 3.086, so class 1 scores e/(1+3.086) ≈ 0.665.
    val score = if (bestClass == 0) 1 / (1 + marginSum) else Math.exp(maxMargin) / (1 + marginSum)
    (bestClass, score)
  }

}
