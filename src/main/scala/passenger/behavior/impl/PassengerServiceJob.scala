/*
 * Produces complaint behavior rows from one Hive query, whose SQL file is named in the job
 * properties, using the run's data date for every date placeholder. Each result row becomes five
 * separator-joined columns: the key, then a service-type tag and a business-type tag, each
 * converted by transferTagToHDFSStr with SPLIT_CHAR and written twice. Rows are repartitioned to
 * the configured count and returned. On a driver-side exception the method returns null instead.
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
  * 公共乘客投诉行为数据
  */
class PassengerServiceJob extends Job {
  override def getJobName: String = "乘客投诉"

  override def getColNums: Int = 5

  override def getBehaviorData(context: BehaviorContext, sc:SparkContext): RDD[String] = {
    try {
      SimpleLogger.info("开始处理公共乘客发票行为数据")
      val hiveContext = new HiveContext(sc)

      val sqlFileName = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_TS)
      //get sql String
      val sql = getSQL(
        sqlFileName,
        context.getParams.dataDate,
        context.getParams.dataDate
      )

      SimpleLogger.info(sql)

      val frameData = hiveContext.sql(sql)
      // This closure runs on the executors only when the RDD is computed. A null at cols(0)
      // therefore fails there, outside the surrounding try.
      val rddData = frameData.map(cols =>
      {

        val arrayBuffer = new ArrayBuffer[String]()

        arrayBuffer.append(cols(0).toString)
        /**
          * 投诉 Service Type Tag
          */
        val serviceTypeTag = JobWithFunctions.transferTagToHDFSStr(
          JobWithFunctions.setValue(cols(1)),
          PassengerBehaviorConstants.SPLIT_CHAR)
        arrayBuffer.append(serviceTypeTag)
        arrayBuffer.append(serviceTypeTag)

        /**
          * 投诉 Business Type Tag
          */
        val businessTypeTag = JobWithFunctions.transferTagToHDFSStr(
          JobWithFunctions.setValue(cols(2)),
          PassengerBehaviorConstants.SPLIT_CHAR)
        arrayBuffer.append(businessTypeTag)
        arrayBuffer.append(businessTypeTag)

        arrayBuffer.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }
      ).repartition(
        context.getProp.getProperty(PassengerBehaviorConstants.PARTITION_NUMS).toInt
      )

      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME) == "1") {
        rddData.saveAsTextFile(context.getProp.getProperty("job_service_debug_hdfs_path"))
      }

      SimpleLogger.info("成功处理公共乘客发票行为数据")
      return rddData
    } catch {
      case e: Exception => e.printStackTrace()
    }
    null
  }

  /**
   * Fills four format placeholders: the first with startDate and the next three with endDate. The
   * caller passes the same date for both.
   */
  def getSQL(fileName:String, startDate:String, endDate:String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    sql.format(
      startDate,
      endDate,
      endDate,
      endDate
    )
  }
}
