/*
 * Parses the command-line arguments into an OrderProfileParam, loads a properties file from the
 * path they give, and wraps both in an OrderContext. It then starts Spark and registers three jobs
 * (uniqueness, famous area, travel scene) for the product named in the parameters.
 * JobManager.mergeData runs them with the SparkContext, which is stopped afterwards.
 */
package order.profile

import java.util.Properties

import file.ConfigReader
import order.profile.business.famous_area_district.{BeatlesOrderFamous, GOrderFamous, TaxiOrderFamous}
import order.profile.constant.OrderProfileConstants
import order.profile.job_manager.JobManager
import order.profile.need_order.{BeatlesOrderUniq, GOrderUniq, TaxiOrderUniq}
import order.profile.param.{OrderProfileParam, OrderProfileParamParser}
import order.profile.tools.OrderContext
import order.profile.travel_scene.{BeatlesOrderTravelScene, GOrderTravelScene, TaxiOrderTravelScene}
import org.apache.log4j.{Level, Logger}

import org.apache.spark.{SparkConf, SparkContext}

/**
  * 订单画像入口
  *
  */
object OrderProfile {
  def main(args: Array[String]): Unit = {
    val parse = new OrderProfileParamParser
    val defaultParams = OrderProfileParam()
    val parser = parse.parseParams()
    // The parser yields an Option, which is empty when the arguments are invalid, so getOrElse
    // ends the process with status 1 instead of starting Spark.
    parser.parse(args, defaultParams).map { params =>
      initOrderProfileContext(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  /**
    * 初始化变量参数
    * @param params
    */
  def initOrderProfileContext(params: OrderProfileParam):Unit={
    // The config file path is read from the parsed parameters, so parsing must succeed before any
    // properties are loaded.
    val props: Properties = ConfigReader.getInstance().readProperties(params.configFilePath)

    val context = new OrderContext(params,props)

    context.printParameters()
    /**
      * 启动入口
      */
    run(context)
  }

  /**
    * 启动入口
    *
    */
  def run(context:OrderContext): Unit = {
    val conf = new SparkConf().setAppName(OrderProfileConstants.APP_NAME)
    val sc = new SparkContext(conf)
    // This is set only after the SparkContext is built, so it applies to log output from then on.
    Logger.getRootLogger.setLevel(Level.WARN)

    /**
      * 初始化作业管理器，添加订单画像作业
      *
      */
    val jobManager = new JobManager()
    val product = context.getParams().product
    // The product string must exactly equal one of the three constants for any job to be
    // registered.
    product match {
      case OrderProfileConstants.PRODUCT_NAME_G => {
        //专快专用订单唯一性、订单商圈、订单行程场景作业
        jobManager.addJob(new GOrderUniq())
        jobManager.addJob(new GOrderFamous())
        jobManager.addJob(new GOrderTravelScene())
      }
      case OrderProfileConstants.PRODUCT_NAME_TAXI => {
        //出租车订单唯一性、订单商圈、订单行程场景作业
        jobManager.addJob(new TaxiOrderUniq())
        jobManager.addJob(new TaxiOrderFamous())
        jobManager.addJob(new TaxiOrderTravelScene())
      }
      case OrderProfileConstants.PRODUCT_NAME_BEATLES => {
        //顺风车订单唯一性、订单商圈、订单行程场景作业
        jobManager.addJob(new BeatlesOrderUniq())
        jobManager.addJob(new BeatlesOrderFamous())
        jobManager.addJob(new BeatlesOrderTravelScene())
      }
      // An unmatched product adds no jobs: mergeData saves nothing and the Spark context is still
      // stopped.
      case _ =>
    }
    // All addJob calls must happen before this call, since mergeData works only with the jobs
    // already registered.
    jobManager.mergeData(context,sc)
    // The context is stopped once mergeData returns.
    sc.stop()
  }
}
