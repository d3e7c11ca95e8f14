/*
 * Trains and tests an age-classification ensemble on Spark from data saved earlier under the work
 * directory. It then writes the test predictions, models, gamma arrays and predictions for all
 * instances, and runs a baseline comparison. main parses arguments into AgeParams and calls run,
 * which creates the SparkContext.
 */
package passenger.profile.stable.age_ensemble.model

import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.age_ensemble.AgeParams

object RunModelEnsembleShort {
  def run(params: AgeParams): Unit = {

    val conf = new SparkConf()
      .setAppName(s"Age Classification")

    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)

    val ensembleModel = new ModelEnsemble(sc, params)

    // take(1)(0) keeps only the first stored Array[Vector] and throws if the matGamma file is
    // empty.
    val matGamma = sc.objectFile[Array[Vector]](s"${params.workDir}/matGamma").take(1)(0)
    val labeledPoints = sc.objectFile[(Long, (Boolean, Double, Vector))](s"${params.workDir}/labeledPoints")
    SimpleLogger.info("Got labeledPoints: " + labeledPoints.count)
    val labeledPointsTest = sc.objectFile[(Double, Vector, Double)](s"${params.workDir}/labeledPointsTest")
    SimpleLogger.info("Got labeledPointsTest: " + labeledPointsTest.count)

    val (modelsArray, gammaArray, predAndLabels) =
      ensembleModel.ensembleTrainTest(labeledPoints, matGamma, labeledPointsTest)

    // save models and predictions
    predAndLabels
      .coalesce(params.nPartitions)
      .saveAsObjectFile(s"${params.workDir}/predAndLabels")

    // coalesce(1) writes each array as a single partition.
    sc.parallelize(modelsArray).coalesce(1)
      .saveAsObjectFile(s"${params.workDir}/modelsArray")

    sc.parallelize(gammaArray).coalesce(1)
      .saveAsObjectFile(s"${params.workDir}/gammaArray")

    val allPredLabels = ModelEnsemble.predictAll(sc, modelsArray, matGamma, params)
    SimpleLogger.info("Got prediction for all instances: " + allPredLabels.count)
    // Each output line is the three tuple fields joined by tabs.
    allPredLabels.map(row => s"${row._1}\t${row._2}\t${row._3}")
      .coalesce(params.nPartitions).saveAsTextFile(params.output)

    // baseline comparison
    ModelEnsemble.baseline(params, labeledPoints, labeledPointsTest)
  }

  def main(args: Array[String]): Unit = {

    val defaultParams = AgeParams()
    val parser = ModelEnsemble.getParamsParser
    // If the arguments fail to parse, the job exits with status 1 before Spark starts.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }
}
