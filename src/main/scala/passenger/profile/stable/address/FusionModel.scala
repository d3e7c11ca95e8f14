/*
 * Blends a gradient-boosted regression tree ensemble with a two-class logistic regression. train
 * fits both on the same labeled rows, and predict averages their two outputs. The models sit in
 * mutable fields that stay null until train runs, so predict works only after train on the same
 * instance. evaluate returns an empty string, and save and load do nothing.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.mllib.classification.{LogisticRegressionModel, LogisticRegressionWithLBFGS}
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.tree.configuration.BoostingStrategy
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.rdd.RDD

class FusionModel(iterations: Int, maxDepth: Int) extends Model {

  var modelLr: LogisticRegressionModel = null
  var modelTree: GradientBoostedTreesModel = null

  override def init(): Unit = {

  }

  override def train(training: RDD[List[Double]]): Unit = {
    // first element is the label, the rest are features
    val data = training.map { row =>
      // The row [1.0, 0.3, 0.7] becomes label 1.0 with features [0.3, 0.7], so predict must
      // receive features without the label. The logistic regression needs labels of 0 or 1.
      new LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))
    }
    // Both trainers read the data repeatedly, so caching avoids recomputing the map.
    data.cache()

    val boostingStrategy = BoostingStrategy.defaultParams("Regression")
    boostingStrategy.setNumIterations(iterations)
    boostingStrategy.treeStrategy.setMaxDepth(maxDepth)
    modelTree = GradientBoostedTrees.train(data, boostingStrategy)

    modelLr = new LogisticRegressionWithLBFGS()
      .setNumClasses(2)
      .run(data)
    // Without a threshold, predict returns the class-1 probability rather than a hard 0 or 1.
    modelLr.clearThreshold()
  }

  override def predict(feature: List[Double]): Double = {
    val vector: Vector =  Vectors.dense(feature.toArray)
    val treePredict = modelTree.predict(vector)
    val lrPredict = modelLr.predict(vector)
    // A tree output of 0.8 and a probability of 0.6 give 0.7. The tree output is unbounded, so the
    // blend can fall outside [0, 1].
    treePredict / 2 + lrPredict / 2.0
  }

  override def evaluate(test: RDD[List[Double]]): String = {
    ""
  }

  override def save(sc: SparkContext, dir: String): Unit = {

  }

  override def load(sc: SparkContext, dir: String): Unit = {

  }
}
