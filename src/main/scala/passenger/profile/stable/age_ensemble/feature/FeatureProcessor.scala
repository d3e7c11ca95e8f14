/*
 * Builds training and test data for an age classifier from Hive app lists and tab-separated label
 * files. App ids become unit-weight features keyed by passenger id. Apps seen at least 100 times
 * become the vocabulary of a sparse vector per passenger, and those vectors are saved and joined
 * with merged semi-supervised and raw labels. run splits the test labels in half, removes one half
 * from training, and attaches a label-propagation class to each of those test points.
 */
package passenger.profile.stable.age_ensemble.feature

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext

import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.util.MLUtils
import org.apache.log4j.{Level, Logger}

import passenger.profile.stable.age_ensemble.{AgeLabelPropagation, AgeParams}
import passenger.profile.stable.age_ensemble.model.ModelEnsemble

import breeze.linalg.{DenseVector, argmax}
import scala.util.{Try, Success, Failure}
import log.SimpleLogger


object FeatureProcessor {
  def readAppsFeaturesFromHive(hiveContext: HiveContext, params: AgeParams):
    RDD[(Long, Array[FeatureUnit])] = {
    // 读入app特征并转换为内部数据结构
    val phoneAppIds: RDD[Option[(String, Array[FeatureUnit])]] = hiveContext.sql(params.inputApps).map {
      // Rows with a null or wrongly typed field throw inside Try and become None, so they are
      // dropped instead of failing the job.
      row => Try {
          val phone = row.getString(0)
          val appIds = row.getString(1).split(",")
          val appIdsList = appIds.map(appId => new FeatureUnit(appId, 1.0))
          (phone, appIdsList)
      } match {
          case Success(a) => Some(a)
          case Failure(e) => None
      }
    }.cache()

    val lpParams = new AgeLabelPropagation.Params(passengerInfo=params.inputPassenger)
    val pidMap = DataPreProcessSemi.getPassengerIdMap(hiveContext, lpParams)
    // The join is on phone, so phones with no passenger id are lost, and a phone mapped to several
    // ids yields one entry per id.
    val pidApps = phoneAppIds.filter(_.isDefined).map(_.get).join(pidMap).
      map{case (phone, (appIdsList, pid)) => (pid, appIdsList)}.cache()

    pidApps
  }

  /**
   * Needs at least four tab-separated fields and shifts the 1-based level in field 3 to 0-based,
   * e.g. "42\tfalse\tx\t3" gives (42, (false, 2)); short or unparsable lines give None.
   */
  def genLabels(line:String):Option[(Long, (Boolean, Int))] = Try{
    val parts = line.split("\t")
    (parts(0).toLong, (parts(1).toBoolean, parts(3).toInt - 1))
  } match {
      case Success(a) => Some(a)
      case Failure(e) => None
  }

  /**
   * Raw labels always count as confirmed and take the level from field 2, so "42\tx\t5" gives (42,
   * (true, 4)).
   */
  def genRawLabels(line:String):Option[(Long, (Boolean, Int))] = Try{
    val parts = line.split("\t")
    (parts(0).toLong, (true, parts(2).toInt - 1))
  } match {
      case Success(a) => Some(a)
      case Failure(e) => None
  }

  /**
   * Reads the level from field 2 as a Double, again shifted down by one.
   */
  def genTestLabels(line:String):Option[(Long, Double)] = Try{
    val parts = line.split("\t")
    (parts(0).toLong, parts(2).toDouble - 1)
  } match {
    case Success(a) => Some(a)
    case Failure(e) => None
  }

  def buildLabeledPoints(sc: SparkContext, params: AgeParams):
    RDD[(Long, (Boolean, Double, Vector))] = {
    val featuresData = readAppsFeaturesFromHive(new HiveContext(sc), params)
    SimpleLogger.info(s"Got featuresData: ${featuresData.count()}")
    featuresData.take(5).foreach(println)
    // Feature ids follow the order collect returns the surviving names, e.g. three apps kept map
    // to ids 0, 1 and 2.
    val featuresList = featuresData.flatMap(_._2.map(feature => (feature.feature_name, 1))).reduceByKey(_ + _).
      filter(_._2 >= 100).map(_._1).collect.zipWithIndex.toMap // featuresList (feature_name) => feature_id
    SimpleLogger.info(s"feature表大小为 ${featuresList.size}")

    val featureVectors = featuresData.map{case (pid, list) => {
      // A repeated app id in one list overwrites the same index, so its weight stays 1.0 rather
      // than summing.
      var sparseMap: Map[Int, Double] = Map()
      list.foreach{feature =>
        if (featuresList.contains(feature.feature_name))
          sparseMap += featuresList(feature.feature_name) -> feature.weight
      }
      // With includeIntercept, appendBias adds a trailing 1.0, so the vector size becomes
      // vocabulary size plus one.
      val sparse = Vectors.sparse(featuresList.size, sparseMap.toIndexedSeq)
      (pid, if (params.includeIntercept) MLUtils.appendBias(sparse) else sparse)
    }}
    SimpleLogger.info(s"Got full featureVectors: ${featureVectors.count()}")
    featureVectors.take(2).foreach(println)
    // Saved before the label join, so it holds every passenger with apps, labelled or not.
    featureVectors.coalesce(params.nPartitions).saveAsObjectFile(params.insPath)
    SimpleLogger.info(s"Saved full featureVectors to ${params.insPath}")

    // 读入标签数据
    var inputLabels = sc.textFile(params.inputLabels).map(genLabels).
      filter(_.isDefined).map(_.get)
    SimpleLogger.info(s"Got labels/semi labels: ${inputLabels.count}")
    inputLabels.take(5).foreach(println)

    val rawLabels = sc.textFile(params.rawLabels).map(genRawLabels).
      filter(_.isDefined).map(_.get)
    SimpleLogger.info(s"Got full labels set: ${rawLabels.count}")
    rawLabels.take(5).foreach(println)

    // When both sources have a passenger, the semi-supervised label wins over the raw one.
    inputLabels = inputLabels.fullOuterJoin(rawLabels).
      map{case (pid, (semi_label, label)) =>
        if (semi_label.isDefined) (pid, semi_label.get)
        else if (label.isDefined) (pid, label.get)
        else (pid, (true, 0))}.cache()
    SimpleLogger.info(s"Merged labels sets: ${inputLabels.count}")
    inputLabels.take(5).foreach(println)

    // labels join with features
    // training data 的 feature 和 label
    val labeledPoints = inputLabels.join(featureVectors)
      .map{case (pid, ((labelFlag, ageLevel), features)) =>
        (pid, (labelFlag, if (labelFlag) ageLevel.toDouble else ageLevel + 0.1, features))}.cache()

    // labeledPoints marks unconfirmed labels as level plus 0.1, e.g. level 2 with flag false
    // becomes 2.1, so the label value alone tells them apart.
    SimpleLogger.info(s"Finished building labeled data: ${labeledPoints.count}")
    labeledPoints.take(2).foreach(println)

    SimpleLogger.info("统计所有labeledData 中各label 的数量 ")
    // Because of the +0.1 offset, confirmed and unconfirmed labels of one level are counted under
    // separate keys.
    labeledPoints.map(x => (x._2._2, 1)).reduceByKey(_ + _).collect().foreach(x =>
      SimpleLogger.info(s"label ${x._1}\t${x._2}"))

    labeledPoints
  }

  def trimLabeledPoints(labeledPoints: RDD[(Long, (Boolean, Double, Vector))]):
    RDD[(Double, Vector)] = {
    val trimmedLabeledPoints = labeledPoints.map{case (pid, (labelFlag, label, features)) =>
      (label, features)}
    trimmedLabeledPoints
  }

  /* As a script */
  def run(sc: SparkContext, params: AgeParams) = {
    Logger.getRootLogger.setLevel(Level.ERROR) // Make log less verbose

    val testLabels = sc.textFile(params.testLabels).map(genTestLabels).
      filter(_.isDefined).map(_.get)
    SimpleLogger.info(s"Got testLabels: ${testLabels.count}")
    testLabels.take(5).foreach(println)

    // The fixed seed repeats the split for the same input; the second half is collected to the
    // driver and broadcast for lookups on executors.
    val testLabelsSplits = testLabels.randomSplit(Array(0.5,0.5), seed = 11L)
    val gammaTestLabels = testLabelsSplits(0).cache()
    val realTestLabels = testLabelsSplits(1).cache()
    val realTestBroadcast = sc.broadcast(realTestLabels.collectAsMap())

    // Keeps only rows whose flag is false, keyed by id with their class probability vector.
    val lpClassVectors = sc.objectFile[(Long, Boolean, DenseVector[Double])](
      params.inputLabelsObj).filter(row => !row._2).map(row => (row._1, row._3))
    SimpleLogger.info(s"Got lpClassVectors: ${lpClassVectors.count}")
    lpClassVectors.take(5).foreach(println)

    var labeledPoints = buildLabeledPoints(sc, params)
    val tmpLabeledPointsTest = labeledPoints.filter(x => realTestBroadcast.value.contains(x._1)).cache()
    // Test points take their label from the broadcast test map, not from the training label.
    val labeledPointsTest = labeledPoints.map{
      case (pid, (labelFlag, label, features)) =>
        (pid, (realTestBroadcast.value.get(pid), features))
      }.
      filter(_._2._1.isDefined).map(idLabel => (idLabel._1, (idLabel._2._1.get, idLabel._2._2))).
      leftOuterJoin(lpClassVectors).map{
      case (pid, ((label, features), probs)) => {
        var lpLabel = -1.0
        // argmax gives the index of the largest probability, e.g. (0.1, 0.7, 0.2) gives 1.0; -1.0
        // stays when the passenger has no vector.
        if (probs.isDefined) lpLabel = argmax(probs.get)
        (label, features, lpLabel)
      }}.cache()
    // subtract matches whole tuples, dropping the test passengers' rows from training.
    labeledPoints = labeledPoints.subtract(tmpLabeledPointsTest)
    SimpleLogger.info(s"Updated training labeledPoints: ${labeledPoints.count}")
    labeledPoints.take(2).foreach(println)
    SimpleLogger.info(s"Test labeledPoints: ${labeledPointsTest.count}")
    labeledPointsTest.take(2).foreach(println)

    (lpClassVectors, gammaTestLabels, labeledPoints, labeledPointsTest)
  }

  /**
    * As a program
    */
  def main (args: Array[String]) {
    val defaultParams = AgeParams()
    val conf = new SparkConf().setAppName(s"Age Classification")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR) // Make log less verbose
    val parser = ModelEnsemble.getParamsParser
    // On success the tuple returned by run is discarded; a parse failure exits with status 1.
    parser.parse(args, defaultParams) map {
      params => run(sc, params)
    } getOrElse {
      sys.exit(1)
    }

  }
}
