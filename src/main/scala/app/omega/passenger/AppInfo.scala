/*
 * Builds three daily per-passenger app datasets with Spark from Hive queries: the accumulated
 * installed apps, the currently installed apps and the apps added or removed. Existing data
 * (previous accumulated and current) is read with a strict parser, and new raw data with a lenient
 * one that skips bad entries. All three queries are keyed by pid. The accumulated set comes from
 * unionAppInfo and the current and change sets from diffAppInfo, both through a full outer join.
 * When a pid has no new row, its previous data is kept unchanged.
 */
package app.omega.passenger

import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

/**
  * 使用spark提取omega表中的乘客安装app信息
  * 当新数据缺失时，使用上一天的数据替代。
  */
case class Config(passengerAppNewSql: String = null,
                  passengerAppAccSql: String = null,
                  passengerAppCurrentSql: String = null,
                  currentOutPutDir: String = null,
                  accOutPutDir: String = null,
                  changeOutPutDir: String = null)

/**
  * 乘客安装app信息结构
  *
  * @param packageId app包名
  * @param version   app版本号
  */
case class InstalledApp(packageId: String, version: Option[String] = None) {
  /**
   * A missing version is written as Constant.HiveNullChar, so InstalledApp("a", Some("1.2")) gives
   * "a,1.2".
   */
  def formateToHive: String = s"$packageId,${version.getOrElse(Constant.HiveNullChar)}"
}

object AppInfo {

  def main(args: Array[String]) {
    val defaultParams = Config()
    val parser = getOptParser
    val option = parser.parse(args, defaultParams)
    // scopt returns None when a required option is missing or unknown, so only an error is logged
    // and no Spark job starts.
    option match {
      case Some(param) => run(param)
      case None => SimpleLogger.error("parse args failed")
    }
  }

  def run(param: Config) {
    val conf = new SparkConf().setAppName("collect passenger app from omega")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)

    SimpleLogger.info(s"current passenger app sql: ${param.passengerAppCurrentSql}")
    SimpleLogger.info(s"accumulate passenger app sql: ${param.passengerAppAccSql}")
    SimpleLogger.info(s"new passenger app sql: ${param.passengerAppNewSql}")

    SimpleLogger.info(s"save accumulate installed app to ${param.accOutPutDir}")
    SimpleLogger.info(s"save current installed app to ${param.currentOutPutDir}")
    SimpleLogger.info(s"save changed app to ${param.changeOutPutDir}")

    // Caching keeps the Hive queries from being re-run, because newAppInfo feeds both unionAppInfo
    // and diffAppInfo.
    val currentAppInfo = existAppInfoFromSql(sc, param.passengerAppCurrentSql).cache()
    val accAppInfo = existAppInfoFromSql(sc, param.passengerAppAccSql).cache()
    val newAppInfo = newAppInfoFromSql(sc, param.passengerAppNewSql).cache()

    // 累计安装app输出
    unionAppInfo(accAppInfo, newAppInfo).map(info => {
      val (pid, appInfo) = info
      // Each line is pid, the field delimiter, then the formatted apps joined by the collection
      // delimiter.
      s"$pid${Constant.HiveFieldDelimiterChar}${appInfo.map(app => app.formateToHive).mkString(Constant.HiveCollectionDelimiterChar)}"
    }).coalesce(1000).saveAsTextFile(param.accOutPutDir)

    // This is cached because it feeds both the current output and the change output.
    val rdd = diffAppInfo(currentAppInfo, newAppInfo).cache()

    // 当前安装app输出
    rdd.map(info => {
      val (pid, (currentApps, _, _)) = info
      s"$pid${Constant.HiveFieldDelimiterChar}${currentApps.map(app => app.formateToHive).mkString(Constant.HiveCollectionDelimiterChar)}"
    }).coalesce(1000).saveAsTextFile(param.currentOutPutDir)

    // app 安装变化输出
    rdd.filter { case (_, (_, addApps, subApps)) => !(addApps == Nil && subApps == Nil) }.map(info => {
      val (pid, (_, addApps, subApps)) = info
      // An empty side is written as HiveNullChar, so a row always has three fields.
      val addAppStr = if (addApps == Nil) Constant.HiveNullChar else addApps.map(_.formateToHive).mkString(Constant.HiveCollectionDelimiterChar)
      val subAppStr = if (subApps == Nil) Constant.HiveNullChar else subApps.map(_.formateToHive).mkString(Constant.HiveCollectionDelimiterChar)
      // 没有新增或卸载的app时用空值标识
      List(pid, addAppStr, subAppStr).mkString(Constant.HiveFieldDelimiterChar)
    }).coalesce(1000).saveAsTextFile(param.changeOutPutDir)
  }

  /**
   * A row whose pid or installed_apps is null or not a String fails the pattern with a MatchError.
   * The split uses limit -1 so an empty trailing version is kept. Any element without exactly one
   * comma throws an Error, which fails the task.
   */
  def existAppInfoFromSql(sc: SparkContext, sqlQuery: String) = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._
    hiveContext.sql(sqlQuery)
      .select($"pid", $"installed_apps")
      .dropDuplicates(Array("pid"))
      .map { case Row(pid: String, apps: String) =>
        (pid, apps.split(Constant.HiveCollectionDelimiterChar).map(appStr => {
          try {
            val Array(id, version) = appStr.split(",", -1)
            InstalledApp(id, Some(version))
          } catch {
            case e: Exception =>
              throw new Error(s"parse one app info failed, pid: $pid, app: $appStr, errmsg: $e")
          }
        }).toList)
      }.filter(_._2.nonEmpty)
  }

  /**
   * The pid comes from Hive as a Long and is turned into a String so it joins with the String pids
   * of the existing data.
   */
  def newAppInfoFromSql(sc: SparkContext, sqlQuery: String) = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._
    hiveContext.sql(sqlQuery)
      .select($"pid", $"installed_apps")
      .dropDuplicates(Array("pid"))
      .map { case Row(pid: Long, apps: String) =>
        parseOmegaAppsStr(pid.toString, apps)
      }.filter(_._2.nonEmpty)
  }

  /**
    * 解析omega返回的app列表字符串，跳过含不可打印字符或无法解析的app
    */
  private def parseOmegaAppsStr(pid: String, apps: String): (String, List[InstalledApp]) = {
    def parseOneApp(appStr: String): Option[InstalledApp] = {
      try {
        // Any char below space, such as a tab or newline, rejects the whole entry.
        val nonPrintable = appStr.find(_ < ' ') // 查找不可打印字符
        nonPrintable match {
          case None =>
            // takeRight(2) keeps the last two comma parts, so "x,com.a,2.1" gives id "com.a" and
            // version "2.1". Fewer than two parts throws, which is caught below and turned into
            // None.
            val Array(id, version) = appStr.split(",", -1).takeRight(2)
            Some(InstalledApp(id, Some(version)))
          case Some(_) =>
            SimpleLogger.warn(s"apps contains non-printable char, pid: $pid, app: $appStr")
            None
        }
      } catch {
        case e: Exception =>
          SimpleLogger.warn(s"parse one app info failed, pid: $pid, app: $appStr, errmsg: ${e.toString}")
          None
      }
    }

    // Each "\r\n" becomes "\n" before splitting, and empty pieces are dropped.
    val appList = apps.replaceAll("\r\n", "\n").split(Constant.HiveOmegaAppInfoDelimiterChar)
      .filter(_.nonEmpty)
      .flatMap(parseOneApp).toList
    (pid, appList)
  }

  def unionAppInfo(pastRdd: RDD[(String, List[InstalledApp])], newRdd: RDD[(String, List[InstalledApp])]) = {
    // fullOuterJoin never gives (None, None), so these three cases cover every row. A pid seen
    // only in the past keeps its old list.
    pastRdd.fullOuterJoin(newRdd).map {
      case (pid, (Some(pastApps), None)) => (pid, pastApps)
      case (pid, (None, Some(newApps))) => (pid, newApps)
      case (pid, (Some(pastApps), Some(newApps))) => (pid, unionPassengerApp(pastApps, newApps))
    }
  }

  // 返回值：(当前安装app,新安装的app,卸载的app)
  def diffAppInfo(pastRdd: RDD[(String, List[InstalledApp])], newRdd: RDD[(String, List[InstalledApp])]) = {
    pastRdd.fullOuterJoin(newRdd).map {
      case (pid, (Some(pastApps), None)) =>
        // 新数据不存在，保存历史数据，认为没有发生变化
        (pid, (pastApps, Nil, Nil))
      // A pid with no previous record counts all of its apps as newly installed.
      case (pid, (None, Some(newApps))) => (pid, (newApps, newApps, Nil))
      case (pid, (Some(pastApps), Some(newApps))) => (pid, diffPassengerApp(pastApps, newApps))
    }
  }

  // 包名重复时，以新数据中的版本为最终保留版本
  def unionPassengerApp(pastApp: List[InstalledApp], newApp: List[InstalledApp]): List[InstalledApp] = {
    // In toMap a later duplicate packageId wins, and ++ lets newAppMap override the past entries.
    // The order of the result is not defined.
    val pastAppMap = pastApp.map(app => (app.packageId, app)).toMap
    val newAppMap = newApp.map(app => (app.packageId, app)).toMap
    (pastAppMap ++ newAppMap).map { case (_, app) => app }.toList
  }

  def diffPassengerApp(pastApp: List[InstalledApp], newApp: List[InstalledApp]): (List[InstalledApp], List[InstalledApp],
    List[InstalledApp]) = {
    // Set difference compares whole InstalledApp values, version included. So past (a,1) and new
    // (a,2) give add [(a,2)] and sub [(a,1)].
    val pastAppSet = pastApp.toSet
    val newAppSet = newApp.toSet
    val addApp = (newAppSet -- pastAppSet).toList
    val subApp = (pastAppSet -- newAppSet).toList
    (newApp, addApp, subApp)
  }

  def getOptParser: OptionParser[Config] = {
    // Each of the six options is required, and each action copies its value into Config.
    val parser = new OptionParser[Config]("collect passenger omega installed app info") {
      head("collect passenger omega installed app info")
      opt[String]("acc_out_put_dir").required().text("累积安装app数据输出路径")
        .action((x, c) => c.copy(accOutPutDir = x))
      opt[String]("current_out_put_dir").required().text("当前安装app数据输出路径")
        .action((x, c) => c.copy(currentOutPutDir = x))
      opt[String]("change_out_put_dir").required().text("用户app变化数据输出路径")
        .action((x, c) => c.copy(changeOutPutDir = x))
      opt[String]("passenger_app_acc_sql").required().text("前一天用户累积 app SQL 语句")
        .action((x, c) => c.copy(passengerAppAccSql = x))
      opt[String]("passenger_app_current_sql").required().text("前一天用户当前安装的 app SQL 语句")
        .action((x, c) => c.copy(passengerAppCurrentSql = x))
      opt[String]("passenger_app_new_sql").required().text("omega获取乘客安装 app SQL 语句")
        .action((x, c) => c.copy(passengerAppNewSql = x))
    }
    parser
  }

}
