/*
 * Turns a Hive query of passenger payment preferences into text lines of thirteen fields per
 * passenger. getBehaviorData reads the SQL file named in the job properties and fills its date
 * placeholders through getSQL. It then maps each result row to one line joined by
 * HIVE_COL_SPLIT_CHAR, and can also write a debug copy to HDFS. Failures while building the query
 * or plan are printed, and null is returned instead of an RDD.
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
  * ClassName: PayPreferenceJob
  * Description: process pay preference data job
  */
class PayPreferenceJob extends Job {
  /**
    * process pay preference data
    *
    * @param context job context
    */
  def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info(s"开始处理用户支付偏好数据")

      // 创建hive数据库上下文
      val hiveContext = new HiveContext(sc)

      // 获取hive查询sql语句
      val sqlFileName = context.getProp().getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_PAY_PREFER)
      SimpleLogger.info(sqlFileName)
      // 获取sql内容替换时间
      val sql = getSQL(sqlFileName, context.getParams().dataDate, context.getParams().dataDate)
      SimpleLogger.info(sql)

      // 获取sql语句结果
      val frameData = hiveContext.sql(sql)

      // 解析sql查询内容，将结构内容转换成字符串
      val rddData = frameData.map(cols => {
        val arrayBuffer = new ArrayBuffer[String]()
        arrayBuffer.append(cols(0).toString)
        // 数据内容映射
        for (i <- 1 to 6) {
          val payPreferInfoStr = JobWithFunctions.transferTagToHDFSStr(JobWithFunctions.setValue(cols(i)), PassengerBehaviorConstants.SPLIT_CHAR)
          // 填充两个相同的属性
          arrayBuffer.append(payPreferInfoStr)
          arrayBuffer.append(payPreferInfoStr)
        }
        arrayBuffer.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }).repartition(context.getProp().getProperty(PassengerBehaviorConstants.PARTITION_NUMS).toInt)

      //process debug
      if (context.getProp().getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1"))
        // Saving the debug copy evaluates the whole pipeline here, and the returned RDD is
        // evaluated again by whoever consumes it.
        rddData.saveAsTextFile(context.getProp().getProperty("job_payprefer_debug_hdfs_path"))

      SimpleLogger.info(s"成功处理用户支付偏好数据")
      rddData
    }
    catch {
      // Only exceptions thrown on the driver during setup land here; errors inside map surface
      // later, when the RDD is evaluated.
      case ex: Exception => {
        ex.printStackTrace()
        null
      }
    }
  }

  /**
    * 获取job名称
    */
  def getJobName: String = {
    "乘客支付偏好"
  }

  /**
    * 获取job数据结果的列数
    */
  def getColNums: Int = {
    13
  }

  /**
    * 获取sql内容
    *
    * @param fileName  sql文件名称
    * @param startDate 开始日期
    * @param endDate   结束日期
    * @return
    */
  def getSQL(fileName: String, startDate: String, endDate: String) = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    // Placeholders are filled by position: seventeen dates alternating end and start (starting and
    // ending with end), then both dates through toDateWithLine, then the two LIKE patterns and the
    // plain start and end dates. The patterns go in as arguments, so their percent signs are not
    // read as format specifiers.
    sql.format(endDate, startDate, endDate, startDate, endDate, startDate, endDate, startDate,
      endDate, startDate, endDate, startDate, endDate, startDate, endDate, startDate, endDate,
      JobWithFunctions.toDateWithLine(startDate), JobWithFunctions.toDateWithLine(endDate),
      "%weixin%", "%alipay%", startDate, endDate)
  }
}
