/*
 * Entry point for the age-group job: reads command-line options into a Params value and then runs
 * three Spark stages on one shared SparkContext. FeatureProcess builds instance data, ModelTrain
 * runs, and ModelPredict produces the age prediction, always in that order. If parsing fails, the
 * process exits with status 1 and no Spark work starts.
 */
package passenger.profile.stable.age.classify

import java.text.DecimalFormat
import java.util.Date
import org.apache.log4j.{ Level, Logger }
import org.apache.spark.{ SparkConf, SparkContext }
import passenger.profile.stable.age.classify.feature.FeatureProcess
import passenger.profile.stable.age.classify.model.ModelTrain
import passenger.profile.statica.classify.model.ModelPredict
import scopt.OptionParser

/**
  *年龄段入口程序
  */
object AgePredict {

  val df = new DecimalFormat("0.000000")

  /**
   * Every path defaults to null. inputGame is the only option not marked required, so it stays
   * null unless it is passed.
   */
  case class Params(
    inputGame: String = null,
    inputApp: String = null,
    inputLabel: String = null,
    inputPOI: String = null,
    inputConsume: String = null,
    inputPassenger: String = null,
    inputSEMI: String = null,
    insPath: String = null,
    labledIns: String = null,
    output: String = null
  )

  /**
   * Creates one SparkContext and hands it, with the same params, to the three stages in sequence.
   * Each stage runs only after the previous call returns.
   */
  def run(params: Params) {
    val start_time = new Date()
    var last_time: Date = start_time

    val conf = new SparkConf().setAppName(s"user profile-age")
    val sc = new SparkContext(conf)

    // The root logger is set to WARN after the context is created, so log output from SparkContext
    // startup is not reduced by this.
    Logger.getRootLogger.setLevel(Level.WARN)
    //特征处理
    FeatureProcess.makeInstanceData(sc, params)
    //模型训练
    new ModelTrain().predictProcess(sc, params)
    //模型预测
    new ModelPredict().predictAge(sc, params)
  }

  def main(args: Array[String]) {
    val defaultParams = Params()
    // Each action returns a copy of the accumulated Params with one field replaced. Any option
    // marked required that is absent makes the parse fail.
    val parser = new OptionParser[Params]("user profile") {
      head("user profile--user age")

      opt[String]("inputGame")
        .text("input feature of game feature")
        .action((x, c) => c.copy(inputGame = x))

      opt[String]("inputApp")
        .text("output path of app feature")
        .required()
        .action((x, c) => c.copy(inputApp = x))

      opt[String]("inputLabel")
        .text("input feature of lable feature")
        .required()
        .action((x, c) => c.copy(inputLabel = x))

      opt[String]("inputPOI")
        .text("input feature of order poi stat info")
        .required()
        .action((x, c) => c.copy(inputPOI = x))

      opt[String]("inputConsume")
        .text("input feature of consume info")
        .required()
        .action((x, c) => c.copy(inputConsume = x))

      opt[String]("inputPassenger")
        .text("input feature of passenger info")
        .required()
        .action((x, c) => c.copy(inputPassenger = x))

      opt[String]("inputSEMI")
        .text("input feature of SEMI learning")
        .required()
        .action((x, c) => c.copy(inputSEMI = x))

      opt[String]("insPath")
        .text("feature of instance")
        .required()
        .action((x, c) => c.copy(insPath = x))

      opt[String]("labledIns")
        .text("labeled instance feature")
        .required()
        .action((x, c) => c.copy(labledIns = x))

      opt[String]("output")
        .text("output feature of age level")
        .required()
        .action((x, c) => c.copy(output = x))
    }

    // parse yields Some(params) on success and None on bad or missing options. The None case exits
    // before run is called.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

}
