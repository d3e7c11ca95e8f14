/*
 * Reads passengers' IP connection records for a time range from Hive, groups them by pid, and
 * writes one text line per passenger with counts of connected day slots. main parses five required
 * options into PassengerIpParams and passes them to run. run loads the query through getSql, runs
 * it with a HiveContext and reads the edu IP list from a file. PassengerIPSegment classes each
 * record as education network or not; education records mark day or night and weekend slots, and
 * the others mark non-education slots. The counts are joined as key-value pairs and saved to the
 * output HDFS path.
 */
package passenger.profile.behavior.ip

import log.SimpleLogger

import scala.collection.mutable.ArrayBuffer
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import file.FileTool
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.JobWithFunctions
import passenger.behavior.tools.PassengerIPSegment
import global_constants.GlobalConstants._
import scopt.OptionParser

/**
  * 乘客IP信息分析Job
  *
  * 输入:
  * 1.--start_time 开始时间
  * 2.--end_time 结束时间
  * 3.--passenger_ip_sql_file_name 乘客IP信息SQL文件名
  * 4.--output_hdfs_path hdfs结果输出路径
  * 5.--edu_ip_file_name edu ip名单文件
  *
  * 功能:
  * 按pid汇总乘客的ip连接记录，根据edu ip名单区分教育网ip与非教育网ip，
  * 统计各类连接的天数。
  *
  * 输出(pid及key-value形式的统计结果):
  * 1.d  白天连接天数
  * 2.n  凌晨连接天数
  * 3.wd 由isConnectedInWeekend为真的连接统计的天数
  * 4.we 由isConnectedInWeekend为假的连接统计的天数
  * 5.ne 非教育网ip连接天数
  * 6.sd wd、we、ne三项之和
  */
object PassengerIPAnalysor {
  def main(args: Array[String]) {
    val passengerIpParams: PassengerIpParams = PassengerIpParams()

    val parser: OptionParser[PassengerIpParams] = new OptionParser[PassengerIpParams]("passenger ip analysor") {
      head("analysor the passenger ip")

      opt[String]("output_hdfs_path") required() action { (x, c) =>
        c.copy(outputHDFSPath = x)
      } text "the hdfs path of the result"

      opt[String]("start_time") required() action { (x, c) =>
        c.copy(startTime = x)
      } text "the start time of the data to handle"

      opt[String]("end_time") required() action { (x, c) =>
        c.copy(endTime = x)
      } text "the end time of the data to handle"

      opt[String]("passenger_ip_sql_file_name") required() action { (x, c) =>
        c.copy(passengerIpSqlFileName = x)
      } text "passenger ip sql file name"

      opt[String]("edu_ip_file_name") required() action { (x, c) =>
        c.copy(eduIpFileName = x)
      } text "the path of the edu_ip file"
    }

    // run is called only when parse returns a value, which needs all five required options to be
    // present.
    parser.parse(args, passengerIpParams) map {
      params => run(params)
    }
  }

  def run(param: PassengerIpParams): Unit = {
    val conf = new SparkConf().setAppName("passenger ip analysor")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    try {
      SimpleLogger.info("开始处理用户IP信息数据")
      val hiveContext = new HiveContext(sc)

      // 读取乘客IP信息SQL语句
      val sql = getSql(param.passengerIpSqlFileName,
        param.startTime,
        param.endTime)

      //查询获取原始数据
      //pid, ip, time
      val frameData = hiveContext.sql(sql)

      // Loaded on the driver and captured by the RDD closure below, so every task matches against
      // the same list.
      val eduIPList = new FileTool().readFileByLine(param.eduIpFileName)

      // Each task gets its own copy of this buffer through the closure; it caches IPs already
      // matched so that later records with the same IP skip the segment match.
      val eduIPBuf = new ArrayBuffer[String]()

      // 通过pid进行groupby
      val rddData = frameData.map {
        case row =>
          val pid = row(0)
          val ip = row(1)
          val time = row(2)
          (pid, ip + " " + time)
      }.groupByKey().map {
        case (pid, ips_times) =>
          // Each array has seven slots indexed by getConnectedDay; a slot is set to 1, not
          // incremented, so repeated records in one slot count once and each sum stays between 0
          // and 7.
          val dayArray = new Array[Int](7)
          val nightArray = new Array[Int](7)
          val wdArray = new Array[Int](7)
          val weArray = new Array[Int](7)
          val neArray = new Array[Int](7)

          ips_times.toArray.foreach { ip_timeStr =>
            val ip_time = ip_timeStr.split(" ")
            val ip = ip_time(0)
            val time = ip_time(1)
            if (eduIPBuf.contains(ip) || PassengerIPSegment.matchIpInEduNetList(ip, eduIPList)) {
              //统计凌晨上网天数
              if (PassengerIPSegment.isConnectedInNight(time))
                nightArray(PassengerIPSegment.getConnectedDay(time)) = 1
              else
              //其他时间则表现为白天, 不在进行区分上午和下午
                dayArray((PassengerIPSegment.getConnectedDay(time))) = 1
              //区分是否周末上网
              if (PassengerIPSegment.isConnectedInWeekend(time))
                wdArray(PassengerIPSegment.getConnectedDay(time)) = 1
              else
                weArray(PassengerIPSegment.getConnectedDay(time)) = 1

              if (!eduIPBuf.contains(ip)) eduIPBuf.append(ip)
            }
            else {
              //非教育网ip, 记录连接天数
              neArray(PassengerIPSegment.getConnectedDay(time)) = 1
            }
          }

          val keys = List("d", "n", "wd", "we", "ne", "sd")
          // For example, wd sum 2, we sum 3 and ne sum 1 give sd 6.
          val sd = wdArray.sum + weArray.sum + neArray.sum
          val connNums = List(dayArray.sum, nightArray.sum, wdArray.sum, weArray.sum, neArray.sum, sd)
          // Keys whose count is 0 are left out, so a passenger's line lists only the non-zero
          // counts.
          val rstKeyValueStr = keys.zip(connNums).filter(x => x._2 > 0).map {
            case (key, value) =>
              JobWithFunctions.buildKeyValueStr(key, value)
          }.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
          var rstPassengerInfo = ""
          if (rstKeyValueStr.trim.length > 0)
            // When no key survives, rstPassengerInfo stays empty and the filter below drops it.
            rstPassengerInfo = List(pid, rstKeyValueStr).mkString(HIVE_COL_SPLIT_CHAR)

          //输出结果字段
          (rstPassengerInfo)
      }.filter(_.trim.length > 0)

      // Writes eight part files, whatever the number of input partitions.
      rddData.repartition(8).saveAsTextFile(param.outputHDFSPath)

      SimpleLogger.info("用户IP信息数据成功处理")
    } catch {
      // The failure ends the job, so that it is not taken for a success.
      case ex: Exception => ex.printStackTrace(); throw ex
    }

    // Reached only on success, since the catch block rethrows.
    SimpleLogger.info("output path :" + param.outputHDFSPath)

  }

  /**
    * 根据输入fileName获取指定文件名的sql语句，并填入起止日期
    *
    * @param sqlFileName 存储sql语句的文件名
    * @return 返回一个sql语句
    */
  def getSql(sqlFileName: String, startDate: String, endDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(sqlFileName)
    // The SQL text must hold two format placeholders, filled with the start date first and then
    // the end date.
    sql.format(startDate, endDate)
  }
}
