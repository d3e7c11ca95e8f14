/*
 * Runs the points-mall SQL for the data date through Hive and turns each row into one line of ten
 * fields joined by the Hive column separator. The first field is the raw id, then three values run
 * through setValue, then three collection columns converted by transferTagToHDFSStr and each
 * written twice. The lines are repartitioned to the configured count, optionally saved to a debug
 * HDFS path, and returned. If an exception is caught, its stack trace is printed and null is
 * returned, so callers must handle a null RDD.
 */
package passenger.behavior.impl

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable.ArrayBuffer
import log.SimpleLogger
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext
import global_constants.GlobalConstants

/**
  * 乘客积分商城处理
  */
class JifenMallJob extends Job {
  def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info("开始处理积分商城数据")
      val hiveContext = new HiveContext(sc)

      //获得完整sql
      val sqlFileName = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_JIFEN_MALL)
      val sql = getJFBuyRecordSqL(sqlFileName, context.getParams.dataDate, context.getParams.dataDate)
      SimpleLogger.info(sql)

      //积分商城数据
      val frameData = hiveContext.sql(sql)

      val rddData = frameData.map {
        cols =>
          val arrayBuffer = new ArrayBuffer[String]()
          // Unlike the other fields, the first column is not passed through setValue, so a null
          // value here fails when the RDD is evaluated.
          arrayBuffer.append(cols(0).toString());
          arrayBuffer.append(JobWithFunctions.setValue(cols(1)));
          arrayBuffer.append(JobWithFunctions.setValue(cols(2)));
          arrayBuffer.append(JobWithFunctions.setValue(cols(3)));
          // Each of the three collection values is appended twice, giving 1 + 3 + 3×2 = 10 fields,
          // which matches getColNums.
          var exchangeProductCategory = JobWithFunctions.transferTagToHDFSStr(JobWithFunctions.setValue(cols(4)), PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR);
          arrayBuffer.append(exchangeProductCategory);
          arrayBuffer.append(exchangeProductCategory);
          var pvProduct = JobWithFunctions.transferTagToHDFSStr(JobWithFunctions.setValue(cols(5)), PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR);
          arrayBuffer.append(pvProduct);
          arrayBuffer.append(pvProduct);
          var pvProductCategory = JobWithFunctions.transferTagToHDFSStr(JobWithFunctions.setValue(cols(6)), PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR);
          arrayBuffer.append(pvProductCategory);
          arrayBuffer.append(pvProductCategory);
          arrayBuffer.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }.repartition(context.getProp.getProperty(PassengerBehaviorConstants.PARTITION_NUMS).toInt)

      // A missing debug property makes getProperty return null, and calling equals on it throws;
      // the catch below then returns null. Saving here forces evaluation, so a failure in the map
      // shows up inside this try only in debug mode.
      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")) {
        rddData.saveAsTextFile(context.getProp.getProperty("job_jifenmall_debug_hdfs_path"))
      }

      SimpleLogger.info("积分商城数据成功处理")
      return rddData
    } catch {
      case ex: Exception => {
        ex.printStackTrace()
        return null
      }
    }
  }

  def getJobName: String = {
    return "乘客积分商城"
  }

  def getColNums: Int = {
    return 10
  }

  def getJFBuyRecordSqL(fileName: String, startDate: String, endDate: String): String = {
    var sql = JobWithFunctions.readSQLContent(fileName)
    // Start and end are both the data date here, so all five placeholders get the same date. The
    // start fills the first placeholder and the end fills the other four.
    return sql.format(startDate, endDate, endDate, endDate, endDate)
  }

}
