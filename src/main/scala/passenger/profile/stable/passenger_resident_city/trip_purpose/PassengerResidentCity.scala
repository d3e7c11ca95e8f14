/*
 * Computes two cities per passenger from per-city trip statistics and a phone-number city.
 * calResidentCity reads the config file and runs the phone query, reads one trip-POI directory per
 * product line through colsToBean, and sums the statistics per passenger and city. It then
 * left-joins the phone city and scores each city. For each passenger it picks the city with the
 * most orders and the city with the best score, joined by HIVE_COL_SPLIT_CHAR. colsToBean and
 * countCodes turn one line's POI and scene distributions into counts of resident and travel
 * places.
 */
package passenger.profile.stable.passenger_resident_city.trip_purpose

import brabetra.PoiHashUtility._
import data_fetch.DataFetchTool
import datetime.DateTimeTool
import file.ConfigReader
import gardano.HiveNullDataUtility
import global_constants.GlobalConstants._
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.profile.stable.passenger_resident_city.beans.ResidentCityBean
import passenger.profile.stable.passenger_resident_city.constant.TripPurposeConstants._
import passenger.profile.stable.passenger_resident_city.params.PidTruPurposeParams

import scala.collection.mutable.HashMap

class PassengerResidentCity extends Serializable {

  // 住宅、公司类POI和家、公司场景：乘客在该城市居住、工作
  val RESIDENT_POI = SPECIAL_POI_HOUSE ++ SPECIAL_POI_COMPANY
  val RESIDENT_SCENE = SPECIAL_SCENE_HOME ++ SPECIAL_SCENE_WORK ++ SPECIAL_SCENE_HOUSE ++ SPECIAL_SCENE_COMPANY
  // 酒店、机场、车站、景区类POI：乘客到该城市出差、旅行
  val TRAVEL_POI = SPECIAL_POI_HOTEL ++ SPECIAL_POI_AIPORT ++ SPECIAL_POI_REALWAY_STATION ++
    SPECIAL_POI_BUS_STOP ++ SPECIAL_POI_SCENIC_SPOT

  /**
    * 功能：按乘客在各城市的订单数、住宅/酒店类地点次数和手机号归属城市计算常驻城市
    * 输入：SparkContext、HiveContext、参数(日期yyyyMMdd、配置文件)
    * 输出：RDD[(pid, preCityID\tlabelCityID)] --- preCityID为订单最多的城市，labelCityID为加权后的常驻城市
    */
  def calResidentCity(sc: SparkContext, hiveContext: HiveContext, params: PidTruPurposeParams): RDD[(String, String)] = {

    //手机号归属城市
    val props = ConfigReader.getInstance().readProperties(params.configFilePath)
    // 每个%s填入日期
    val sql = DataFetchTool.getSQL(props.getProperty(PHONE_CITY_SQL_FILE_NAME), params.dataDate)
    SimpleLogger.info(sql)
    // Rows with a null pid are dropped. When a pid has several phone rows, reduceByKey keeps the
    // lexicographically smaller city string, so the join below sees one value per pid.
    val phoneCityRDD = hiveContext.sql(sql).map(row =>
      (HiveNullDataUtility.setValueWhenNull(row(0)), HiveNullDataUtility.setValueWhenNull(row(1)))
    ).filter(kv => !HiveNullDataUtility.checkIsNull(kv._1)).reduceByKey((a, b) => if (a < b) a else b)

    //各产品线的行程POI文件：每行为一个乘客在一个城市的订单数和POI分布
    val hiveDate = DateTimeTool.getPartitionDate(params.dataDate, "yyyyMMdd", "yyyy/MM/dd")
    // This starts as null and the first product's RDD replaces it, so PRODUCT_LIST_NAME must hold
    // at least one name before the grouping below runs.
    var rddDatas: RDD[(String, ResidentCityBean)] = null
    for (name <- PRODUCT_LIST_NAME) {
      val filePath = s"/user/rd/dm/ods/passenger/trip_poi/${name}/${hiveDate}"
      val tmpRDD = sc.textFile(filePath).map(obj => {
        // The key joins pid and cityID with the column separator, so groupByKey gathers one
        // passenger's rows for one city across all product lines.
        val bean = colsToBean(obj.split(HIVE_COL_SPLIT_CHAR))
        (bean.pid + HIVE_COL_SPLIT_CHAR + bean.cityID, bean)
      })
      if (rddDatas == null) {
        rddDatas = tmpRDD
      } else {
        rddDatas = rddDatas.union(tmpRDD)
      }
    }

    //合并各产品线，得到乘客在每个城市的订单数、住宅类和酒店类地点次数
    val cityRDD = rddDatas.groupByKey().map {
      // All beans of a key share pid and cityID, and their counts add up. For example, orderNum 3
      // from one product and 2 from another give 5.
      case (key, beans) =>
        val bean = new ResidentCityBean()
        for (b <- beans) {
          bean.pid = b.pid
          bean.cityID = b.cityID
          bean.orderNum += b.orderNum
          bean.houseNum += b.houseNum
          bean.hotelNum += b.hotelNum
        }
        (bean.pid, bean)
    }

    cityRDD.leftOuterJoin(phoneCityRDD).map {
      case (pid, (bean, phoneCityID)) =>
        // The left join keeps passengers with no phone row; they get HIVE_NULL_STRING as their
        // phone city.
        bean.phoneCityID = phoneCityID.getOrElse(HIVE_NULL_STRING)
        // 住宅类地点加分、酒店类地点减分，手机归属城市多0.5，在得分相同时胜出
        bean.sortVar = bean.orderNum + bean.houseNum - bean.hotelNum +
          (if (bean.cityID == bean.phoneCityID) 0.5 else 0.0)
        (pid, bean)
    }.groupByKey().map {
      case (pid, beans) =>
        val cities = beans.toList
        // The city with the most orders wins, a tie goes to the phone city, and then to the
        // smallest cityID string. For example, A and B with 5 orders each, where B is the phone
        // city, give B.
        val preCityID = cities.sortBy(b => (-b.orderNum, if (b.cityID == b.phoneCityID) 0 else 1, b.cityID)).head.cityID
        // The highest sortVar wins. For example, A with 5 orders, 0 house and 3 hotel scores 2; B
        // with 3 orders, 1 house, 0 hotel and the phone city scores 4.5, so B wins.
        val labelCityID = cities.sortBy(b => (-b.sortVar, -b.orderNum, b.cityID)).head.cityID
        cities.foreach { b => b.preCityID = preCityID; b.labelCityID = labelCityID }
        SimpleLogger.debug(cities.mkString("\n"))
        (pid, List(preCityID, labelCityID).mkString(HIVE_COL_SPLIT_CHAR))
    }
  }

  /**
    * 行程POI文件一行（与PassengerTripPOI相同的10列）转为一个城市的统计：
    * 取近期的订单数(第6列)和起点、终点、场景分布(第7、8、9列)
    */
  def colsToBean(cols: Array[String]): ResidentCityBean = {
    val bean = new ResidentCityBean()
    bean.pid = cols(0)
    bean.cityID = cols(1)
    // Column 6 is trimmed and parsed, and text that is not an integer throws and fails the task.
    bean.orderNum = cols(6).trim.toInt
    val sHash = strToHash(cols(7))
    val dHash = strToHash(cols(8))
    val sceneHash = strToHash(cols(9))
    // Resident places count in the start, destination and scene distributions; travel places count
    // only in start and destination.
    bean.houseNum = countCodes(sHash, RESIDENT_POI) + countCodes(dHash, RESIDENT_POI) + countCodes(sceneHash, RESIDENT_SCENE)
    bean.hotelNum = countCodes(sHash, TRAVEL_POI) + countCodes(dHash, TRAVEL_POI)
    bean
  }

  def countCodes(hash: HashMap[String, Int], codes: Set[String]): Int = {
    // Sums the counts of the keys found in codes; an empty map or no match gives 0.
    hash.filter(kv => codes.contains(kv._1)).values.sum
  }

}
