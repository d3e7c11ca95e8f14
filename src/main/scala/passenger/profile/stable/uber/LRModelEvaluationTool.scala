/*
 * Scores a labeled test set with a logistic regression model and logs a confusion table with
 * precision, recall, accuracy, area under PR and area under ROC. evaluate runs each point through
 * predict and caches the score/label pairs. It counts the four cells at a fixed 0.5 cut, then
 * hands the same pairs to BinaryClassificationMetrics for the two curve areas.
 */
package passenger.profile.stable.uber

import distribution.spark.MatrixTool
import log.SimpleLogger
import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD

class LRModelEvaluationTool extends Serializable {

  def evaluate(test: RDD[LabeledPoint], model: LogisticRegressionModel, thread: Double): Unit = {
    // Cached because the four count passes and the metrics object all reread these pairs; without
    // it each pass would score the whole set again.
    val scoreAndLabels = test.map{ point =>
      val score = predict(model, point.features)
      (score, point.label)
    }.cache()

    scoreAndLabels.take(20).foreach(println)

    // A score of exactly 0.5 is counted as negative; a label other than 0.0 or 1.0 lands in no
    // cell, yet it still counts toward the accuracy denominator.
    val tp = scoreAndLabels.filter(r => r._1 > 0.5 && r._2 == 1.0).count()
    val fn = scoreAndLabels.filter(r => r._1 <= 0.5 && r._2 == 1.0).count()
    val fp = scoreAndLabels.filter(r => r._1 > 0.5 && r._2 == 0.0).count()
    val tn = scoreAndLabels.filter(r => r._1 <= 0.5 && r._2 == 0.0).count()

    val accuracy = (tp + tn).toDouble / test.count()
    // Either becomes NaN when its denominator is zero.
    val precision = tp.toDouble / (tp + fp)
    val recall = tp.toDouble / (tp + fn)

    val metrics = new BinaryClassificationMetrics(scoreAndLabels)
    val pr = metrics.areaUnderPR()
    val auc = metrics.areaUnderROC()

    val result = """
              |
              |
              |--------------------------------------------------------------
              |                    Predicted positive      Predicted negative
              |   Actual positive       %s                      %s
              |   Actual negative       %s                      %s
              |
              |   Precision:%s
              |      Recall:%s
              |    Accuracy:%s
              |
              |    PR:%s
              |   Area under ROC : %s
              |
              |
              |
            """.stripMargin.format(tp, fn, fp, tn, precision, recall, accuracy, pr, auc)

    SimpleLogger.info(result)
  }

  def predict(model: LogisticRegressionModel, dataMatrix: Vector): Double = {
    val margin = new MatrixTool().dot(model.weights, dataMatrix) + model.intercept
    // Sigmoid of the margin: a margin of 0 gives 0.5 (counted negative above), and a margin of 2
    // gives about 0.88.
    1.0 / (1.0 + math.exp(-margin))
  }

}
