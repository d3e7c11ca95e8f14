/*
 * Starts a Spark job from the command line. main parses seven required string options into Params
 * and passes them to run. run builds data with DataProcess.buildSimilarityMatrix and hands its
 * first four tuple elements, a starting weight vector and the converted numeric options to
 * ModelTrain.semiLearning. Parsing must succeed before any SparkContext is created.
 */
package passenger.profile.stable.sex.classify

import breeze.linalg.DenseVector
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkContext._
import passenger.profile.stable.sex.classify.algorithm.ModelTrain
import passenger.profile.stable.sex.classify.data.DataProcess
import scopt.OptionParser

object SexSemi {

  /**
   * Every field defaults to null and stays a String; maxIterations and minThreshold are converted
   * only in run, so a non-numeric value fails there with a NumberFormatException rather than
   * during parsing.
   */
  case class Params(corData: String = null,
                    passengerInfo: String = null,
                    cardidInfo: String = null,
                    sexInfo: String = null,
                    maxIterations: String = null,
                    minThreshold: String = null,
                    output: String = null
                     )

  def main(args: Array[String]) {
    val defaultParams = Params()

    val parser = new OptionParser[Params]("user profile") {
      head("user profile-sex")
      opt[String]("corData") text ("correlations data") required() action { (x, c) =>
        c.copy(corData = x)
      }
      opt[String]("passengerInfo") text ("passenger info") required() action { (x, c) =>
        c.copy(passengerInfo = x)
      }
      opt[String]("cardidInfo") text ("cardidInfo") required() action { (x, c) =>
        c.copy(cardidInfo = x)
      }
      opt[String]("sexInfo") text ("sexInfo") required() action { (x, c) =>
        c.copy(sexInfo = x)
      }
      opt[String]("maxIterations") text ("maxIterations") required() action { (x, c) =>
        c.copy(maxIterations = x)
      }
      opt[String]("minThreshold") text ("minThreshold") required() action { (x, c) =>
        c.copy(minThreshold = x)
      }
      opt[String]("output") text ("output") required() action { (x, c) =>
        c.copy(output = x)
      }
    }

    // scopt returns None when a required option is missing or parsing fails; the process then
    // exits with status 1 and Spark is never started.
    parser.parse(args, defaultParams).map {
      params =>
        run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  def run(params: Params): Unit = {
    val conf = new SparkConf()
      .setAppName(s"user profile-sex classify")

    val sc = new SparkContext(conf)
    // Set after the SparkContext is created, so INFO logging from context startup still appears.
    Logger.getRootLogger.setLevel(Level.WARN)
    val data = new DataProcess().buildSimilarityMatrix(sc, params)
    val d = 0.5
    // Both components start at 0.5, giving (0.5, 0.5).
    val initWeight = DenseVector(d, d)
    new ModelTrain().semiLearning(sc, params.output, initWeight,
      params.maxIterations.toInt, params.minThreshold.toDouble, data._1, data._2, data._3, data._4)
  }


}
