/*
 * Spark job that tags passengers whose workplace sits at a school. It reads passenger home and
 * work coordinates and ages from Hive, and reads a school coordinate dictionary from text files.
 * Each source is filtered on its own first. Work coordinates, rounded to four decimals, are then
 * inner-joined to the dictionary, and the result is joined to ages by pid. Each match is written
 * as one tab-separated line.
 */
package passenger.profile.stable.occupation.teacher

import distance.GPSUtility
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive._
import org.apache.spark.{SparkConf, SparkContext}

import scala.util.Try

/**
  * 老师偏好属性
  * CompanyAtEduInstitution: 工作地在学校(大学、中学、小学)附近
  */
object CompanyAtEduInstitution {

  case class Config(homeCompanyResidenceSql: String = null,
                    educationInstitutionDictDir: String = null,
                    passengerAgeSql: String = null,
                    outputDir: String = null)

  case class EducationInstitutionInfo(lnglat: String, name: String, poi: String, distance: Double)
  /**
   * Dictionary entries are kept only when their distance field is below this value.
   */
  val SchoolPoiDistanceThreshold = 3.0

  case class PassengerAgeInfo(pid: String, age: String)
  /**
   * The age column is a string, parsed to a double and kept only below this value; a non-numeric
   * age throws and fails the task.
   */
  val TeacherAgeThreshold = 4.0

  case class PassengerHomeCompany(pid: String,
                                  homeLng: Double, homeLat: Double, homeName: String, homeConfidence: Double,
                                  companyLng: Double, companyLat: Double, companyName: String, companyConfidence: Double)
  /**
   * Passengers are kept only when the distance between home and work is above this value.
   */
  val TeacherHomeCompanyDistanceThreshold = 1.0
  val TeacherCompanyConfidenceThreshold = 0.5

  def main(args: Array[String]) {
    // scopt returns None when any of the four required options is missing.
    getOptParser.parse(args, Config()) match {
      case Some(param) => run(param)
      case None => SimpleLogger.error("error param")
    }
  }

  def run(param: Config): Unit = {
    val sparkConfig = new SparkConf().setAppName("company at education insittution")
    val sc = new SparkContext(sparkConfig)
    Logger.getRootLogger.setLevel(Level.ERROR)

    // Each RDD is cached because it is counted here and used again in the joins below.
    val rddPassengerHomeCompany = getPassengerHomeCompany(sc, param.homeCompanyResidenceSql).cache()
    val rddEducationInstitution = getEducationInstitutionDict(sc, param.educationInstitutionDictDir).cache()
    val rddPassengerAge = getPassengerAge(sc, param.passengerAgeSql).cache()

    println(s"\noutputcount passengerhomecompany: ${rddPassengerHomeCompany.count}\n")
    println(s"\noutputcount educationInsitution: ${rddEducationInstitution.count}\n")
    println(s"\noutputcount passengerAge: ${rddPassengerAge.count}\n")

    // The join key is the company coordinate formatted as "lng#lat" with four decimals, which must
    // equal the dictionary string exactly. For example, 116.31231 and 39.98761 give
    // "116.3123#39.9876". Both joins are inner, so a passenger with no school match or no age row
    // is dropped. Several age rows for one pid produce several output lines.
    val result = rddPassengerHomeCompany
      .map(p => (getFromatedLngLat(p), p))
      .join(rddEducationInstitution.map(v => (v.lnglat, v)))
      .map { case (lnglat, (passengerInfo, educationInfo)) => (passengerInfo.pid, (passengerInfo, educationInfo)) }
      .join(rddPassengerAge.map(a => (a.pid, a)))
      .map { case (pid, ((passengerInfo, educationInfo), ageInfo)) =>
        // Every case is covered because the dictionary is already filtered to these three POI
        // values; any other value would throw a MatchError.
        val cate = educationInfo.poi match {
          case "教育学校:大学" => "大学"
          case "教育学校:中学" => "中学"
          case "教育学校:小学" => "小学"
        }

        // Columns are pid, school name, category, "6", school coordinate, POI, age and distance,
        // followed by company and then home coordinate, name and confidence.
        Array(
          passengerInfo.pid,
          educationInfo.name, cate, "6", educationInfo.lnglat, educationInfo.poi, ageInfo.age, f"${educationInfo.distance}%.5f",
          f"${passengerInfo.companyLng}%.5f#${passengerInfo.companyLat}%.5f", passengerInfo.companyName, f"${passengerInfo.companyConfidence}%.5f",
          f"${passengerInfo.homeLng}%.5f#${passengerInfo.homeLat}%.5f", passengerInfo.homeName, f"${passengerInfo.homeConfidence}%.5f"
        ).mkString("\t")
      }

    // output
    result.coalesce(50).saveAsTextFile(param.outputDir)
  }

  def getOptParser: scopt.OptionParser[Config] = {
    new scopt.OptionParser[Config]("company at education institution") {
      head("company at education institution")
      opt[String]("home_company_residence_sql").required()
        .text(s"抓取的坐标对应的位置信息路径")
        .action((x, c) => c.copy(homeCompanyResidenceSql = x))
      opt[String]("education_institution_dict_dir").required()
        .text(s"存储坐标到学校的字典")
        .action((x, c) => c.copy(educationInstitutionDictDir = x))
      opt[String]("passenger_age_sql").required()
        .text(s"获取用户年龄数据的sql")
        .action((x, c) => c.copy(passengerAgeSql = x))
      opt[String]("output_dir").required()
        .text(s"输出路径")
        .action((x, c) => c.copy(outputDir = x))
    }
  }

  /**
    * 构建教育坐标字典
    *
    * @param sc  SparkContext
    * @param dir 坐标地址字典路径
    * @return RDD
    */
  def getEducationInstitutionDict(sc: SparkContext, dir: String) = {
    val rdd = sc.textFile(dir)
    // The -1 limit keeps trailing empty fields. A line that does not split into exactly four
    // fields throws a MatchError.
    rdd.map(_.split("\t", -1) match {
      // The dictionary is grouped by coordinate and one entry is kept per group, so each company
      // coordinate matches at most one school.
      case Array(lnglat, name, poi, distance) => EducationInstitutionInfo(lnglat, name, poi, distance.toDouble)
    }).filter(info => (info.distance < SchoolPoiDistanceThreshold) &&
      (info.poi == "教育学校:大学" || info.poi == "教育学校:中学" || info.poi == "教育学校:小学"))
      .groupBy(_.lnglat)
      .map(_._2.head)
  }

  /**
    * 读取用户年龄信息
    *
    * @param sc  SparkContext
    * @param sql sql
    * @return RDD
    */
  def getPassengerAge(sc: SparkContext, sql: String) = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    // The Row pattern needs pid and age to be non-null strings; any other row throws.
    val ddlPassengerAge = hiveContext.sql(sql)
    ddlPassengerAge.select($"pid", $"age")
      .map { case Row(pid: String, age: String) => PassengerAgeInfo(pid, age) }
      .filter(_.age.toDouble < TeacherAgeThreshold)
  }

  /**
    * 读取用户的常驻地和工作地信息
    *
    * @param sc  Spark Context
    * @param sql sql
    * @return RDD
    */
  def getPassengerHomeCompany(sc: SparkContext, sql: String) = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val df = hiveContext.sql(sql)
    df.select($"pid", $"home_lnglat", $"home", $"home_confidence", $"company_lnglat", $"company", $"company_confidence")
      .filter($"company_lnglat".isNotNull && $"company_confidence".cast("float") > TeacherCompanyConfidenceThreshold)
      .flatMap { row =>
        val pid = row.getString(0)
        val homeLngLat = row.getString(1)
        val home = row.getString(2)
        val homeConfidence = row.getString(3)
        val companyLngLat = row.getString(4)
        val company = row.getString(5)
        val companyConfidence = row.getString(6)
        Try {
          val Array(homeLng, homeLat) = homeLngLat.split("#")
          val Array(companyLng, companyLat) = companyLngLat.split("#")
          PassengerHomeCompany(pid,
            homeLng.toDouble, homeLat.toDouble, home, homeConfidence.toDouble,
            companyLng.toDouble, companyLat.toDouble, company, companyConfidence.toDouble)
        }.toOption
      }.filter { passengerInfo =>
      // calDistance takes latitude before longitude for each point.
      val dist = GPSUtility.calDistance(passengerInfo.homeLat, passengerInfo.homeLng, passengerInfo.companyLat, passengerInfo.companyLng)
      dist > TeacherHomeCompanyDistanceThreshold
    }
  }

  /**
   * Four decimals must match the precision of the dictionary keys, or the join finds nothing.
   */
  def getFromatedLngLat(address: PassengerHomeCompany) = {
    f"${address.companyLng}%.4f#${address.companyLat}%.4f"
  }

}
