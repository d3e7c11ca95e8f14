/*
 * Fits a two-class logistic regression with L-BFGS, taking each row's first element as the label
 * and the rest as features. The model is stored in a mutable field that predict and evaluate read.
 * The threshold is cleared after training, so predict returns raw scores rather than 0/1 classes.
 * save and load do nothing, so a usable model exists only after train in the same run.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.mllib.classification.{LogisticRegressionWithLBFGS, LogisticRegressionModel}
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD

class LRModel extends Model {
  var model: LogisticRegressionModel = null

  override def init(): Unit = {}

  override def predict(feature: List[Double]): Double = {
    val vector = Vectors.dense(feature.toArray)
    model.predict(vector)
  }

  override def train(training: RDD[List[Double]]): Unit = {
    val data = training.map { row =>
      new LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))
    }
    data.cache()
    model = new LogisticRegressionWithLBFGS().setNumClasses(2).run(data)
    model.clearThreshold() // raw scores on the test set
  }

  override def evaluate(test: RDD[List[Double]]): String = {
    val data = test.map { row =>
      new LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))
    }

    val labelsAndPredictions = data.map { point =>
      val prediction = model.predict(point.features)
      (point.label, prediction)
    }
    // The curve metrics rank the raw scores against the labels, which depends on the threshold
    // cleared in train.
    val metrics = new BinaryClassificationMetrics(labelsAndPredictions)
    val auPRC = metrics.areaUnderPR
    val auROC = metrics.areaUnderROC

    s"Area under precision-recall curve = $auPRC\nArea under ROC = $auROC\nModel weight=${model.weights.toString}\n"
  }

  override def save(sc: SparkContext, dir: String): Unit = {}

  override def load(sc: SparkContext, dir: String): Unit = {}
}
