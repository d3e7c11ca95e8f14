/*
 * Turns labeled text records into sparse vectors, then trains and evaluates a five-class logistic
 * regression on them. predictProcess chains loadDataAndMakeInstance into trainDataAge and keeps
 * each record's pid through to evaluation.
 */
package passenger.profile.stable.age.classify.model

import org.apache.spark.SparkContext
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import passenger.profile.stable.age.classify.AgePredict.Params
import passenger.profile.stable.age.classify.feature.FeatureProcess

class ModelTrain {

  def predictProcess(sc: SparkContext, params: Params) = {
    val dataInstance = this.loadDataAndMakeInstance(sc, params)
    this.trainDataAge(sc, params, dataInstance)
  }

  def trainDataAge(sc: SparkContext, params: Params, data: RDD[(Long, LabeledPoint)]) = {
    // The fixed seed gives the same 90/10 split for the same input.
    val Array(training, test) = data.randomSplit(Array(0.9, 0.1), seed = 11L)
    training.cache()
    println(training.count(), test.count())
    // With five classes, every label must lie in 0 to 4.
    val model = new LogisticRegressionWithLBFGS()
      .setNumClasses(5)
      .run(training.map(_._2).cache())
    //验证模型
    val predictionAndLabels = test.map { case (pid, LabeledPoint(label, features)) =>
      val prediction = ModelTools.predict(model, features)
      (prediction, label, pid)
    }.cache()
    new ModelEval().evalMutilClassify(predictionAndLabels)
  }

  def loadDataAndMakeInstance(sc: SparkContext, params: Params): RDD[(Long, LabeledPoint)] = {
    // 标签数据
    val labeledData = sc.textFile(params.labledIns).map(FeatureProcess.genLabelData).filter(_.isDefined).map(_.get).cache()
    // Each id's position in this list becomes its vector index, and indexOf searches it linearly
    // for every feature.
    val labeledList = labeledData.flatMap(_._3.map(_.id)).distinct().collect // collect会将数据汇总到driver节点，所以要求数据量不能太大，否则会dirver会out of memory
    val trainIns = labeledData.map { x =>
      var sparseMap = Map[Int, Double]()
      val pid: Long = x._1
      val label: Int = x._2
      val features = x._3
      // With the list [7, 3, 9], feature id 9 with weight 0.5 gives entry 2 -> 0.5 in a size-3
      // vector; a repeated id keeps its last weight.
      features.foreach(f => sparseMap += (labeledList.indexOf(f.id) -> f.weight))
      (pid, LabeledPoint(label, Vectors.sparse(labeledList.size, sparseMap.toIndexedSeq)))
    }.cache()
    trainIns
  }
}
