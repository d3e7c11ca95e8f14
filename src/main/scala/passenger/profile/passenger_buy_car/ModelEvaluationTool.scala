/*
 * Evaluates a logistic regression model and writes the results to the log. modelEvaluation first
 * asks getRoc for the test-set area under the ROC curve, which also logs precision, recall and
 * F-measure at two chosen thresholds. It then asks toResultTable for confusion counts on the
 * training and test sets. Both score points with predict, a sigmoid over the weights and
 * intercept, not with the model's own prediction. getRoc clears the model's threshold, so any
 * threshold needed afterwards must be read before calling it.
 */
package passenger.profile.passenger_buy_car

import distribution.spark.MatrixTool
import log.SimpleLogger
import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD

/**
 * Serializable so the instance captured by the RDD map closures that call predict can be shipped
 * to executors.
 */
class ModelEvaluationTool extends Serializable {

  def modelEvaluation(model: LogisticRegressionModel,
                      test: RDD[LabeledPoint],
                      training: RDD[LabeledPoint],
                      params: Params,
                      cost: Long,
                      thread: Double): Unit = {
    // Read before getRoc, which clears the threshold; reading it afterwards would report none.
    val defaultThreshold = model.getThreshold
    println("get auc")
    val auROC = getRoc(test, model)
    println("Build confusion Matrix")
    // Tuples hold (actual positive predicted positive, actual positive predicted negative, actual
    // negative predicted positive, actual negative predicted negative), in the tables' row order.
    val trainingResult: (Int, Int, Int, Int) = toResultTable(model, training, thread)
    val testResult: (Int, Int, Int, Int) = toResultTable(model, test, thread)
    // Precision is _1 / (_1 + _3), recall _1 / (_1 + _2) and accuracy the diagonal over the total.
    // An empty denominator yields NaN because the division is in Double. For example, (40, 10, 20,
    // 30) gives precision 0.667, recall 0.8 and accuracy 0.7.
    val result =
      """
                           | numIterations： %s
                           | Area under ROC = %s
                           |   intercept    =  %s
                           |   rocs = %s
                           |   cost = %s
                           |   default threashold = %s
                           |
                           |
                           |--------------------------------------------------------------
                           | training ：
                           |                    Predicted positive      Predicted negative
                           |   Actual positive       %s                      %s
                           |   Actual negative       %s                      %s
                           |
                           |   Precision:%s
                           |      Recall:%s
                           |    accuracy:%s
                           |
                           |--------------------------------------------------------------
                           | test      :
                           |                    Predicted positive      Predicted negative
                           |   Actual positive       %s                      %s
                           |   Actual negtive        %s                      %s
                           |
                           |   Precision:%s
                           |      Recall:%s
                           |    accuracy:%s
                         """.stripMargin
        .format(500,
          auROC,
          model.intercept,
          "",
          cost,
          defaultThreshold,
          trainingResult._1,
          trainingResult._2,
          trainingResult._3,
          trainingResult._4,
          (trainingResult._1 * 1.0) / (trainingResult._1 + trainingResult._3).toDouble,
          (trainingResult._1 * 1.0) / (trainingResult._1 + trainingResult._2).toDouble,
          (trainingResult._1 + trainingResult._4) * 1.0 /
            (trainingResult._1 + trainingResult._2 + trainingResult._3 + trainingResult._4),
          testResult._1,
          testResult._2,
          testResult._3,
          testResult._4,
          (testResult._1 * 1.0) / (testResult._1 + testResult._3).toDouble,
          (testResult._1 * 1.0) / (testResult._1 + testResult._2).toDouble,
          (testResult._1 + testResult._4) * 1.0 /
            (testResult._1 + testResult._2 + testResult._3 + testResult._4)
        )
    SimpleLogger.info(result)

  }

  /**
   * Returns the area under ROC on test and, along the way, logs precision, recall and F-measure at
   * two thresholds.
   */
  def getRoc(test: RDD[LabeledPoint], model: LogisticRegressionModel): Double = {

    // Leaves the model with no threshold; the scores here come from predict and are unaffected.
    model.clearThreshold()
    val scoreAndLabels = test.map { point =>
      val score = predict(model, point.features)
      (score, point.label)
    }

    val metrics = new BinaryClassificationMetrics(scoreAndLabels)
    val auROC = metrics.areaUnderROC()

    // Threshold with the highest F-measure; on ties the first one met is kept, since the test is
    // strictly greater.
    var maxFmeasureValue: Double = 0
    var threadMaxFmeasureValue: Double = 0

    // Tracks the smallest threshold strictly between 0.5 and 1, with its F-measure; for example,
    // thresholds 0.9, 0.7, 0.55 and 0.4 settle on 0.55. If none falls in that range, the threshold
    // stays 1 and the F-measure 0.
    var maxFmeasureOfThreadMorethan0_5: Double = 0
    var threadMoreThan0_5: Double = 1

    metrics.fMeasureByThreshold().map(x => (x._1, x._2)).collect().foreach { p =>
      if (p._2 > maxFmeasureValue) {
        maxFmeasureValue = p._2
        threadMaxFmeasureValue = p._1
      }
      if (p._1 > 0.5 && p._1 < threadMoreThan0_5) {
        threadMoreThan0_5 = p._1
        maxFmeasureOfThreadMorethan0_5 = p._2
      }

    }
    // Precision and recall are found by exact match against thresholds from the same metrics, so
    // each chosen threshold finds its own entry.
    var maxPrecision: Double = 0
    var maxPrecisionOfFmThread: Double = 0
    metrics.precisionByThreshold().map(x => (x._1, x._2)).collect().foreach { p =>
      if (p._1 == threadMoreThan0_5) {
        maxPrecision = p._2
      }
      if (p._1 == threadMaxFmeasureValue) {
        maxPrecisionOfFmThread = p._2
      }
    }

    var maxRecall: Double = 0
    var maxRecallOfFMThread: Double = 0
    metrics.recallByThreshold().map(x => (x._1, x._2)).collect().foreach { p =>
      if (p._1 == threadMoreThan0_5) {
        maxRecall = p._2
      }
      if (p._1 == threadMaxFmeasureValue) {
        maxRecallOfFMThread = p._2
      }
    }

    // The column headed 0.5 shows the values at the threshold found above, not at exactly 0.5.
    val summary =
      """
        |           thread=0.5       thread=%f
        |precision: %f               %f
        |recall:    %f               %f
        |F-measure: %f               %f
      """.stripMargin.format(threadMaxFmeasureValue,
        maxPrecision,
        maxPrecisionOfFmThread,
        maxRecall,
        maxRecallOfFMThread,
        maxFmeasureOfThreadMorethan0_5,
        maxFmeasureValue)
    SimpleLogger.info(summary)

    auROC
  }

  /**
   * Collects every scored pair to the driver and folds it into four counts.
   */
  def toResultTable(model: LogisticRegressionModel, data: RDD[LabeledPoint], thread: Double): (Int, Int, Int, Int) = {
    val scoreAndLabels: RDD[(Double, Double)] = data.map { point =>
      val score = predict(model, point.features)
      (score, point.label)
    }
    scoreAndLabels.collect.foldLeft(0, 0, 0, 0) { (acc, parir) =>
      val (positiveCorrect, positiveIncorrect, negtiveIncorrect, negtiveCorrect) = acc
      val (score, label) = parir
      // Only a label of exactly 1.0 counts as positive; every other label counts as negative.
      if (label == 1.0) {
        // A score equal to thread counts as a negative prediction; with thread 0.5, a positive
        // scoring 0.5 adds to the second count.
        if (score <= thread) { // 预测不准
          (positiveCorrect, positiveIncorrect + 1, negtiveIncorrect, negtiveCorrect)
        } else (positiveCorrect + 1, positiveIncorrect, negtiveIncorrect, negtiveCorrect)
      } else {
        if (score <= thread) { // 预测准确
          (positiveCorrect, positiveIncorrect, negtiveIncorrect, negtiveCorrect + 1)
        } else (positiveCorrect, positiveIncorrect, negtiveIncorrect + 1, negtiveCorrect)
      }
    }
  }

  // Predict probability for data point using logistic regression model
  def predict(model: LogisticRegressionModel, dataMatrix: org.apache.spark.mllib.linalg.Vector): Double = {
    // Sigmoid of the margin: margin 0 gives 0.5 and margin 2 about 0.881.
    val margin = new MatrixTool().dot(model.weights, dataMatrix) + model.intercept
    1.0 / (1.0 + math.exp(-margin))
  }

}
