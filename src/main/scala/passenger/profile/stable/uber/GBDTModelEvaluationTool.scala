/*
 * Scores a labeled test set with a trained gradient-boosted tree model and logs a confusion matrix
 * with precision, recall, accuracy, area under PR and area under ROC. modelEvaluation only
 * forwards to evaluate with its arguments swapped. evaluate builds one RDD of (prediction, label)
 * pairs and prints its first 30 to stdout. Each count then runs as its own Spark job, and because
 * the pairs are not cached, every job recomputes the predictions.
 */
package passenger.profile.stable.uber

import log.SimpleLogger
import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics

/**
 * Model Evaluation & metrics
 */
class GBDTModelEvaluationTool extends Serializable{

  def modelEvaluation(model : GradientBoostedTreesModel, test : RDD[LabeledPoint]) = {
    evaluate(test, model)
  }

  def evaluate(test : RDD[LabeledPoint], model : GradientBoostedTreesModel): Unit = {
    val scoreAndLabels = test.map { point =>
      val score = model.predict(point.features)
      (score, point.label)
    }

    scoreAndLabels.take(30).foreach(println)

    // Predictions and labels are compared exactly, so this relies on predict returning 0.0 or 1.0.
    // An empty test set gives 0/0 in Double arithmetic, which is NaN.
    val accuracy = 1.0 * scoreAndLabels.filter(r => r._1 == r._2).count() / test.count()
    val tp = scoreAndLabels.filter(r => r._1 == r._2 && r._2 == 1.0).count()
    val fn = scoreAndLabels.filter(r => r._1 != r._2 && r._2 == 1.0).count()
    val fp = scoreAndLabels.filter(r => r._1 != r._2 && r._2 == 0.0).count()
    val tn = scoreAndLabels.filter(r => r._1 == r._2 && r._2 == 0.0).count()

    // With no predicted positives (tp + fp = 0), precision becomes NaN, and recall does the same
    // when tp + fn = 0. For example, tp=30 and fp=10 give a precision of 0.75.
    val precision = 1.0 * tp / (tp + fp)
    val recall = 1.0 * tp / (tp + fn)

    val metrics = new BinaryClassificationMetrics(scoreAndLabels)
    val pr = metrics.areaUnderPR()
    val auc = metrics.areaUnderROC()

    // Arguments fill the placeholders in order, so tp, fn, fp, tn land in the grid row by row.
    val result =
      """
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

}
