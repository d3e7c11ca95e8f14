/*
 * Prepares a three-class LibSVM sample set for a logistic-regression run, converts weight vectors
 * from a per-class layout to one relative to the first class, and scores a weight vector on test
 * data. loadMultiClassSamples returns the sizes, the bias-appended training and test RDDs and the
 * starting weights. shortenWeights produces the shortened weight form that computePredMetrics
 * passes to the model before it logs the evaluation figures.
 */
package org.apache.spark.rmLR

import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.linalg.{Vectors, Vector}
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.spark.rdd.RDD

import log.SimpleLogger

object RmLogRegUtils {
  
  def loadMultiClassSamples(sc: SparkContext) = {
    // Load and parse the data file
    val data = MLUtils.loadLibSVMFile(sc, "data/mllib/sample_multiclass_classification_data.txt");
    // The feature count comes from the first sample only, and an empty file makes take(1)(0)
    // throw.
    val numFeatures = data.take(1)(0).features.size
    val numClasses = 3
    // There is one block of numFeatures+1 weights per class, the +1 matching the appended bias;
    // for example, 4 features give 15 elements.
    val numWElements = (numFeatures + 1) * numClasses

    // Split data into training (60%) and test (40%)
    val splits = data.randomSplit(Array(0.6, 0.4), seed = 11L)
    // appendBias adds a trailing 1.0 to each vector, so the intercept is learned as an ordinary
    // weight.
    val training = splits(0).map { x => (x.label, MLUtils.appendBias(x.features)) }.cache()
    val test = splits(1).map { x => (x.label, MLUtils.appendBias(x.features)) }.cache()
    // biased Initial weights...
    val initWeightsArray = Array.fill[Double](numWElements)(0)
    // numWElements / 2 is integer division done before ceil, so with 15 elements this sets index
    // 7, and the next line sets index 14.
    initWeightsArray(math.ceil(numWElements / 2).toInt) = 1
    initWeightsArray(numWElements - 1) = 1
    val initialWeightsWithIntercept = Vectors.dense(initWeightsArray)
    val col1 = Vectors.dense(Array(0.9, 0.0, 0.1))
    val col2 = Vectors.dense(Array(0.1, 1.0, 0.0))
    val col3 = Vectors.dense(Array(0.0, 0.0, 0.9))
    val matGamma = Array(col1, col2, col3)
    (numClasses, numFeatures, numWElements, training, test, initialWeightsWithIntercept, matGamma)
  }
  
  /**
   * transform wLong = (w1,w2),
   * where w1= (a1, b1, c1)
   *       w2= (a2, b2, c2).
   *       
   * to wShort = (a2-a1, b2-b1, c2-c1)           
   */
  
  def shortenWeights(longWeights: Vector, numClasses: Int, 
      numFeatures: Int, numWElements: Int): Vector = {
    // The loop subtracts block 0 from each later block in place; for example, with 1 feature and 2
    // classes (a1,b1,a2,b2) becomes (a1,b1,a2-a1,b2-b1).
    var weightsArray = longWeights.toArray
    for( i <- 0 to numFeatures) {
      for(j <- 1 to (numClasses - 1)) {
        val idx = i + j * (numFeatures + 1)
        weightsArray(idx) -= weightsArray(i)
        }
    }
    // Dropping block 0 leaves (numClasses-1)*(numFeatures+1) values, and the log shows at most the
    // first 10.
    val slimWeightsArray = weightsArray.slice(numFeatures + 1, numWElements)
    SimpleLogger.info("slimWeightsArray: " + slimWeightsArray.length + ": " 
        + slimWeightsArray.slice(0, 10).mkString("[", ",", "]"))
    return Vectors.dense(slimWeightsArray)
  }
  
  /**
   * The intercept is 0.0 because the bias is already a weight, and weightsVector should be in the
   * shortened form; results go only to the log.
   */
  def computePredMetrics(weightsVector: Vector, numClasses: Int, numFeatures: Int, 
      test: RDD[(Double, Vector)]) = {

    // Create a model
    var model = new LogisticRegressionModel(weightsVector, 0.0, numFeatures, numClasses)
    // Clear the default threshold.
    model.clearThreshold()
    // Compute predictions on the test set.
    val scoreAndLabels = test.map { case (label, features: Vector) =>
      // The predicted class comes first in the pair, so MulticlassMetrics reads it as the
      // prediction.
      val score = model.predict(features)
      (score, label)
    }

    // Instantiate metrics object
    var metrics = new MulticlassMetrics(scoreAndLabels)
     
    // Overall statistics
    val precision = metrics.precision
    val recall = metrics.recall // same as true positive rate
    val f1Score = metrics.fMeasure
    SimpleLogger.info("Summary Statistics")
    SimpleLogger.info(s"Precision = $precision")
    SimpleLogger.info(s"Recall = $recall")
    SimpleLogger.info(s"F1 Score = $f1Score")
 
    // Precision by label
    var labels = metrics.labels
    // Each per-label metric treats that label as positive and all others as negative.
    labels.foreach { l =>
       SimpleLogger.info(s"Precision($l) = " + metrics.precision(l))
    }
 
    // Recall by label
    labels.foreach { l =>
      SimpleLogger.info(s"Recall($l) = " + metrics.recall(l))
    }
 
    // False positive rate by label
     labels.foreach { l =>
      SimpleLogger.info(s"FPR($l) = " + metrics.falsePositiveRate(l))
    }
 
     // F-measure by label
     labels.foreach { l =>
      SimpleLogger.info(s"F1-Score($l) = " + metrics.fMeasure(l))
    }

    // Weighted stats
    SimpleLogger.info(s"Weighted precision: ${metrics.weightedPrecision}")
    SimpleLogger.info(s"Weighted recall: ${metrics.weightedRecall}")
    SimpleLogger.info(s"Weighted F1 score: ${metrics.weightedFMeasure}")
    SimpleLogger.info(s"Weighted false positive rate: ${metrics.weightedFalsePositiveRate}")
  }
  
}
