/*
 * Runs the age classification pipeline in order: feature processing, estimation of matGamma from
 * label-propagation class vectors, training and testing of the ensemble, prediction for every
 * instance, and writing tab-separated results. Each stage saves its output under workDir.
 * runWithSkip uses skipLevel to reload those saved outputs instead of recomputing earlier stages,
 * so a skipping run needs a prior run with the same workDir. main always goes through runWithSkip,
 * and run is the path with no skipping.
 */
package passenger.profile.stable.age_ensemble.model

import breeze.linalg.DenseVector
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.rdd.RDD
import passenger.profile.stable.age_ensemble.AgeParams
import passenger.profile.stable.age_ensemble.feature.FeatureProcessor

/**
  * entry point for model ensemble
  */
object RunModelEnsemble {
  /**
    * run model ensemble w/o skipping
    * @param params
    */
  def run(params: AgeParams): Unit = {
    val conf = new SparkConf().setAppName(s"Age Classification")
    val sc = new SparkContext(conf)
    // The root log4j level is lowered to ERROR after the context starts, which hides Spark's info
    // and warning output.
    Logger.getRootLogger.setLevel(Level.ERROR)
    SimpleLogger.info(s"Default parallelism: ${sc.defaultParallelism}")

    val ensembleModel = new ModelEnsemble(sc, params)
    // feature processing
    var (lpClassVectors, gammaTestLabels, labeledPoints, labeledPointsTest) = FeatureProcessor.run(sc, params)
    // matGamma holds numLabels column vectors built from instances that have both a gamma test
    // label and a propagated class vector.
    var matGamma = ensembleModel.estimateMatGamma(lpClassVectors, gammaTestLabels)

    // save intermediate data
    sc.parallelize(Seq(matGamma)).coalesce(1).saveAsObjectFile(s"${params.workDir}/matGamma")
    // These workDir subpaths are the ones runWithSkip reads back, so the names must match on both
    // sides. saveAsObjectFile fails if a target directory already exists, so a rerun into the same
    // workDir needs the old outputs removed.
    gammaTestLabels.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/gammaTestLabels")
    lpClassVectors.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/lpClassVectors")
    labeledPoints.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/labeledPoints")
    labeledPointsTest.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/labeledPointsTest")

    // ensemble train
    val (modelsArray, gammaArray, predAndLabels) = ensembleModel.ensembleTrainTest(labeledPoints, matGamma, labeledPointsTest)

    // save intermediate data
    predAndLabels.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/predAndLabels")
    // Each model array is turned into a one-partition RDD so it can be written as a single object
    // file and later read back with objectFile.
    sc.parallelize(modelsArray).coalesce(1).saveAsObjectFile(s"${params.workDir}/modelsArray")
    sc.parallelize(gammaArray).coalesce(1).saveAsObjectFile(s"${params.workDir}/gammaArray")

    // predict for all labels
    val allPredLabels = ModelEnsemble.predictAll(sc, modelsArray, matGamma, params)
    // predictAll persists its result, so this count materializes it once. The object file and text
    // output below then reuse it rather than recompute it.
    SimpleLogger.info(s"Got prediction for all instances: ${allPredLabels.count}")
    allPredLabels.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/allPredLabels")
    // Each output row is pid, then the label shifted up by one by predictAll, then the
    // LabelPredCode value.
    allPredLabels
      .map { row => s"${row._1}\t${row._2}\t${row._3}" }    // pid, age, codeFlag
      .coalesce(params.nPartitions)
      .saveAsTextFile(params.output)
  }

  /**
    * run model ensemble w- skipping some early steps
    * use output of early runs
    * @param params
    */
  def runWithSkip(params: AgeParams): Unit = {
    val conf = new SparkConf().setAppName(s"Age Classification")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)
    SimpleLogger.info(s"Default parallelism: ${sc.defaultParallelism}")

    val ensembleModel = new ModelEnsemble(sc, params)
    // feature processing
    var lpClassVectors: RDD[(Long, DenseVector[Double])] = null
    var gammaTestLabels: RDD[(Long, Double)] = null
    var labeledPoints: RDD[(Long, (Boolean, Double, Vector))] = null
    var labeledPointsTest: RDD[(Double, Vector, Double)] = null
    var matGamma: Array[Vector] = null
    // Level 1 or higher reloads the saved feature outputs and matGamma. matGamma was stored as a
    // one-element RDD, so take(1)(0) recovers the array.
    if ( params.skipLevel >= 1 ) {
      gammaTestLabels = sc.objectFile[(Long, Double)](s"${params.workDir}/gammaTestLabels")
      lpClassVectors = sc.objectFile[(Long, DenseVector[Double])](s"${params.workDir}/lpClassVectors")
      matGamma = sc.objectFile[Array[Vector]](s"${params.workDir}/matGamma").take(1)(0)
      labeledPoints = sc.objectFile[(Long, (Boolean, Double, Vector))](s"${params.workDir}/labeledPoints")
      SimpleLogger.info(s"Got labeledPoints: ${labeledPoints.count}")
      labeledPointsTest = sc.objectFile[(Double, Vector, Double)](s"${params.workDir}/labeledPointsTest")
      SimpleLogger.info(s"Got labeledPointsTest: ${labeledPointsTest.count}")
    } else {
      // Below level 1 the features are recomputed and saved, exactly as run does.
      val (lpClassVectors_, gammaTestLabels_, labeledPoints_, labeledPointsTest_) = FeatureProcessor.run(sc, params)
      lpClassVectors = lpClassVectors_
      gammaTestLabels = gammaTestLabels_
      labeledPoints = labeledPoints_
      labeledPointsTest = labeledPointsTest_
      matGamma = ensembleModel.estimateMatGamma(lpClassVectors, gammaTestLabels)

      // save intermediate data
      sc.parallelize(Seq(matGamma)).coalesce(1).saveAsObjectFile(s"${params.workDir}/matGamma")
      gammaTestLabels.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/gammaTestLabels")
      lpClassVectors.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/lpClassVectors")
      labeledPoints.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/labeledPoints")
      labeledPointsTest.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/labeledPointsTest")
    }

    // ensemble train
    var modelsArray: Array[LogisticRegressionModel] = null
    var gammaArray: Array[Array[Vector]] = null
    var predAndLabels: RDD[(Double, Double)] = null
    // Level 2 or higher loads the saved models, and take(5) loads at most five of them whatever
    // nSampling is. gammaArray and predAndLabels stay null on this path, and nothing later reads
    // them. For example, skipLevel 2 reloads the features, matGamma and the models, then still
    // reruns predictAll.
    if ( params.skipLevel >= 2 )
      modelsArray = sc.objectFile[LogisticRegressionModel](s"${params.workDir}/modelsArray").take(5)
    else {
      val (modelsArray_, gammaArray_, predAndLabels_) = ensembleModel.ensembleTrainTest(labeledPoints, matGamma, labeledPointsTest)
      modelsArray = modelsArray_
      gammaArray = gammaArray_
      predAndLabels = predAndLabels_

      // save intermediate data
      sc.parallelize(modelsArray).coalesce(1).saveAsObjectFile(s"${params.workDir}/modelsArray")
      sc.parallelize(gammaArray).coalesce(1).saveAsObjectFile(s"${params.workDir}/gammaArray")
      predAndLabels.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/predAndLabels")
    }

    // predict for all labels
    var allPredLabels: RDD[(Long, Double, Int)] = null
    // Level 3 or higher reuses the saved predictions, so the models and matGamma loaded above go
    // unused here.
    if ( params.skipLevel >= 3 ) {
      allPredLabels = sc.objectFile[(Long, Double, Int)](s"${params.workDir}/allPredLabels")
      SimpleLogger.info(s"Got prediction for all instances: ${allPredLabels.count}")
    } else {
      allPredLabels = ModelEnsemble.predictAll(sc, modelsArray, matGamma, params)
      SimpleLogger.info(s"Got prediction for all instances: ${allPredLabels.count}")

      allPredLabels.coalesce(params.nPartitions).saveAsObjectFile(s"${params.workDir}/allPredLabels")
    }
    allPredLabels
      .map { row => s"${row._1}\t${row._2}\t${row._3}" }    // pid, age, codeFlag
      .coalesce(params.nPartitions)
      .saveAsTextFile(params.output)
  }

  def main(args: Array[String]): Unit = {
    val defaultParams = AgeParams()

    val parser = ModelEnsemble.getParamsParser

    // scopt returns None when the arguments fail to parse or a required option is missing, and the
    // process then exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      runWithSkip(params)
    }.getOrElse{
      sys.exit(1)
    }
  }

}
