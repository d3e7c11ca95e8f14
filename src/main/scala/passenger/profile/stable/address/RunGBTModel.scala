/*
 * Trains and evaluates, on Spark, a model that picks a passenger's company location from clustered
 * location records. run2 splits the raw data 60/40 with a fixed seed and turns each part into
 * label-feature rows. It trains a RandomForestsModel, measures hit accuracy at 19 thresholds under
 * the 500 m and 1 km match rules, saves per-passenger analysis lines and prints a summary map.
 * trainModel, evaluateModel and evaluateSystem form a separate GBT path over the same row layout.
 */
package passenger.profile.stable.address

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.tree.configuration.BoostingStrategy
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.rdd.RDD

import scala.collection.mutable.HashMap

object RunGBTModel{

  /**
   * Object-level mutable map that run2 fills by key, so a second run in the same JVM overwrites
   * the earlier entries.
   */
  var result = new HashMap[String,String]()
  def main(args:Array[String]){
    
    val parser = Util.getOptPaser()
    // parse yields an Option, so run2 only runs when the arguments parse; otherwise main does
    // nothing.
    parser.parse(args, Util.defaultParams).map{run2}
    
  }

  def run2(param:Config):Unit = {
    val conf = new SparkConf().setAppName(s"home company GBT")
    val sc = new SparkContext(conf)

    val rawRdd = SampleGenerator.generateRawData(sc,param)
    // Splitting the raw records before feature generation keeps training and test features apart,
    // and seed 11 makes the split repeatable.
    val Array(training, test) = rawRdd.randomSplit(Array(0.6, 0.4),seed=11L)
    val trainLabelFeature = SampleGenerator.generateFeatureAndLabelCompany(training)
    val testLabelFeature = SampleGenerator.generateFeatureAndLabelCompany(test)

    val model = new RandomForestsModel()
    model.init()
    model.train(trainLabelFeature)
  
    val res = Evaluation.evaluateModel(test,model,Evaluation.predictMatchCompany500M)
    val res1KM = Evaluation.evaluateModel(test,model,Evaluation.predictMatchCompany1KM)

    val totalNum = res.count()
    // Gives the 19 values 0.05, 0.10 … 0.95; for example 7 / 20.0 = 0.35.
    val thresholds = (1 to 19).toList.map{_ / 20.0}
    val accuracyResult = thresholds.zip(thresholds.map(Evaluation.accuracyWithThreshold(res,_)))
    val accuracyResult1KM = thresholds.zip(thresholds.map(Evaluation.accuracyWithThreshold(res1KM,_)))

    val resultSystem = Evaluation.analysisModel(test,model,Evaluation.predictMatchCompany500M)
    // Without a shuffle, coalesce can only lower the partition count, giving at most 1000 output
    // files.
    resultSystem.coalesce(1000,false).saveAsTextFile(param.outPutDir+"/gbtmodel/result2")

    result += ("model result" -> model.evaluate(testLabelFeature))
    result += ("total passenger number" -> totalNum.toString)
    // thresholds always has 19 entries, so reduce never sees an empty list.
    result += ("evaluate result 0.5KM" -> accuracyResult.map(_.toString).reduce(_+"\n"+_))
    result += ("evaluate result 1KM" -> accuracyResult1KM.map(_.toString).reduce(_+"\n"+_))

    println
    println(result)

  }

  
  /** 
   * with data row of (label, feature...), train a GBT model
   */
  def trainModel(labelFeature:RDD[List[Double]]):GradientBoostedTreesModel = {
    // Column 0 is the label and the rest are features; for example List(1.0, 0.3, 5.0) gives label
    // 1.0 and features [0.3, 5.0].
    val data = labelFeature.map{row =>LabeledPoint(row(0),Vectors.dense(row.toArray.drop(1)))}
    // Cached because boosting scans the data once per iteration.
    data.cache()
    // The regression defaults use squared-error loss; this adds 10 boosting rounds of trees at
    // most 5 deep.
    val boostingStrategy = BoostingStrategy.defaultParams("Regression")
    boostingStrategy.setNumIterations(10)
    boostingStrategy.treeStrategy.setMaxDepth(5)

    GradientBoostedTrees.train(data, boostingStrategy)
  }


  def evaluateModel(labelFeature:RDD[List[Double]],model:GradientBoostedTreesModel) = {
    val data = labelFeature.map{row =>LabeledPoint(row(0),Vectors.dense(row.toArray.drop(1)))}

    val labelsAndPredictions = data.map { point => 
      val prediction = model.predict(point.features)
      (point.label, prediction)
    }
    // Averages squared errors: a label of 1 with a prediction of 0.8 adds 0.04, and an empty RDD
    // yields NaN.
    val testMSE = labelsAndPredictions.map{ case(v, p) => math.pow((v - p), 2)}.mean()
    println("Test Mean Squared Error = " + testMSE)
    println("Learned regression GBT model:\n" + model.toDebugString)
  }



  // scores each location cluster per passenger, takes the best one as the prediction
  // and reports it next to the filled home and company addresses
  def evaluateSystem(test:RDD[(String,(PassengerAddress,Array[PassengerLocationRecord]))],
                     model:GradientBoostedTreesModel,
                     canPredictMatch:(PassengerAddress,ModelResult)=>Boolean) = {
    test.map{case (pid,(filledInfo,locations)) =>
      val clusters = LocationCluster.clusterPassengerLocation(locations)
      val total = locations.length
      val predictions = clusters.map{cluster =>
        val feature = LocationCluster.collectClusterFeature(cluster,total)
        val prediction = model.predict(Vectors.dense(feature.toArray))
        (cluster.center,prediction)
      }
      // Ranks clusters by descending score, writing lng and lat to five decimals and rho and score
      // to three.
      val sorted = predictions.sortWith{(x,y) => x._2 > y._2}.map{case (center,prediction) =>
        "%.5f,%.5f,%.3f,%.3f".format(center.data.lng,center.data.lat,center.rho,prediction)
      }
      // Needs at least one cluster per passenger, since maxBy fails on an empty collection.
      val (center,prediction) = predictions.maxBy{_._2}
      val modelResult = new ModelResult(center.data.pid,center.data.lng,center.data.lat,center.data.poi,prediction)
      val label = if (canPredictMatch(filledInfo,modelResult)) 1 else 0
      // Keeps the three best clusters, or fewer if the passenger has fewer.
      val predictionData = sorted.slice(0,3).mkString("\t")
      // Missing coordinates print as 0.0 and missing names or POIs as \N, which keeps the column
      // count fixed.
      val filledHome = "%.5f,%.5f,%s,%s".format(filledInfo.homeLng.getOrElse(0.0),filledInfo.homeLat.getOrElse(0.0),filledInfo.homeName.getOrElse("\\N"),filledInfo.homePoi.getOrElse("\\N"))
      val filledCompany = "%.5f,%.5f,%s,%s".format(filledInfo.companyLng.getOrElse(0.0),filledInfo.companyLat.getOrElse(0.0),filledInfo.companyName.getOrElse("\\N"),filledInfo.companyPoi.getOrElse("\\N"))
      s"$label\t$pid\t$filledHome\t$filledCompany\t$predictionData"
    }
  }

}
