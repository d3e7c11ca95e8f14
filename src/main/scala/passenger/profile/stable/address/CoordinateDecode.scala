/*
 * Loads a coordinate dictionary from a Hive query and uses it to add names and POI categories to
 * the home, company and residence parts of passenger addresses. Each dictionary row becomes one
 * record keyed by its lnglat string. decodeName keys each address by a coordinate string and
 * left-joins it with that dictionary. On a match, a filler function copies the names into the
 * address. The three curried variants pair a key function with a filler, then take the address and
 * dictionary RDDs.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{DataFrame, Row}

import scala.util.{Try, Random}
/**
  * 坐标字典表
 *
  * @param lnglat, 经纬度
  * @param homeName, 住宅小区名称
  * @param homePoi, 住宅POI类别
  * @param companyName, 公司名称
  * @param companyPoi, 公司POI类别
  * @param residenceName, 户籍填写小区名称
  * @param residencePoi, 户籍POI类别
  */
case class CoordinateDictionay(lnglat: String,
                               homeName: String,  homePoi: String,
                               companyName: String, companyPoi: String,
                               residenceName: String, residencePoi: String)
object CoordinateDecode{


  /**
    * 获取坐标字典表, 每个经纬度只保留一条记录
    */
  def getCoordinateDictionary(sc: SparkContext, param: Config) ={
    val hiveContext = new HiveContext(sc)

    // The SQL from the config must produce the columns named in getCoordinateDictionarySql. After
    // grouping by lnglat, only the first record of each group is kept, so which duplicate survives
    // is not fixed.
    getCoordinateDictionarySql(hiveContext,  param.coordinateDictionarySql)
          .flatMap {
            case Row(lnglat: String, home: String, homePoi: String, company: String, companyPoi: String,
                                residence: String, residencePoi: String) =>
              Try(CoordinateDictionay(lnglat, home, homePoi,
                company, companyPoi,
                residence, residencePoi)).toOption
            // A row with a null column is skipped.
            case _ => None
          }
          .map(coordInfo => (coordInfo.lnglat, coordInfo))
          .groupByKey
          .map(_._2.head)
  }

  /**
   * The seven columns are put in a fixed order because the Row pattern in getCoordinateDictionary
   * matches them by position, not by name.
   */
  def getCoordinateDictionarySql(hiveContext:HiveContext, sql: String): DataFrame = {
    import hiveContext.implicits._

    hiveContext
      .sql(sql)
      .select(
        $"lnglat".alias("lnglat"),

        $"home".alias("home"),
        $"home_poi".alias("home_poi"),

        $"company".alias("company"),
        $"company_poi".alias("company_poi"),

        $"residence".alias("residence"),
        $"residence_poi".alias("residence_poi"))
  }

  /**
    * 乘客地址信息新增名称
    * @param getCoordFun, 获取经纬度坐标函数
    * @param fillNameFun, 填充地址名称函数
    * @param addressRdd, 乘客地址信息集合
    * @param dictionayRdd, 坐标字典集合
    */
  def decodeName(getCoordFun: (PassengerAddress) => String,
                 fillNameFun: (PassengerAddress, CoordinateDictionay) => PassengerAddress)
                (addressRdd: RDD[PassengerAddress],
                 dictionayRdd: RDD[CoordinateDictionay]) = {

    // The left outer join keeps every address. Because the dictionary holds one record per lnglat,
    // each address comes out exactly once. Dictionary lnglat values must use the same "lng#lat"
    // four-decimal format to match.
    addressRdd
      .map(address => (getCoordFun(address), address))
      .leftOuterJoin(dictionayRdd.map(dictInfo => (dictInfo.lnglat, dictInfo)))
      .map{
        case (_, (passengerAddress, dictionay)) =>
            dictionay match {
              case Some(dictionary) =>
                        fillNameFun(passengerAddress, dictionary)
              case None =>
                       passengerAddress
        }
      }
  }

  /**
   * The trailing underscore leaves the second parameter list open, so each variant is a function
   * from (addressRdd, dictionayRdd) to an RDD of addresses.
   */
  def decodeNameHome = decodeName(getCoordHome, fillNameHome) _
  def decodeNameCompany = decodeName(getCoordCompany, fillNameCompany) _
  def decodeNameResidence = decodeName(getCoordResidence, fillNameResidence) _

  // 缺少经纬度时返回随机键, 使其在关联时匹配不到字典
  def getCoordHome(address:PassengerAddress) =
    (address.homeLng, address.homeLat) match {
      // For example, lng 116.40739 and lat 39.90421 give the key "116.4074#39.9042".
      case (Some(lng), Some(lat)) => "%.4f#%.4f".format(lng, lat)
      case _ => Random.nextDouble.toString
  }

  def fillNameHome(address:PassengerAddress, dictionay: CoordinateDictionay) =
    // Overwrites any existing home name and POI with the dictionary values.
    address.copy(homePoi = Some(dictionay.homePoi), homeName = Some(dictionay.homeName))

  def getCoordCompany(address:PassengerAddress) =
    (address.companyLng, address.companyLat) match {
      case (Some(lng), Some(lat)) => "%.4f#%.4f".format(lng, lat)
      case _ => Random.nextDouble.toString
    }

  def fillNameCompany(address:PassengerAddress, dictionay: CoordinateDictionay) =
    address.copy(companyPoi = Some(dictionay.companyPoi), companyName = Some(dictionay.companyName))

  def getCoordResidence(address:PassengerAddress) =
    (address.residenceLng, address.residenceLat) match {
      case (Some(lng), Some(lat)) => "%.4f#%.4f".format(lng, lat)
      case _ => Random.nextDouble.toString
    }

  def fillNameResidence(address:PassengerAddress, dictionay: CoordinateDictionay) =
    address.copy(residencePoi = Some(dictionay.residencePoi), residenceName = Some(dictionay.residenceName))

}
