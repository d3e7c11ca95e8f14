/*
 * Collects passenger locations from Hive queries over four sources (gulfstream orders, taxi
 * orders, prefee-show events and passenger activity) and turns each row into one or two
 * PassengerLocationRecord values. Each analysis method runs one SQL string from Config through a
 * HiveContext and renames its columns. The matching get method pattern-matches those columns as
 * Strings (as a Long for the taxi pid) and drops any point whose numbers or time fail to parse.
 * Prefee-show events are first grouped per passenger and thinned, so repeated showings close in
 * time and place count once. getLocation unions all four sources and keeps only points inside the
 * China bounding box.
 */
package passenger.profile.stable.address

import java.text.SimpleDateFormat

import scala.util.{Failure, Try}
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable

/** 获取乘客位置信息
 *
 * 从各数据源获取数据，并解析出location信息
 * gulfstream orders -> start, dest
 * taxi orders -> start, dest
 * gulfstream prefee show -> start, dest
 * passenger active -> passenger active
 *
 */

object LocationInfoGetter {

  /** 企业用户channel范围说明
   *
   * 企业用户channel在 [20000, 30000)
   */
  val CorporateUserChannelStart = 20000
  /**
   * Inclusive upper bound (29999): pidTrans tests the channel with <= against it, so channels
   * 20000 through 29999 count as corporate.
   */
  val CorporateUserChannelEnd = 30000 - 1

  /** 超过这个阈值的prefee show算作不同的出气泡事件
   *
   * 毫秒为单位, 3600 * 1000 = 1 hour
   */
  val TimeIntervalNeedBubbleId = 3600 * 1000l

  /** 超过这个阈值的prefee show算作不同的出气泡事件
   */
  val DistanceThresholdNeedBubbleId = 1d

  /** 设置中国区经纬度范围
   * NOTE：经纬度请使用腾讯坐标系
   */
  val ChinaLngLowThreshold = 73d
  /**
   * getLocation compares with strict inequalities, so a point lying exactly on a bound, such as
   * lng 73.0, is dropped.
   */
  val ChinaLngHighThreshold = 136d
  val ChinaLatLowThreshold = 3d
  val ChinaLatHighThreshold = 54d

  /**
   * Runs only the prefee-show source and prints a map holding its record count and its number of
   * distinct pids.
   */
  def main(args: Array[String]): Unit = {
    val parser = Util.getOptPaser
    parser.parse(args, Util.defaultParams) match {
      case Some(param) =>
        val conf = new SparkConf().setAppName("home and company get order info")
        val sc = new SparkContext(conf)
        Logger.getRootLogger().setLevel(Level.ERROR)
        var result = new mutable.HashMap[String, String]()

        val rdd = getGulfstreamPrefeeShowLocation(sc, param)

        result += ("total record num" -> rdd.count().toString())
        // Distinct passengers are counted as the number of keys left after reduceByKey, not as the
        // number of records.
        result += ("total passenger num" -> rdd.map(l => (l.pid, 1l)).reduceByKey(_ + _).count().toString())
        println
        println(result)
      case None => println("parse args error")
    }

  }

  /**
   * Each source builds its own HiveContext and runs its own query. The union keeps duplicates
   * across sources, and the bounds filter runs after the union, so it applies equally to all four.
   */
  def getLocation(sc: SparkContext, param: Config)
  : RDD[PassengerLocationRecord] = {

    val rddGs = getGulfStreamOrderLocation(sc, param)
    val rddTaxi = getTaxiOrderLocation(sc, param)
    val rddActive = getPassengerActiveLocation(sc, param)
    val rddPreefeeShow = getGulfstreamPrefeeShowLocation(sc, param)
    rddGs.union(rddTaxi).union(rddActive).union(rddPreefeeShow)
      .filter(loc =>
        loc.lng > ChinaLngLowThreshold && loc.lng < ChinaLngHighThreshold &&
          loc.lat > ChinaLatLowThreshold && loc.lat < ChinaLatHighThreshold)
  }

  /** get gulfstream order info
   * pid, start_lng, start_lat, dest_lng, dest_lat, departure_time, start_poi, dest_poi
   */
  def getGulfStreamOrderLocation(sc: SparkContext, param: Config)
  : RDD[PassengerLocationRecord] = {
    val df = analysisGulfStreamOrder(sc, param.gulfStreamOrderSql, param.passengerInfo)
    // Each matched order yields up to two records, start and dest. A Try fails only for its own
    // point, so a bad dest coordinate still leaves the start record.
    df.flatMap{
      case Row(pid: String
      ,startLng: String
      ,startLat: String
      ,destLng: String
      ,destLat: String
      ,time: String
      ,startPoi: String
      ,destPoi: String) =>
        var infoStart = Try(PassengerLocationRecord(pid, startLng.toDouble, startLat.toDouble
          , startPoi, time, RecordSourceType.gulfStream, PositionType.start))

        var infoDest = Try(PassengerLocationRecord(pid, destLng.toDouble, destLat.toDouble
          , destPoi, time, RecordSourceType.gulfStream, PositionType.dest))
        // The Options are flattened by the trailing flatMap, so failed points simply vanish from
        // the output.
        Seq(infoStart.toOption, infoDest.toOption)
      // An order with a null column is skipped.
      case _ => Seq()
    }.flatMap(x => x)
  }

  private def analysisGulfStreamOrder(sc: SparkContext, sqlOrder: String, sqlPassenger: String)
  : DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    // The channel filter removes the listed channels. dropDuplicates keeps one arbitrary row per
    // need_orderid, so an order seen twice yields one start/dest pair.
    val orderDataFrame = hiveContext.sql(sqlOrder)
      .filter("channel != 1 and channel != 1010000001 and channel != 20001 and channel != 30001 and channel != 40001")
      .dropDuplicates(Array("need_orderid"))
    // Only phones that cast to a non-zero number take part in the join.
    val passengerDataFrame = hiveContext.sql(sqlPassenger)
      .filter($"phone".cast("Long").isNotNull && ($"phone".cast("Long") !== 0))

    // 企业用户取乘客信息中的pid，其余取订单中的pid
    val pidTrans = udf((pidOrder: String, pidPassengerInfo: String, channel: String) =>
      if (channel.toDouble >= CorporateUserChannelStart && channel.toDouble <= CorporateUserChannelEnd) pidPassengerInfo
      else pidOrder)

    // type为"0"时取当前坐标，否则取出发坐标
    val coordinateChoose = udf((startCoordinate: String, currentCoordinate: String, orderType: String) =>
      if (orderType == "0") currentCoordinate else startCoordinate)

    // A poi that is exactly one space falls back to the second column; an empty string or null is
    // kept as is.
    val twoChooseOne = udf((first: String, second: String) =>
      if (first == " ") second else first)

    // The left outer join keeps orders whose phone has no passenger match, with a null passenger
    // pid. For a corporate channel pidTrans then returns that null, and the final filter drops the
    // order. For example, channel "20500" with no phone match gives a null pid and no row. Other
    // channels keep the order's passenger_id.
    orderDataFrame
      .join(passengerDataFrame
        , orderDataFrame("passenger_phone") === passengerDataFrame("phone")
        , "left_outer")
      .select(
        pidTrans(orderDataFrame("passenger_id"), passengerDataFrame("pid"), orderDataFrame("channel")).as("pid")
        , coordinateChoose($"starting_lng", $"current_lng", $"type").as("start_lng")
        , coordinateChoose($"starting_lat", $"current_lat", $"type").as("start_lat")
        , $"dest_lng"
        , $"dest_lat"
        , $"departure_time"
        , twoChooseOne($"rec_addr_poi", $"addr_poi").as("start_poi")
        , twoChooseOne($"rec_dest_poi", $"dest_poi").as("dest_poi")
      ).filter("pid is not null")
  }

  /**
   * Taxi coordinates are converted from Baidu to Tencent with Util.bd2tx and written as
   * five-decimal strings. Column order matches the Row pattern in getTaxiOrderLocation.
   */
  private def analysisTaxiOrder(sc: SparkContext, sqlOrder: String)
  : DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    // dwbase.dw_taxi_cm_order 订单表中经纬度是百度坐标系
    val bd2txUdfLng = udf((bdLng: String, bdLat: String) => {
      try{
        val (lng, lat) = Util.bd2tx(bdLng.toDouble, bdLat.toDouble)
        "%.5f".format(lng)
      } catch {
        case _:Throwable => "null"
      }
    })

    // This repeats the conversion made for longitude, so each point is converted twice, once per
    // output column.
    val bd2txUdfLat = udf((bdLng: String, bdLat: String) => {
      try{
        val (lng, lat) = Util.bd2tx(bdLng.toDouble, bdLat.toDouble)
        "%.5f".format(lat)
      } catch {
        case _:Throwable => "null"
      }
    })

    val twoChooseOne = udf((first: String, second: String) =>
      if (first == " ") second else first)

    // Duplicates are removed by need_orderid before conversion, so each taxi order yields at most
    // one start/dest pair.
    hiveContext.sql(sqlOrder)
      .dropDuplicates(Array("need_orderid"))
      .select(
        $"passengerid".as("pid")
        , bd2txUdfLng($"lng", $"lat").as("start_lng")
        , bd2txUdfLat($"lng", $"lat").as("start_lat")
        , bd2txUdfLng($"destlng", $"destlat").as("dest_lng")
        , bd2txUdfLat($"destlng", $"destlat").as("dest_lat")
        , $"setuptime".as("time")
        , twoChooseOne($"rec_addr_poi", $"addr_poi").as("start_poi")
        , twoChooseOne($"rec_dest_poi", $"dest_poi").as("dest_poi")
      )

  }

  /** get taxi order info */
  def getTaxiOrderLocation(sc: SparkContext, param: Config)
  : RDD[PassengerLocationRecord] = {

    val df = analysisTaxiOrder(sc, param.taxiOrderSql)
    df.flatMap{
      // passengerid must arrive as a Long for the row to match this pattern; other rows are skipped.
      case Row(pid: Long
      ,startLng: String
      ,startLat: String
      ,destLng: String
      ,destLat: String
      ,time: String
      ,startPoi: String
      ,destPoi: String) =>

        val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var infoStart = Try({
          // The parsed value is unused; parsing only rejects unreadable times by failing the Try,
          // and the record keeps the original string.
          val timeFormated = simpleDateFormat.parse(time)
          PassengerLocationRecord(pid.toString, startLng.toDouble, startLat.toDouble
            , startPoi, time, RecordSourceType.taxi, PositionType.start)
        })

        var infoDest = Try({
          val timeFormated = simpleDateFormat.parse(time)
          PassengerLocationRecord(pid.toString, destLng.toDouble, destLat.toDouble
            , destPoi, time, RecordSourceType.taxi, PositionType.dest)
        })
        Seq(infoStart.toOption, infoDest.toOption)
      case _ => Seq()
    }.flatMap(x => x)
  }

  /**
   * A null map item makes its comparison null, so Spark drops that row as well as rows with a pid
   * of "0", an empty phone, or a "0" or empty coordinate. The timestamp item is not checked here.
   */
  def analysisGulfstreamPrefeeShow(sc: SparkContext, querySql: String): DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    hiveContext.sql(querySql)
      .filter(($"param".getItem("pid") !== "0")
        && ($"param".getItem("phone") !== "")
        && ($"param".getItem("flng") !== "0")
        && ($"param".getItem("flat") !== "0")
        && ($"param".getItem("tlng") !== "0")
        && ($"param".getItem("tlat") !== "0")
        && ($"param".getItem("flng") !== "")
        && ($"param".getItem("flat") !== "")
        && ($"param".getItem("tlng") !== "")
        && ($"param".getItem("tlat") !== "")
      )
      .select(
        $"param".getItem("pid").alias("pid")
        , $"param".getItem("flng").alias("start_lng")
        , $"param".getItem("flat").alias("start_lat")
        , $"param".getItem("tlng").alias("dest_lng")
        , $"param".getItem("tlat").alias("dest_lat")
        , $"param".getItem("timestamp").alias("time"))
  }

  /**
   * Rows are thinned per passenger by dropDuplicateGsPrefeeShow before records are built. These
   * records carry an empty poi.
   */
  def getGulfstreamPrefeeShowLocation(sc: SparkContext, param: Config)
  : RDD[PassengerLocationRecord] = {
    val df = analysisGulfstreamPrefeeShow(sc, param.prefeeShowSql)

    val rdd = dropDuplicateGsPrefeeShow(df)

    rdd.flatMap(info => {
      val pid = info.pid
      val startLng = info.startLng
      val startLat = info.startLat
      val destLng = info.destLng
      val destLat = info.destLat
      val time = info.time
      val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      // The time arrives as epoch milliseconds from dropDuplicateGsPrefeeShow and is turned back
      // into the "yyyy-MM-dd HH:mm:ss" text used by the other sources.
      val timeFormated = simpleDateFormat.format(time)
      val infoStart = Try({
        PassengerLocationRecord(pid, startLng, startLat
          , "", timeFormated, RecordSourceType.prefeeShow, PositionType.start)
      })
      val infoDest = Try({
        PassengerLocationRecord(pid, destLng, destLat
          , "", timeFormated, RecordSourceType.prefeeShow, PositionType.dest)
      })
      Seq(infoStart.toOption, infoDest.toOption)
    }).flatMap(x => x)
  }

  /** 过滤掉用户的一键下单事件
   * 1. 同一乘客
   * 2. 起点、终点距离均在阈值以内
   * 3. 发生时间间隔在阈值以内
   * 过滤掉以上条件的prefee show
   */
  private def dropDuplicateGsPrefeeShow(df: DataFrame): RDD[PrefeeShowInfo] = {
    df.flatMap(row => {
      val info = Try({
        val Row(pid: String
        ,startLng: String
        ,startLat: String
        ,destLng: String
        ,destLat: String
        ,time: String) = row
        val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        (pid, PrefeeShowInfo(pid, startLng.toDouble, startLat.toDouble, destLng.toDouble, destLat.toDouble, simpleDateFormat.parse(time).getTime))
      })
      // Both branches return info unchanged; the match exists only to log the failure.
      val trial = info match {
        case Failure(e) =>
          SimpleLogger.error(s"parse prefee row failed:" + row.toString + '\t' + e.getMessage)
          info
        case _ => info
      }
      trial.toOption
    }).groupByKey().flatMap{
      case (pid, prefeeInfos) =>
        getNeedBubblePrefeeShow(prefeeInfos.toList)
    }
  }

  /** 过滤出需要拉出气泡事件的prefee show
   *
   * 相邻气泡事件，如果距离差距在阈值之内、发生时间在阈值之内就认为是同一需要用户气泡的事件
   *
   * @param prefeeInfos [[List]] of prefee info of one passenger
   *
   * @return [[List]] of prefee info that need bubble
   */
  private def getNeedBubblePrefeeShow(prefeeInfos: List[PrefeeShowInfo])
  : List[PrefeeShowInfo] = {
    // Each event is compared with the one just before it in time, not with the last kept one.
    // Showings at 0, 40 and 80 minutes at the same places keep only the first, though 0 and 80 are
    // more than an hour apart.
    val prefeeSorted = prefeeInfos.sortBy(_.time)
    var previous: PrefeeShowInfo = null
    val prefeeExtra = prefeeSorted.map(prefee => {
      var res: Option[PrefeeShowInfo] = None
      if (!isSameNeedBubble(previous, prefee)){
        res = Some(prefee)
      }
      // previous moves forward even when prefee was dropped, which is what lets such a chain
      // collapse.
      previous = prefee
      res
    })
    prefeeExtra.flatten
  }

  /** 判断两个prefee是否为同一个需要气泡的事件
   *
   * 两个prefee满足以下所有条件，则为同一个需要气泡事件：
   *  1. 属于同一用户
   *  1. 起点、终点距离均小于阈值[[DistanceThresholdNeedBubbleId]]
   *  1. 时间间隔不超过阈值[[TimeIntervalNeedBubbleId]]
   *
   * @return true means prefee1 and prefee2 is the same need bubble prefee show
   *         false means prefee1 and prefee2 is not
   */
  private def isSameNeedBubble(prefee1: PrefeeShowInfo, prefee2: PrefeeShowInfo)
  : Boolean = {
    var res = false
    // A null previous means prefee is the passenger's earliest event, and false makes it always
    // kept.
    if (prefee1 == null || prefee2 == null){
      res
    } else {
      val timeInterval = math.abs(prefee1.time - prefee2.time)

      // A gap of exactly 3600000 ms is not greater than the limit, so it still counts as the same
      // event.
      if(timeInterval > TimeIntervalNeedBubbleId){
        res
      } else {
        val distanceStart = Util.sphereDistance(
          prefee1.startLng, prefee1.startLat, prefee2.startLng, prefee2.startLat)
        val distanceDest = Util.sphereDistance(
          prefee1.destLng, prefee1.destLat, prefee2.destLng, prefee2.destLat)
        // Both the start and dest distances must be strictly below the threshold; either one at or
        // above it keeps the later event.
        res = distanceStart < DistanceThresholdNeedBubbleId && distanceDest < DistanceThresholdNeedBubbleId
        res
      }
    }
  }

  /**
   * The columns pass through unchanged; getPassengerActiveLocation expects all four as Strings.
   */
  def analysisPassengerActive(sc: SparkContext, querySql: String): DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    hiveContext.sql(querySql)
      .select(
        $"pid".alias("pid")
        , $"lng".alias("lng")
        , $"lat".alias("lat")
        , $"time".alias("time"))
  }

  def getPassengerActiveLocation(sc: SparkContext, param: Config)
  : RDD[PassengerLocationRecord] = {

    val df = analysisPassengerActive(sc, param.passengerActiveSql)
    df.flatMap{
      case Row(pid: String
      ,lng: String
      ,lat: String
      ,time: String) =>
      // Each activity row gives one record with PositionType.none and an empty poi.
      val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      var info = Try({
        // The parse result is unused; an unreadable time fails the Try and the row yields None.
        val timeFormated = simpleDateFormat.parse(time)
        PassengerLocationRecord(pid, lng.toDouble, lat.toDouble
          , "", time, RecordSourceType.passengerActive, PositionType.none)
      })
      info.toOption
      // A row with a null or non-string column is skipped.
      case _ => None
    }
  }

}
