/*
 * Produces invoice behavior rows from one Hive query, whose SQL file is named in the job
 * properties and whose start and end dates are both the run's data date. Each result row becomes
 * five separator-joined columns: the key, two values passed through setValue, and one tag string
 * written twice, which is why getColNums is 5. The result is repartitioned to the partition count
 * read from the properties.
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
  * 公共乘客发票行为数据
  */
class PassengerInvoiceJob extends Job {

  override def getJobName: String = "乘客开具发票"

  override def getColNums: Int = 5

  /**
   * Only failures raised while building the RDD on the driver are caught: reading the SQL,
   * planning the query, a missing or non-numeric partition count, or the debug save. These print a
   * stack trace, and the method then returns null. Errors in the row conversion surface later,
   * when the RDD is computed.
   */
  override def getBehaviorData(context: BehaviorContext, sc:SparkContext): RDD[String] = {
    try {

      SimpleLogger.info("开始处理公共乘客发票行为数据")
      val hiveContext = new HiveContext(sc)

      val sqlFileName = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_INVOICE)
      //get sql String
      val sql = getSQL(sqlFileName, context.getParams.dataDate, context.getParams.dataDate)
      SimpleLogger.info(sql)

      val frameData = hiveContext.sql(sql)
      val rddData = frameData.map(cols => {
        val arrayBuffer = new ArrayBuffer[String]()

        arrayBuffer.append(cols(0).toString)

        arrayBuffer.append(
          JobWithFunctions.setValue(cols(1))
        )

        arrayBuffer.append(
          JobWithFunctions.setValue(cols(2))
        )

        // the same tag fills two output columns
        val addressTag = JobWithFunctions.transferTagToHDFSStr(
          JobWithFunctions.setValue(cols(3)),
          PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
        arrayBuffer.append(addressTag)
        arrayBuffer.append(addressTag)

        arrayBuffer.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }).repartition(
        context.getProp.getProperty(PassengerBehaviorConstants.PARTITION_NUMS).toInt
      )

      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME) == "1") {
        rddData.saveAsTextFile(context.getProp.getProperty("job_invoice_debug_hdfs_path"))
      }

      SimpleLogger.info("成功处理公共乘客发票行为数据")
      return rddData
    } catch {
      case e: Exception => e.printStackTrace()
    }
    null
  }

  def getSQL(fileName:String, startDate:String, endDate:String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    sql.format(startDate, endDate)
  }
}
