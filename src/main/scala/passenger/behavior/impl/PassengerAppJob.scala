/*
 * Produces passenger installed-app lines from two Hive queries, each read from an SQL file named
 * in the job properties and filled with the data date. One query gives app lists per phone and the
 * other a pid-to-phone mapping. The app rows are joined to that mapping by phone, and each matched
 * row becomes the pid plus the bean's Hive-formatted app info, joined by the column separator. The
 * result is repartitioned to the default parallelism.
 */
package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.bean.PassengerAppBean
import passenger.behavior.constant
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

/**
  * 乘客安装APP信息获取
  */
class PassengerAppJob extends Job {
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    SimpleLogger.info("开始处理乘客安装APP信息")
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._
    val sqlFileName = context.getProp().getProperty(constant.PassengerBehaviorConstants.CONF_NAME_SQL_FILE_PASSENGER_APP)
    val sql = getSql(sqlFileName, context.getParams().dataDate)
    val passengerSqlFileName = context.getProp().getProperty(constant.PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_BASE_PID)
    val passengerSql = getSql(passengerSqlFileName, context.getParams().dataDate)
    SimpleLogger.info(sql)
    SimpleLogger.info(passengerSql)
    val df = hiveContext.sql(sql).select($"phone", $"app_id_list", $"app_name_list", $"app_intro_list")
    // Only phones that cast to a nonzero Long are kept (an 11-digit phone is past Int); a value
    // that fails the cast becomes null and is dropped.
    val passengerDf = hiveContext.sql(passengerSql).select($"pid", $"phone")
      .filter($"phone".cast("Long").isNotNull && ($"phone".cast("Long") !== 0))
    // The left outer join followed by the pid null filter keeps only app rows whose phone matched
    // a passenger; a phone listed under two pids yields two lines.
    val rdd = df.join(passengerDf, df("phone") === passengerDf("phone"), "left_outer")
      .select($"pid", $"app_id_list", $"app_name_list", $"app_intro_list")
      .filter($"pid".isNotNull)
      .map{case Row(pid:String, appIdList:String, appNameList:String, appIntroList:String) =>
      val info = PassengerAppBean(appIdList, appNameList, appIntroList)
      List(pid, info.formatHive) mkString GlobalConstants.HIVE_COL_SPLIT_CHAR
    }
    SimpleLogger.info("乘客安装app信息处理完成")
    rdd.repartition(sc.defaultParallelism)
  }

  override def getJobName: String = "乘客安装app"

  /**
   * Two columns: the pid and the formatted app info string.
   */
  override def getColNums: Int = 2

  /**
   * Java-style formatting fills the date into the SQL text's placeholders, so a literal percent
   * sign in the file must be written as %%.
   */
  def getSql(fileName:String, strDate:String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    sql.format(strDate)
  }
}
