/*
 * Turns a Hive query of passenger client IPs into text lines of a pid and its IP entries. Each
 * row's second column is read as a string map whose pairs become key-value strings joined with the
 * collection separator. Rows with an empty map become blank lines and are filtered out. In debug
 * mode a copy is also written to HDFS, and any exception is printed and answered with null instead
 * of an RDD.
 */
package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

/**
  * 从hive获取乘客客户端IP信息，输出pid与IP列表
  */


class PassengerIPJob extends Job{

  private val DATE_BEFORE_TODAY = 6

  /**
    * 获取乘客IP列表
    *
    * @param context 任务上下文参数
    * @param sc SparkContext
    * @return pid与IP列表拼接的行，出错时为null
    */
  def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info("开始处理用户IP信息数据")

      val hiveContext = new HiveContext(sc)
      //读取乘客IP数据
      val sqlFileName = context.getProp().getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_PASSENGER_IP)
      val sql = getSQL(sqlFileName, context.getParams().dataDate)
      val frameData = hiveContext.sql(sql)

      // The map and filter are lazy, so the try catches only failures raised while planning or by
      // the debug save; errors in this function on executors surface at a later action.
      val rddData = frameData.map {
        (pid_IpParam: Row) => {
          val pid = pid_IpParam(0)
          val ip_param = pid_IpParam(1).asInstanceOf[scala.collection.immutable.Map[String, String]]

          if(ip_param.nonEmpty){
            val ip_rst = ip_param.map(key_value => JobWithFunctions.buildKeyValueStr(key_value._1,
              key_value._2)).filter(_.nonEmpty).mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
            List(pid, ip_rst) mkString GlobalConstants.HIVE_COL_SPLIT_CHAR
          } else {
            ""
          }
        }
      }.filter(pid_ipParam => (pid_ipParam.trim.length > 0))

      //存入hdfs（测试）
      if( context.getProp().getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")){
        // saveAsTextFile is an action, so in debug mode the query runs here once and again when
        // the returned RDD is used.
        rddData.repartition(8).saveAsTextFile(context.getProp().getProperty("job_passengerip_debug_hdfs_path"))
      }
      SimpleLogger.info("用户IP信息数据成功处理")
      rddData.repartition(sc.defaultParallelism)
    } catch {
      case ex:Exception => {
        ex.printStackTrace()
      }
        // Callers receive null, not an empty RDD, when anything above throws.
        null
    }
  }

  def getColNums: Int = 2

  def getJobName: String = "乘客客户端ip"

  def getSQL(fileName: String, dataDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    sql.format(dataDate)
  }

}
