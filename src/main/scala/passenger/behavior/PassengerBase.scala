package passenger.behavior

import java.util.Properties

import file.ConfigReader
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.impl.{BaseFeaturesJob, HomeCompanyResidenceJob, _}
import passenger.behavior.params.{BehaviorParams, ParseBehaviorParams}
import passenger.behavior.tools.BehaviorContext

/**
  * Create the behavior labels for passenger identification
  */
object PassengerBase {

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

    // Reading the config before Spark starts means a bad config path fails without launching a
    // cluster job.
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

    val conf = new SparkConf().setAppName(PassengerBehaviorConstants.APP_NAME_BASE)
    val sc = new SparkContext(conf)
    // This is set after the context exists, so Spark's startup logging is still shown.
    Logger.getRootLogger.setLevel(Level.WARN)

    val jobManager = new JobManager()

    // add jobs to JobManager
    jobManager.addJob(new BaseFeaturesJob())
    jobManager.addJob(new HomeCompanyFamousAreaJob())
    jobManager.addJob(new HomeCompanyResidenceJob())
    jobManager.addJob(new ProductLineJob())
    jobManager.addJob(new BasePidJob())
    jobManager.addJob(new PassengerInDriverJob())

    // Logs the number of jobs registered above, six here.
    SimpleLogger.info("Job size:" + jobManager.getJobListLength())

    // run jobs
    jobManager.mergeData(context, sc: SparkContext)

  }

}
