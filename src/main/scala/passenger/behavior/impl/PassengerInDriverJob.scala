/*
 * Builds per-passenger driver labels by running four Hive queries. Each query comes from a SQL
 * file named in the job properties and is filled with the run's data date. The first column of
 * every result row is taken as the passenger key and tagged with one fixed label per query. The
 * four keyed sets are cogrouped, so each passenger found by at least one query yields exactly one
 * line. That line holds the key and the collected labels, matching the two columns reported by
 * getColNums.
 */
package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

import scala.collection.mutable.ArrayBuffer

/**
  * 乘客是否属于业务线司机的Label数据
  */
class PassengerInDriverJob extends Job {

  /**
   * Labels are appended in the order tl, fl, gl, bl, following the tuple positions of the cogroup
   * below, so the query order only decides the order of labels within a line.
   */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    SimpleLogger.info("开始处理乘客是否属于业务线司机的Label数据" +
      "分析")
    val sqlTaxiFileName = context.getProp.getProperty(PassengerBehaviorConstants
      .CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_TAXI)
    val sqlFastFileName = context.getProp.getProperty(PassengerBehaviorConstants
      .CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_FAST)
    val sqlGulfFileName = context.getProp.getProperty(PassengerBehaviorConstants
      .CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_GULF)
    val sqlBeatFileName = context.getProp.getProperty(PassengerBehaviorConstants
      .CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_BEAT)

    val sqlPassengerInTaxiDriver = getSQL(sqlTaxiFileName, context.getParams.dataDate)
    val sqlPassengerInGulfDriver = getSQL(sqlGulfFileName, context.getParams.dataDate)
    val sqlPassengerInFastDriver = getSQL(sqlFastFileName, context.getParams.dataDate)
    val sqlPassengerInBeatDriver = getSQL(sqlBeatFileName, context.getParams.dataDate)

    SimpleLogger.info(sqlPassengerInTaxiDriver)
    SimpleLogger.info(sqlPassengerInGulfDriver)
    SimpleLogger.info(sqlPassengerInFastDriver)
    SimpleLogger.info(sqlPassengerInBeatDriver)

    val hiveContext = new HiveContext(sc)
    val frameDataTaxiDriver = hiveContext.sql(sqlPassengerInTaxiDriver.format(context.getParams.dataDate, context.getParams.dataDate))
    val frameDataFastDriver = hiveContext.sql(sqlPassengerInFastDriver.format(context.getParams.dataDate, context.getParams.dataDate))
    val frameDataGulfDriver = hiveContext.sql(sqlPassengerInGulfDriver.format(context.getParams.dataDate, context.getParams.dataDate))
    val frameDataBeatDriver = hiveContext.sql(sqlPassengerInBeatDriver.format(context.getParams.dataDate, context.getParams.dataDate))

    // Example: a key returned only by the first and fourth queries gets one tl entry and one bl
    // entry, and its second and third groups are empty and skipped. The line is then the key, the
    // column separator, and the tl and bl strings joined by the collection separator. A key
    // returned twice by one query keeps both entries, so that label appears twice.
    val rddLabels = frameDataTaxiDriver.map(row => (row(0),
      JobWithFunctions.buildKeyValueStr("tl", 1)))
      .cogroup(frameDataFastDriver.map(row => (row(0),
        JobWithFunctions.buildKeyValueStr("fl", 1))),
        frameDataGulfDriver.map(row => (row(0),
          JobWithFunctions.buildKeyValueStr("gl", 1))),
        frameDataBeatDriver.map(row => (row(0),
          JobWithFunctions.buildKeyValueStr("bl", 1))))
      .map { case (pid, driverLabels) =>
        val labelsBuf = ArrayBuffer[String]()
        val taxiLabels = driverLabels._1.toSeq.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)

        if (taxiLabels.nonEmpty) {
          labelsBuf.append(taxiLabels)
        }
        val fastLabels = driverLabels._2.toSeq.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
        if (fastLabels.nonEmpty) {
          labelsBuf.append(fastLabels)
        }
        val gulfLabels = driverLabels._3.toSeq.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
        if (gulfLabels.nonEmpty) {
          labelsBuf.append(gulfLabels)
        }
        val beatLabels = driverLabels._4.toSeq.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
        if (beatLabels.nonEmpty) {
          labelsBuf.append(beatLabels)
        }

        List(pid, labelsBuf.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR))
          .mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }

    // The debug save runs a full Spark job on its own. The returned RDD is not cached, so the four
    // queries are evaluated again when the caller uses it.
    if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME) == "1") {
      rddLabels.repartition(8)
        .saveAsTextFile(context.getProp.getProperty("job_passenger_in_driver_debug_hdfs_path"))
    }
    SimpleLogger.info("乘客是否属于业务线司机的Label数据成功处理")
    rddLabels.repartition(sc.defaultParallelism)
  }

  /**
    * 任务结果列数量
    */
  override def getColNums: Int = 2

  /**
    * 任务的具体名称
    */
  override def getJobName: String = "产出乘客是否业务线司机的Label数据Job"

  /**
   * Reads the SQL text through readSQLContent and fills its first two format placeholders with the
   * same date. String.format ignores extra arguments but throws if the text needs more than two.
   */
  def getSQL(sqlFileName: String, dataDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(sqlFileName)
    sql.format(dataDate, dataDate)
  }

}
