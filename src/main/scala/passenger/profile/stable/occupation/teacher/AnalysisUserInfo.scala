/*
 * Finds users whose job field names a teacher role and guesses which university, middle school or
 * primary school they teach at, scoring how sure the guess is. `run` builds three DataFrames:
 * teachers from a Hive query, home and company coordinates from a second query, and a
 * coordinate-to-school dictionary read from text. It left-joins teachers to coordinates by user
 * id, then left-joins the company coordinate key to the dictionary. `analysisTeacherInfo`
 * classifies each joined row, and the results are written as tab-separated text.
 */
package passenger.profile.stable.occupation.teacher

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.functions._
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser
import _root_.log.SimpleLogger

/**
  * 从用户信息中分析 教师的学校
  * 1. 用户信息 corp employ
  * 2. 用户家和公司附近的学校
  * 分析的学校（单位）
  * 1. employ,包括 老师，
  */
object AnalysisUserInfo {

  /**
   * The dictionary loader drops entries at or above this distance, so every joined school already
   * lies under 100.
   */
  val SchoolPoiDistanceThreshold = 100.0
  val UniversityPoiDistanceThreshold = 100.0
  val UniversityCompanyConfidenceThreshold = 0.3
  val MiddleSchoolPoiDistanceThreshold = 50.0
  val MiddleSchoolCompanyConfidenceThreshold = 0.3
  /**
   * Is an `Int`, but it compares with a `Double` distance just like the others.
   */
  val PrimarySchoolPoiDistanceThreshold = 30
  val PrimarySchoolCompanyConfidenceThreshold = 0.3


  val TeacherScoreLevel10 = 10
  val TeacherScoreLevel8 = 8
  val TeacherScoreLevel6 = 6

  val RegexCorpUniversity = ".*(大学|学院).*"

  /**
   * `matches` needs the whole string to match and this pattern has no `.*`, so `employ` must equal
   * one title exactly: "高中数学老师" matches, "高中数学老师兼班主任" does not.
   */
  val RegexEmployMiddleSchool = "(中学教师|语文教师|高中教师|语文老师|高中数学老师|高中老师|高中物理老师)"
  val RegexCorpMiddleSchool: String = ".*(高中|中学).*"

  val RegexCorpPrimarySchool: String = ".*(小学|附小|实小).*"
  val RegexEmployPrimarySchool: String = "(小学教师|小学老师)"


  def main(args: Array[String]): Unit = {
    val optParser = getOptParser

    // `parse` yields `None` when a required option is missing, so the job logs and stops without
    // creating a SparkContext.
    optParser.parse(args, Config()) match {
      case Some(param) =>
        run(param)

      case None =>
        SimpleLogger.error("error param")
    }
  }

  def getOptParser = {
    new OptionParser[Config]("company at education institution") {
      head("company at education institution")

      opt[String]("passenger_home_company_residence_sql").required().text("获取用户家和公司的sql").action((x, c) =>
        c.copy(passengerHomeCompanyResidenceSql = x))

      opt[String]("education_institution_dict_dir").required().text("存储坐标到学校的字典").action((x, c) =>
        c.copy(educationInstitutionDir = x))

      opt[String]("user_info_sql").required().text("获取用户年龄数据的sql").action((x, c) =>
        c.copy(userInfoSql = x))

      opt[String]("output_dir").required().text("输出路径").action((x, c) =>
        c.copy(outputDir = x))
    }
  }

  /**
   * The null defaults are never used, because every option is `required()`.
   */
  case class Config(userInfoSql: String = null,
                    educationInstitutionDir: String = null,
                    passengerHomeCompanyResidenceSql: String = null,
                    outputDir: String = null)

  def run(param: Config): Unit = {
    val sparkConfig = new SparkConf().setAppName("analysis teacher")
    val sc = new SparkContext(sparkConfig)
    Logger.getRootLogger.setLevel(Level.ERROR)

    val dfTeacherUserInfo = getUserInfoTeacherDf(sc, param.userInfoSql).cache()
    val dfEducationInstitutionInfo = getEducationInstitutionDf(sc, param.educationInstitutionDir)
    val dfPassengerHomeCompany = getPassengerHomeCompany(sc, param.passengerHomeCompanyResidenceSql)
    val joinedDf = joinTables(dfPassengerHomeCompany, dfEducationInstitutionInfo, dfTeacherUserInfo)

    val resultRdd = addTeacherInfo(joinedDf)

    // At most 50 part files are written to the output directory.
    resultRdd.coalesce(50).saveAsTextFile(param.outputDir)
  }


  def getUserInfoTeacherDf(sc: SparkContext, sql: String): DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val df = hiveContext.sql(sql)
    // "教授" also passes this filter, but only the university branches can give such a row a named
    // school.
    df.select($"uid", $"corp", $"employ", $"age")
      .filter($"employ".contains("教师") || $"employ".contains("老师") || $"employ".contains("教授"))
  }

  def joinTables(passengerHomeCompany: DataFrame, educationInstitution: DataFrame, userInfo: DataFrame): DataFrame = {
    import passengerHomeCompany.sqlContext.implicits._

    // The user's `uid` is renamed to `pid` so the id survives even when no coordinate row matched,
    // where the right side's `pid` would be null.
    val df = userInfo.join(passengerHomeCompany, $"uid" === $"pid", "left_outer")
      .select($"uid".as("pid"), $"corp", $"employ", $"age", $"home_lnglat", $"home", $"home_confidence"
        , $"company_lnglat", $"company", $"company_confidence", $"home_lnglat_key", $"company_lnglat_key"
      )

    // Only the company key is joined; the dictionary `lnglat` must use the same "%.4f#%.4f" text
    // to match.
    df.join(educationInstitution, $"company_lnglat_key" === $"lnglat", "left_outer")
      .select($"pid", $"corp", $"employ", $"name", $"poi", $"distance", $"company_lnglat", $"company", $"company_confidence", $"home_lnglat", $"home", $"home_confidence")
  }

  def addTeacherInfo(df: DataFrame): RDD[String] = {
    df.map(row => {
      // 先根据坐标匹配
      //  是否老师
      //  corp 是否包含 大学、中学、小学 等关键词
      //  学校的名字
      val pid = row.getAs[String]("pid")
      val corp = row.getAs[String]("corp")
      val employ = row.getAs[String]("employ")
      val name = row.getAs[String]("name")
      val poi = row.getAs[String]("poi")
      val distance = row.getAs[Double]("distance")
      val companyConfidence = row.getAs[String]("company_confidence")

      val (schoolName, schoolCategory, schoolConfidence) = analysisTeacherInfo(corp, employ, name, poi
        , distance, companyConfidence)
      // Renders as "Map(corp -> ..., ...)", a trailing column holding the raw fields behind the
      // decision.
      val infos = row.getValuesMap[String](List("corp", "employ", "name", "poi", "distance"
        , "company_lnglat", "company", "company_confidence", "home_lnglat", "home", "home_confidence")).toString()
      List(pid, schoolName, schoolCategory, schoolConfidence, infos).mkString("\t")
    })
  }

  /**
   * Branches are tried in order: university, middle school, primary school, fallback. So corp
   * "某某大学附属中学" hits the university regex first and gets ("某某大学附属中学", "大学", 8). Within a level, a
   * POI match plus corp keyword scores 10, either one alone scores 8. The fallback returns "\\N",
   * the Hive text marker for null, with score 6.
   */
  def analysisTeacherInfo(corp: String, employ: String, name: String, poi: String,
                          distance: Double, companyConfidence: String) = {

    // `poi` is compared with exact category strings from the dictionary; the distance and
    // company-confidence limits hold only for these POI flags.
    val poiMatchUniversity = poi == "教育学校:大学" && distance < UniversityPoiDistanceThreshold && companyConfidence.toDouble > UniversityCompanyConfidenceThreshold
    val poiMatcheMiddleSchool = poi == "教育学校:中学" && distance < MiddleSchoolPoiDistanceThreshold && companyConfidence.toDouble > MiddleSchoolCompanyConfidenceThreshold
    val poiMatchePrimarySchool = poi == "教育学校:小学" && distance < PrimarySchoolPoiDistanceThreshold && companyConfidence.toDouble > PrimarySchoolCompanyConfidenceThreshold

    if (poiMatchUniversity && corp.matches(RegexCorpUniversity)) {
      // 大学匹配上坐标和学校名字
      (name, "大学", TeacherScoreLevel10)
    } else if (poiMatchUniversity) {
      // 大学poi匹配上坐标
      (name, "大学", TeacherScoreLevel8)
    } else if (corp.matches(RegexCorpUniversity)) {
      // 大学匹配上名字
      (corp, "大学", TeacherScoreLevel8)
    } else if (employ.matches(RegexEmployMiddleSchool)) {
      // An exact job title scores 10 without checking distance or confidence; the POI only decides
      // whether the dictionary name or `corp` is reported.
      if (poi == "教育学校:中学") {
        (name, "中学", TeacherScoreLevel10)
      } else {
        (corp, "中学", TeacherScoreLevel10)
      }

    } else if (poiMatcheMiddleSchool && corp.matches(RegexCorpMiddleSchool)) {
      // 中学匹配上坐标和学校名字
      (name, "中学", TeacherScoreLevel10)
    } else if (poiMatcheMiddleSchool) {
      // 中学poi匹配上坐标
      (name, "中学", TeacherScoreLevel8)
    } else if (corp.matches(RegexCorpMiddleSchool)) {
      // 中学匹配上名字
      (corp, "中学", TeacherScoreLevel8)
    } else if (employ.matches(RegexEmployPrimarySchool)) {
      if (poi == "教育学校:小学") {
        (name, "小学", TeacherScoreLevel10)
      } else {
        (corp, "小学", TeacherScoreLevel10)
      }
    } else if (poiMatchePrimarySchool && corp.matches(RegexCorpPrimarySchool)) {
      // 小学匹配上坐标和学校名字
      (name, "小学", TeacherScoreLevel10)
    } else if (poiMatchePrimarySchool) {
      // 小学poi匹配上坐标
      (name, "小学", TeacherScoreLevel8)
    } else if (corp.matches(RegexCorpPrimarySchool)) {
      // 小学匹配上名字
      (corp, "小学", TeacherScoreLevel8)
    } else {
      // 未知老师学校
      ("\\N", "老师", TeacherScoreLevel6)
    }
  }

  def getPassengerHomeCompany(sc: SparkContext, sql: String): DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val getKeyUdf = udf[String, String](lnglat => {
      // A missing coordinate gets a random number string, which has no "#", so such rows do not
      // share one key.
      if (lnglat == "null") {
        scala.util.Random.nextDouble().toString
      } else {
        // A value without exactly one "#" fails this pattern. Example: "116.397128#39.916527"
        // becomes "116.3971#39.9165".
        val Array(lng, lat) = lnglat.split("#")
        "%.4f#%.4f".format(lng.toDouble, lat.toDouble)
      }
    })

    val df = hiveContext.sql(sql)
    df.select($"pid", $"home_lnglat", $"home", $"home_confidence", $"company_lnglat", $"company", $"company_confidence"
      , getKeyUdf($"home_lnglat").as("home_lnglat_key"), getKeyUdf($"company_lnglat").as("company_lnglat_key")
    )
  }

  case class EducationInstitutionInfo(lnglat: String, name: String, poi: String, distance: Double)

  def getEducationInstitutionDf(sc: SparkContext, dir: String) = {

    val rdd = sc.textFile(dir)
    val hiveContext = new HiveContext(sc)

    import hiveContext.implicits._

    rdd.map(line => {
      // The -1 limit keeps trailing empty fields, so a line with an empty last column still splits
      // into four parts.
      val Array(lnglat, name, poi, distance) = line.split("\t", -1)
      EducationInstitutionInfo(lnglat, name, poi, distance.toDouble)
    }).filter(info => info.distance < SchoolPoiDistanceThreshold)
      .groupBy(info => info.lnglat)
      .map(_._2.head)
      .toDF()
  }
}
