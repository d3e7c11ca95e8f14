package passenger.behavior

import java.util.Properties

import file.ConfigReader
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.impl._
import passenger.behavior.params.{BehaviorParams, ParseBehaviorParams}
import passenger.behavior.tools.BehaviorContext

/**
  * Passenger behavior
  *
  */
object PassengerBehavior {

  /** entry for spark-submit
    *
    * @param args command line arguments
    */
  def main(args: Array[String]) {
    // A failed parse yields nothing, and the process exits with status 1 before any Spark context
    // is created.
    val parse = new ParseBehaviorParams()
    val defaultParams = BehaviorParams()
    // parse parameters
    parse.parseParams().parse(args, defaultParams)
      .map(params => initBehaviorContext(params))
      .getOrElse(sys.exit(1))
  }

  /** init context
    *
    * @param params input parameters
    */
  def initBehaviorContext(params: BehaviorParams): Unit = {

    // Config is loaded before the SparkContext, so a bad path fails without starting Spark.
    val props: Properties = ConfigReader.getInstance().readProperties(params.configFilePath)
    val context = new BehaviorContext(params, props)
    context.printParameters()

    run(context)

  }

  /** init and add jobs to job manager
    *
    * @param context behavior context
    */
  def run(context: BehaviorContext): Unit = {

    val conf = new SparkConf().setAppName(PassengerBehaviorConstants.APP_NAME_BEHAVIOR)
    val sc = new SparkContext(conf)
    // Set after context creation, so only later Spark logging is limited to WARN.
    Logger.getRootLogger.setLevel(Level.WARN)

    val jobManager = new JobManager()

    // add jobs to JobManager
    jobManager.addJob(new CommentJob())
    jobManager.addJob(new PassengerIPJob())
    jobManager.addJob(new PassengerWeeklyLocationJob())
    jobManager.addJob(new PayPreferenceJob())
    jobManager.addJob(new PassengerCallPlatformJob())
    jobManager.addJob(new PassengerAppJob())
    jobManager.addJob(new JifenMallJob())
    jobManager.addJob(new BeatlesCommentJob())
    jobManager.addJob(new PassengerServiceJob())
    jobManager.addJob(new PassengerInvoiceJob())
    jobManager.addJob(new PoiAndDistanceJob())

    // Logs the number of jobs registered above, eleven here.
    SimpleLogger.info("Job size:" + jobManager.getJobListLength())

    // run jobs
    jobManager.mergeData(context, sc: SparkContext)

  }

}
