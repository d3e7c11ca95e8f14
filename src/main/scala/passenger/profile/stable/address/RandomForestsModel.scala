/*
 * Fits a Spark MLlib random forest regressor to rows of doubles whose first element is the label
 * and whose remaining elements are features, then predicts with it and reports its test error. The
 * model field starts null and is set only by train, so train must run before predict or evaluate.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.RandomForest
import org.apache.spark.rdd.RDD

class RandomForestsModel extends Model{
    var model: org.apache.spark.mllib.tree.model.RandomForestModel = null
    override def init(): Unit ={

    }
    override def predict(feature: List[Double]): Double = {
        // The feature list must omit the label and match the feature count used in training.
        model.predict(Vectors.dense(feature.toArray))
    }
    override def train(training: RDD[List[Double]]): Unit ={
        // Row List(3.0, 1.0, 2.0) becomes label 3.0 with features [1.0, 2.0].
        var data = training.map{row => LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))}
        // Caching keeps the training pass over this data from recomputing the map.
        data.cache()

        // Train a RandomForest model.
        // Empty categoricalFeaturesInfo indicates all features are continuous.
        val categoricalFeaturesInfo = Map[Int, Int]()
        val numTrees = 23
        val featureSubsetStrategy = "auto" // Let the algorithm choose.
        val impurity = "variance"
        val maxDepth = 6
        val maxBins = 32

        model = RandomForest.trainRegressor(data,
            categoricalFeaturesInfo, numTrees, featureSubsetStrategy, impurity, maxDepth, maxBins)
    }

    override def evaluate(test: RDD[List[Double]]): String = {
        var data = test.map{row => LabeledPoint(row(0), Vectors.dense(row.toArray.drop(1)))}
        // Evaluate model on test instances and compute test error
        val labelAndPreds = data.map { point =>
            val prediction = model.predict(point.features)
            (point.label, prediction)
        }
        // For label 3.0 and prediction 2.5 the squared error is 0.25; an empty test RDD gives NaN.
        val testMSE = labelAndPreds.map{ case (v, p) => math.pow((v - p), 2) }.mean()
        "Test Mean Squared Error = " + testMSE + "\n" + "Learned regression forest model:\n" + model.toDebugString
    }
    override def save(sc: SparkContext, dir: String): Unit ={}
    override def load(sc: SparkContext, dir: String): Unit ={}
}
