/*
 * Assigns a city ID to each passenger's home and company address by coordinates, and writes one
 * tab-joined line per passenger. A city reference file and a day's Hive address rows are both
 * keyed by the same reduced longitude#latitude string and left-joined. Rows whose key finds no
 * city are dropped. The rest are grouped by pid, and only passengers with exactly one "家" and one
 * "公司" row produce output. The home part is always written first.
 */
package passenger.profile.stable.passenger_resident_city

import distance.GPSUtility
import global_constants.GlobalConstants
import gardano.HiveNullDataUtility
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.passenger_resident_city.beans.FixHomeCompanyBean
import passenger.profile.stable.passenger_resident_city.params.{ParsePidTruPurposeParams, PidTruPurposeParams}
import scopt.OptionParser

/**
  * 按经纬度为家和公司地址填充城市ID
  */
object ParseHomeCompanyCityID{
  def main(args : Array[String]) : Unit={

    val parse = new ParsePidTruPurposeParams()
    val defaultParams = PidTruPurposeParams()
    val parser : OptionParser[PidTruPurposeParams]= parse.parseParams()

    // parser.parse returns None on bad arguments, so the getOrElse branch exits with status 1 and
    // run is never called.
    val parsed : Option[Unit] = parser.parse(args,defaultParams).map {
      param =>
        run(param)
    }
    parsed getOrElse {
      sys.exit(1)
    }
  }

  def run(params : PidTruPurposeParams) : Unit = {
    val conf = new SparkConf().setAppName("parse validate city_id of home and company ")
    val sc = new SparkContext(conf)
    Logger.getRootLogger().setLevel(Level.WARN)
    val hiveContext = new HiveContext(sc)

    //获取地址中的cityID
    val cityDataPath = "/user/rd/dm/online/location/famous_area"
    // Lines with fewer than 8 fields are skipped so that cols(7) cannot go out of range; field 0
    // is latitude, field 1 longitude and field 7 the city ID.
    val fdRDD = sc.textFile(cityDataPath).filter {
      line =>
        line.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).length >= 8
    }.map {
      line =>
        val cols = line.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
        val lng = HiveNullDataUtility.setValueWhenNull(cols(1))
        val lat = HiveNullDataUtility.setValueWhenNull(cols(0))
        val cityID = HiveNullDataUtility.setValueWhenNull(cols(7))
        val key = GPSUtility.subLngLat(lng, 3) + "#" + GPSUtility.subLngLat(lat, 3)
        (key, cityID)
    }.groupByKey().map {
      k =>
        val a = k._2.iterator
        val res = a.next()
        (k._1, res)
    }
    fdRDD.take(5).foreach(println)


    val sql = getSQL(params.dataDate)
    SimpleLogger.info(sql)
    val dataRDD = hiveContext.sql(sql).map(rowToBean).filter(checkDataOK).map {
      bean =>
        // This key must be built exactly like the reference key, using subLngLat with 3 and "#" in
        // the same lng-then-lat order, or the join finds nothing.
        val key = GPSUtility.subLngLat(bean.lng, 3) + "#" + GPSUtility.subLngLat(bean.lat, 3)
        (key, bean)
    }.leftOuterJoin(fdRDD).map {
      kv =>
        val bean = kv._2._1
        val cityID = kv._2._2
        cityID match {
          case Some(value) =>
            bean.cityID = value
          case None =>
        }
        bean
    }.filter{
      bean=>bean.cityID.trim.length>0
    }
    SimpleLogger.info(s"dataRDD size:${dataRDD.count()}")

    val homeCompanyLines = dataRDD.map {
      bean =>
        (bean.pid, bean)
    }.groupByKey().map {
      kv =>
        fillCityID(kv._2)
    }.filter(_.trim.length>0)
    SimpleLogger.info(s"last size:${homeCompanyLines.count()}")

    SimpleLogger.info(s"save to :${params.outputHdfsBasePath}")
    homeCompanyLines.repartition(4).saveAsTextFile(params.outputHdfsBasePath)
    sc.stop()
  }

  /**
   * Returns an empty string for any pid group that fails checkBeanIsOk, and the caller filters
   * those out.
   */
  def fillCityID(beans : Iterable[FixHomeCompanyBean]) : String={

    val beanList = beans.toList
    if(checkBeanIsOk(beanList)==true) {

      var beanArray = new Array[FixHomeCompanyBean](2)
      if (beanList(0).name.equals("家") == true) {
        beanArray(0) = beanList(0)
        beanArray(1) = beanList(1)
      } else {
        beanArray(0) = beanList(1)
        beanArray(1) = beanList(0)
      }
      beanArray(0).toDefString(true) + "\t" + beanArray(1).toDefString(false)

    }else{
      ""
    }
  }
  /**
   * True only for exactly two beans with different names both in setName. For example, [公司, 家]
   * passes, [家, 家] fails, and three beans fail.
   */
  def checkBeanIsOk(beans : List[FixHomeCompanyBean],setName : Set[String] = Set("家","公司")) : Boolean={
    var status = true
    if(beans.size !=2){
      status = false
    } else if(setName.contains(beans(0).name)==false ||
      setName.contains(beans(1).name) ==false ||
      beans(0).name.equals(beans(1).name)){
      status = false
    }
    status
  }
  /**
   * Column positions follow the select order in getSQL: pid, name, lng, lat, poi.
   */
  def rowToBean(cols : Row) : FixHomeCompanyBean={
    val bean = new FixHomeCompanyBean()
    bean.pid = HiveNullDataUtility.setValueWhenNull(cols(0))
    bean.name = HiveNullDataUtility.setValueWhenNull(cols(1))
    bean.lng = HiveNullDataUtility.setValueWhenNull(cols(2))
    bean.lat = HiveNullDataUtility.setValueWhenNull(cols(3))
    bean.poi = HiveNullDataUtility.setValueWhenNull(cols(4))
    bean
  }
  def checkDataOK(bean : FixHomeCompanyBean) : Boolean={
    var status = true
    if(HiveNullDataUtility.checkIsNull(bean.pid)==true){
      status = false
    }
    status
  }

  /**
   * vdate is compared to year, month and day concatenated as strings, so it must use that same
   * concatenated form.
   */
  def getSQL(vdate : String) : String={
    """
              |select
              |    pid,
              |    name,
              |    lng,
              |    lat,
              |    poi
              |from dm.passenger_addr_poi
              |where concat(year,month,day)='%s' and name in('家','公司')
            """.stripMargin.format(vdate)
  }

}
