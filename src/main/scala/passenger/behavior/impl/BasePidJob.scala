/*
 * Produces an RDD of passenger ids for the run date. It reads the SQL file named in the job
 * properties, runs it through a HiveContext, keeps each row's first column as text and drops blank
 * values. Any exception is printed and turns the result into null.
 */
package passenger.behavior.impl

import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

/**
  * 提取乘客id。
  *
  */
class BasePidJob extends Job {

  /**
    * 从hive中提取数据的主要方法。
    *
    * @param context 解析job运行时的参数，构建hive上下文，对接外部环境。
    *
    * @return 乘客id的RDD
    */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {

    try {
      SimpleLogger.info("开始提取pid")
      val hiveContext: HiveContext = new HiveContext(sc)
      val sqlFileName: String = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_BASE_PID)
      val sql: String = getSQL(sqlFileName, context.getParams.dataDate)

      SimpleLogger.info(sql)
      val frameData = hiveContext.sql(sql)

      val rddData: RDD[String] = frameData.map(cols => {
        cols(0).toString
      }).filter(baseInfoStr => {
        baseInfoStr.trim.length > 0
      })

      SimpleLogger.info("pid数据成功处理")
      // Spreads the ids over sc.defaultParallelism partitions, however many partitions the query
      // produced.
      rddData.repartition(sc.defaultParallelism)
    } catch {
      case e: Exception => e.printStackTrace(); null
    }

  }

  /**
   * One output column, holding the pid.
   */
  override def getColNums: Int = 1

  override def getJobName: String = "乘客base pid"

  /**
    * 获取SQL内容。
    *
    * @param fileName sql文件名
    * @param strDate  占位符参数
    * @return sql的具体内容
    */
  def getSQL(fileName: String, strDate: String): String = {
    val sql: String = JobWithFunctions.readSQLContent(fileName)
    // Only one placeholder is filled, and it receives the run date.
    sql.format(strDate)
  }

}
