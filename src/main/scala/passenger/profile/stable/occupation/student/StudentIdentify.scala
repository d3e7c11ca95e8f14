/*
 * Identifies student passengers with a Spark job: main parses the output path, SQL file name and
 * date with scopt, then run formats the SQL file's text with the date and queries Hive. Rows whose
 * employ text holds a student keyword, or whose trade_id is 15, become delimited lines of pid,
 * school name, school category and confidence score. The lines are written to HDFS.
 * analyseSchoolCategoryInfo derives the category, looking at the school name first and then the
 * employ text. getPassengerHomeCompany and getConnectedEduNetInfo each open their own HiveContext
 * for separate queries that run does not call.
 */
package passenger.profile.stable.occupation.student

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.log4j.{Logger, Level}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import passenger.behavior.interfaces.JobWithFunctions
import scopt.OptionParser

/**
 * 学生识别
 */
object StudentIdentify {
  private val EDU_NET_CONN_TIMES_THRESHOLD = 1

  def main(args: Array[String]) {
    val studentParams = StudentParams()
    val parser = new OptionParser[StudentParams]("student identify params") {
      head("student identify")
      opt[String]("output_hdfs_path") required() text("the hdfs path of the result") action {
        (x, c) => c.copy(outputHDFSPath = x)
      }
      opt[String]("user_info_sql_file_name") required() text("userinfo sql file name") action {
        (x, c) => c.copy(userInfoSql = x)
      }
      opt[String]("data_date") required() text("the date of the user info") action {
        (x, c) => c.copy(dataDate = x)
      }
    }
    // parse returns None when a required option is missing or invalid, so run is then skipped
    // entirely.
    parser.parse(args, studentParams) map {
      param => run(param)
    }
  }

  def run(param: StudentParams) = {
    val conf = new SparkConf().setAppName("student identify")
    val sc = new SparkContext(conf)
    Logger.getRootLogger().setLevel(Level.WARN)
    try {
      SimpleLogger.info("开始提取用户信息！")
      val hiveContext = new HiveContext(sc)
      val sql = getSql(param.userInfoSql, param.dataDate)
      SimpleLogger.info(sql)
      val frameData = hiveContext.sql(sql)
      val studentRdd: RDD[String] = frameData.filter(frameData("employ").contains("学生") || frameData("employ").contains("上学")
        || frameData("employ").contains("研究生") || frameData("employ").contains("博士")
        || frameData("trade_id") === 15).map {
        case (record) =>
          // Columns are read by position, so the SQL file must select pid first, the school name
          // second and the employ text third.
          val row: Array[Any] = record.toSeq.toArray
          val pid = row(0)
          // Null columns become empty strings, so contains() never sees null and an empty name
          // lets the category fall back to the employ text.
          val school_name = if (row(1) != null) row(1).toString else ""
          val school_category = analyseSchoolCategoryInfo(school_name, if (row(2) != null)row(2).toString else "")
          val score = analyseConfidenceLevel(pid.toString)
          List(pid, school_name, school_category, score).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }
      // count evaluates the whole filter and map once just for this log line; the save below
      // computes them again.
      SimpleLogger.info("num of student : " + studentRdd.count())
      // 将结果落地到hdfs文件
      studentRdd.repartition(8).saveAsTextFile(param.outputHDFSPath)
      sc.stop()
      SimpleLogger.info("用户信息处理成功！")
    } catch {
      // The exception is printed and rethrown, so the driver still fails rather than reporting
      // success.
      case ex: Exception =>
        ex.printStackTrace()
        throw ex
    }
  }

  private val RegexCorpUniversity = ".*(大学|学院|院).*|*大)"
  private val RegexCorpMiddleSchool = ".*(高中|中学|附中.*|*中)"
  private val RegexCorpPrimarySchool = ".*(小).*"
  def analyseSchoolCategoryInfo(corp: String, employ: String): String = {
    var school_categroy = ""
    // University keywords are checked first, then middle school, then primary, and the first match
    // wins. For example, corp "实验附中" yields "中学" before the primary check is reached.
    if (!(corp.contains("大学") || corp.contains("学院") || corp.contains("院"))) {
      if (!(corp.contains("中学") || corp.contains("高中") || corp.contains("附中"))) {
        if (!(corp.contains("小学") || corp.contains("附小") || corp.contains("小"))) {
        } else {
          school_categroy = "小学"
        }
      } else {
        school_categroy = "中学"
      }
    } else {
      school_categroy = "大学"
    }
    // The employ text is consulted only when the school name matched nothing. For example, corp ""
    // with employ "大学生" gives "大学", and if both miss, the result stays "".
    if (school_categroy.isEmpty) {
      if (!(employ.contains("大学") || employ.contains("学院") || employ.contains("院"))) {
        if (!(employ.contains("中学") || employ.contains("高中") || employ.contains("附中"))) {
          if (!(employ.contains("小学") || employ.contains("附小") || employ.contains("小"))) {
          } else {
            school_categroy = "小学"
          }
        } else {
          school_categroy = "中学"
        }
      } else {
        school_categroy = "大学"
      }
    }
    school_categroy
  }

  /**
   * 对判定为学生进行置信度标记
   * @param pid 乘客id
   * @return 置信度
   */
  def analyseConfidenceLevel(pid: String): Double = {
    //TODO 先统一写为10，等识别逻辑加上后再进行更改
    var confidenceLevel: Double = 10d

    confidenceLevel
  }

  def getPassengerHomeCompany(sc: SparkContext, sql: String): DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val getKeyUdf = udf((lnglat: String) => {
      // The literal text "null", not a null reference, gets a random number string. Otherwise
      // "116.397128#39.916527" becomes "116.3971#39.9165".
      if (lnglat == "null") {
        scala.util.Random.nextDouble().toString
      } else {
        // This destructuring needs exactly one '#'; any other number of parts throws a MatchError.
        val Array(lng, lat) = lnglat.split("#")
        ("%.4f#%.4f").format(lng.toDouble, lat.toDouble)
      }
    })
    val frameData = hiveContext.sql(sql)
    frameData.select($"pid", $"home_lnglat", $"home", $"home_confidence", $"company_lnglat", $"company", $"company_confidence",
      getKeyUdf($"home_lnglat") as "home_lnglat_key", getKeyUdf($"company_lnglat") as "company_lnglat_key")
  }

  /**
   * 通过上教育网的次数来得出学生
   */
  def getConnectedEduNetInfo(sc: SparkContext): DataFrame = {
    // The map values are compared as strings, so the comparison is lexicographic rather than
    // numeric.
    val sql = "select pid from dm.passenger_ip where ip_param['wd'] >= '1' or ip_param['we'] >= '1'"
    val hiveContext = new HiveContext(sc)
    hiveContext.sql(sql)
  }

  def getSql(sqlFileName: String, date: String) = {
    val sql = JobWithFunctions.readSQLContent(sqlFileName)
    // The date is substituted into the format placeholders in the SQL file's text.
    sql.format(date)
  }

  private val RegexEmployUniversity = ".*(大学).*"
  private val RegexEmployMiddleSchool = ".*(中学|高中).*"
  private val RegexEmployPrimarySchool = ".*(小学).*"
}
