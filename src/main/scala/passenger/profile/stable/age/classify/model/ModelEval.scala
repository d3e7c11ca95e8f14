package passenger.profile.stable.age.classify.model

import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.rdd.RDD

/**
  * 模型评估类
  *
  */
class ModelEval {

  /**
    * 评估多分类问题
    *
    * @param predictionAndLabels ((prediction, score), label, uid).
    */
  def evalMutilClassify(predictionAndLabels: RDD[((Double, Double), Double, Long)]) {
    //  调用MulticlassMetrics评估方法

    val metrics = new MulticlassMetrics(predictionAndLabels.map(x => (x._1._1, x._2)))

    // Confusion matrix
    println("Confusion matrix:")
    // Rows are actual labels and columns are predicted ones, both in ascending label order.
    println(metrics.confusionMatrix)

    // Overall Statistics
    val precision = metrics.precision
    // Without a label argument these count over all instances, so precision, recall and F1 print
    // the same value.
    val recall = metrics.recall // same as true positive rate
    val f1Score = metrics.fMeasure
    println("Summary Statistics")
    println(s"Precision = $precision")
    println(s"Recall = $recall")
    println(s"F1 Score = $f1Score")

    // Precision by label
    val labels = metrics.labels
    labels.foreach(l => println(s"Precision($l) = " + metrics.precision(l)))

    // Recall by label
    labels.foreach(l => println(s"Recall($l) = " + metrics.recall(l)))

    // False positive rate by label
    labels.foreach(l => println(s"FPR($l) = " + metrics.falsePositiveRate(l)))

    // F-measure by label
    labels.foreach(l => println(s"F1-Score($l) = " + metrics.fMeasure(l)))

    // Weighted stats
    println(s"Weighted precision: ${metrics.weightedPrecision}")
    // Per-label values averaged by each label's share of actual instances.
    println(s"Weighted recall: ${metrics.weightedRecall}")
    println(s"Weighted F1 score: ${metrics.weightedFMeasure}")
    println(s"Weighted false positive rate: ${metrics.weightedFalsePositiveRate}")
  }

}
