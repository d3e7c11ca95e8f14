/*
 * Wraps Spark MLlib gradient-boosted regression trees behind the Model interface. train turns each
 * row into a labeled point, fits the ensemble and keeps it in a mutable field. predict, evaluate
 * and save all read that field, so train or load must run first.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.tree.configuration.BoostingStrategy
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.rdd.RDD

class GBTModel(iterations: Int, maxDepth: Int) extends Model {
  var model: GradientBoostedTreesModel = null

  override def init(): Unit = {}

  override def train(training: RDD[List[Double]]): Unit = {
    val data = training.map { row =>
      // The first element is the label and the rest are features, so the row (1.0, 0.3, 0.7)
      // becomes label 1.0 with features [0.3, 0.7].
      new LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))
    }
    // Boosting passes over the data once per iteration, so caching avoids re-parsing the rows each
    // time.
    data.cache()

    val boostingStrategy = BoostingStrategy.defaultParams("Regression")
    boostingStrategy.setNumIterations(iterations)
    boostingStrategy.treeStrategy.setMaxDepth(maxDepth)

    model = GradientBoostedTrees.train(data, boostingStrategy)

  }

  override def predict(feature: List[Double]): Double = model.predict(Vectors.dense(feature.toArray))

  override def evaluate(test: RDD[List[Double]]): String = {
    val data = test.map { row =>
      new LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))
    }

    val labelsAndPredictions = data.map { point =>
      val prediction = model.predict(point.features)
      (point.label, prediction)
    }
    // With labels 1 and 3 and predictions 2 and 3, the mean is (1 + 0) / 2 = 0.5.
    val testMSE = labelsAndPredictions.map { case (v, p) => math.pow((v - p), 2) }.mean()
    s"Test Mean Squared Error = $testMSE\nLearned regression GBT model:\n${model.toDebugString}"
  }

  override def save(sc: SparkContext, dir: String): Unit = model.save(sc, dir)

  override def load(sc: SparkContext, dir: String): Unit = model = GradientBoostedTreesModel.load(sc, dir)
}
