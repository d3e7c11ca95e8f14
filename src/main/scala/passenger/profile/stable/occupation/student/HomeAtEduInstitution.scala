/*
 * Spark job that finds passengers whose inferred company location sits on a school point of
 * interest, and writes one tab-separated row per match. It loads and caches three inputs:
 * home/company records from a Hive query, a school dictionary from text files, and ages from
 * another Hive query. Company coordinates are rendered as a four-decimal string and joined by
 * exact string equality with the dictionary's lnglat. The result is then joined by pid with the
 * age records. Only passengers present in all three inputs reach the output.
 */
package passenger.profile.stable.occupation.student

import distance.GPSUtility
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD
import scopt.OptionParser

import scala.util.Try

object HomeAtEduInstitution {

  /**
   * Ages must be strictly greater than this, so an age of "3" is dropped and "3.5" is kept.
   */
  val StudentAgeThreshold = 3.0
  val StudentHomeCompanyDistanceThreshold = 1.0
  /**
   * Company confidence must strictly exceed this; a record at exactly 0.5 is excluded.
   */
  val StudentCompanyConfidenceThreshold = 0.5
  val SchoolPoiDistanceThreshold = 3.0

  /**
   * Defaults are null, but the parser marks all four options as required, so run only sees filled
   * values.
   */
  case class StudentHomeCompParams(
    homeCompanyResidenceSql: String = null,
    educationInstitutionDictDir: String = null,
    passengerAgeSql: String = null,
    outputDir: String = null)

  def main(args: Array[String]) {
    val studentHomeCompParams = new StudentHomeCompParams

    val parser = new OptionParser[StudentHomeCompParams]("student home company params") {
      head("student home company")
      opt[String]("home_company_residence_sql") required() text ("") action { (x, c) => c.copy(homeCompanyResidenceSql = x) }
      opt[String]("education_institution_dict_dir") required() text ("") action { (x, c) => c.copy(educationInstitutionDictDir = x) }
      opt[String]("passenger_age_sql") required() text ("") action { (x, c) => c.copy(passengerAgeSql = x) }
      opt[String]("output_dir") required() text ("") action { (x, c) => c.copy(outputDir = x) }

    }

    // parse returns None when an option is missing or invalid, in which case run is never called.
    parser.parse(args, studentHomeCompParams).map {
      param => run(param)
    }
  }

  def run(param: StudentHomeCompParams): Unit = {
    val sparkConfig = new SparkConf().setAppName("company at education insittution")
    val sc = new SparkContext(sparkConfig)
    Logger.getRootLogger.setLevel(Level.ERROR)

    val rddPassengerHomeCompany = getPassengerHomeCompany(sc, param.homeCompanyResidenceSql).cache()
    val rddEducationInstitution = getEducationInstitutionDict(sc, param.educationInstitutionDictDir).cache()
    val rddPassengerAge = getPassengerAge(sc, param.passengerAgeSql).cache()

    // Each count forces its cached RDD to be computed, so the joins below reuse the cached data.
    println(s"\noutputcount passengerhomecompany: ${rddPassengerHomeCompany.count}\n")
    println(s"\noutputcount educationInsitution: ${rddEducationInstitution.count}\n")
    println(s"\noutputcount passengerAge: ${rddPassengerAge.count}\n")

    rddPassengerHomeCompany
      .map { passengerInfo => (getFromatedLngLat(passengerInfo), passengerInfo) }
      .join(rddEducationInstitution.map(edu => (edu.lnglat, edu)))
      .map { case (_, (passengerInfo, educationInfo)) => (passengerInfo.pid, (passengerInfo, educationInfo)) }
      .join(rddPassengerAge.map { passengerAgeInfo => (passengerAgeInfo.pid, passengerAgeInfo) })
      .map { case (_, ((passengerInfo, educationinfo), ageinfo)) =>
        // Column order is the output contract; reordering this list changes every consumer's field
        // positions.
        List(
          passengerInfo.pid,
          educationinfo.name,  // education
          educationinfo.poi match {
            case "教育学校:大学" => "大学"
            case "教育学校:中学" => "中学"
            case "教育学校:小学" => "小学"
          },
          "6",
          educationinfo.lnglat, // company lnglat
          educationinfo.poi,
          ageinfo.age,
          f"${educationinfo.distance}%.5f",
          f"${passengerInfo.companyLng}%.5f#${passengerInfo.companyLat}%.5f",
          passengerInfo.companyName,
          f"${passengerInfo.companyConfidence}%.5f",
          f"${passengerInfo.homeLng}%.5f#${passengerInfo.homeLat}%.5f",
          passengerInfo.homeName,
          f"${passengerInfo.homeConfidence}%.5f"
        ).mkString("\t")
      }
      .coalesce(50)
      .saveAsTextFile(param.outputDir)
  }

  case class PassengerAgeInfo(
    pid: String,
    age: String)

  def getPassengerAge(sc: SparkContext, sql: String): RDD[PassengerAgeInfo] = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val df = hiveContext.sql(sql)
    df.select($"pid", $"age")
      .map{case Row(pid: String, age: String) =>
        PassengerAgeInfo(pid, age)
      }
      .filter(info => info.age.toDouble > StudentAgeThreshold)
  }

  /**
   * Coordinates are split out of "lng#lat" strings; the confidences are parsed from strings.
   */
  case class PassengerHomeCompany(
    pid: String,
    homeLng: Double,
    homeLat: Double,
    homeName: String,
    homeConfidence: Double,
    companyLng: Double,
    companyLat: Double,
    companyName: String,
    companyConfidence: Double)

  def getPassengerHomeCompany(sc: SparkContext, sql: String): RDD[PassengerHomeCompany] = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val passengerHomeCompanyDF = hiveContext.sql(sql)
    // The flatMap reads fields by index 0 to 6, so this select order must stay in step with it.
    passengerHomeCompanyDF.select($"pid", $"home_lnglat", $"home", $"home_confidence", $"company_lnglat", $"company", $"company_confidence")
      // 筛选出有公司地址的记录 并且 公司地址确信度大于0.5
      .filter($"company_lnglat".isNotNull && $"company_confidence".cast("float") > StudentCompanyConfidenceThreshold)
      .flatMap { row =>
        val pid = row.getString(0)
        val homeLngLat = row.getString(1)
        val home = row.getString(2)
        val homeConfidence = row.getString(3)
        val companyLngLat = row.getString(4)
        val company = row.getString(5)
        val companyConfidence = row.getString(6)
        // A coordinate that does not split into exactly two parts on "#", or any number that fails
        // to parse, makes the Try fail. toOption then turns that into None, and the flatMap
        // silently drops the row.
        val info = Try {
          val Array(homeLng, homeLat) = homeLngLat.split("#")
          val Array(companyLng, companyLat) = companyLngLat.split("#")
          PassengerHomeCompany(pid, homeLng.toDouble, homeLat.toDouble, home, homeConfidence.toDouble, companyLng.toDouble, companyLat.toDouble, company, companyConfidence.toDouble)
        }
        info.toOption
      }
      .filter { passengerInfo =>
        // 选择家和公司的直线距离大于1公里的样本
        val dist = GPSUtility.calDistance(passengerInfo.homeLat, passengerInfo.homeLng, passengerInfo.companyLat, passengerInfo.companyLng)
        // calDistance is passed latitude before longitude for both points.
        dist > StudentHomeCompanyDistanceThreshold
      }
  }

  case class EducationInstitutionInfo(
    lnglat: String,
    name: String,
    poi: String,
    distance: Double)

  /**
   * Grouping by lnglat and taking the head keeps one institution per coordinate string. Because of
   * this, each passenger matches at most one dictionary entry in the first join.
   */
  def getEducationInstitutionDict(sc: SparkContext, dir: String): RDD[EducationInstitutionInfo] = {
    val rdd = sc.textFile(dir)

    rdd.map { line =>
      // The -1 limit keeps trailing empty fields, so each line must have exactly four
      // tab-separated fields to destructure.
      val Array(lnglat, name, poi, distance) = line.split("\t", -1)
      EducationInstitutionInfo(lnglat, name, poi, distance.toDouble)
    }
      .filter(info => info.distance < SchoolPoiDistanceThreshold &&
        (info.poi == "教育学校:大学" || info.poi == "教育学校:中学" || info.poi =="教育学校:小学"))
      .groupBy(_.lnglat)
      .map(_._2.head)
  }

  /**
   * The key must match the dictionary's lnglat text exactly. For example, company (116.31234,
   * 39.98766) becomes "116.3123#39.9877".
   */
  def getFromatedLngLat(address: PassengerHomeCompany): String = {
    f"${address.companyLng}%.4f#${address.companyLat}%.4f"
  }

}
