/*
 * Reads point rows from the Hive table dm.famous_area, drops rows with a null-flagged field, and
 * groups the points by city and area name. Each group's bounding box is widened by 0.02 degrees on
 * every side and filled with a 0.001-degree grid of "city\tlat,lng" strings. These strings are
 * deduplicated across all groups and written as text. run creates the SparkContext, does the work,
 * then stops it.
 */
package lbs.famous_area

import digit.DigitiTool
import gardano.HiveNullDataUtility
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ArrayBuffer

object ReSetFamousArea{
  def main(args: Array[String]): Unit = {
    run()
  }
  def run(): Unit ={
    val conf = new SparkConf().setAppName("reset famous area edge")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    readFamousAreas(sc)
    sc.stop()
  }

  def readFamousAreas(sc:SparkContext): Unit ={
    val hiveContext = new HiveContext(sc)
    val sql = getSQL
    SimpleLogger.info(sql)
    // checkBean returns true when any field is null, so the negation keeps only complete rows.
    val qual = hiveContext.sql(sql).map(cols => colsToBean(cols)).filter(bean => !checkBean(bean))
    val famousOriginRDD = qual.repartition(240)
    //然后求取最大最小的经纬度
    val famousRDD = famousOriginRDD.map(bean => (bean.cityID + "\t" + bean.famousArea, bean)).groupByKey().map{
      case(k,beans) =>
        var minLng = 999999.0
        var minLat = 999999.0
        var maxLng = -1.0
        var maxLat = -1.0
        for (bean <- beans) {
          val lng = bean.lng.toDouble
          val lat = bean.lat.toDouble
          if (lng < minLng) {
            minLng = lng
          }
          if (lat < minLat) {
            minLat = lat
          }
          if (lng > maxLng) {
            maxLng = lng
          }
          if (lat > maxLat) {
            maxLat = lat
          }
        }
        //接下来开始左右移动一下,每次移动0.001个经纬度
        minLng -= 0.02
        minLat -= 0.02
        maxLng += 0.02
        maxLat += 0.02
        val cityID = k.split("\t")(0)
        val gpsList = ArrayBuffer[String]()
        // Example: a box from 116.30 to 116.31 longitude is padded to 116.28 to 116.33, giving
        // roughly 51 columns; floating-point accumulation can shift the count by one.
        while(minLng <= maxLng){
          var tmpMinLat = minLat
          while(tmpMinLat <= maxLat){
            gpsList.append(cityID + "\t" + DigitiTool.formatNumber(tmpMinLat,3) + "," + DigitiTool.formatNumber(minLng,3))
            tmpMinLat += 0.001
          }
          minLng += 0.001
        }
        gpsList.toList
    }.flatMap(lngLat => lngLat).map(lngLat => (lngLat,1)).groupByKey().map{
      //去重
      case(lngLat,parts) =>
        // Each distinct grid string is kept once, since nearby areas in one city can produce the
        // same cell.
        lngLat
    }
    // saveAsTextFile fails if this directory already exists.
    famousRDD.repartition(8).saveAsTextFile("/user/rd/dm/analyst/gps/")
  }
  def checkBean(bean:FamousAreaBean):Boolean={
    var status = false
    status = status || HiveNullDataUtility.checkIsNull(bean.lng)
    status = status || HiveNullDataUtility.checkIsNull(bean.lat)
    status = status || HiveNullDataUtility.checkIsNull(bean.famousArea)
    status = status || HiveNullDataUtility.checkIsNull(bean.cityID)
    status
  }
  /**
   * Fields are read by position, so the select list in getSQL must keep the order lng, lat,
   * famous_area, same_area.
   */
  def colsToBean(cols:Row):FamousAreaBean={
    val bean = new FamousAreaBean
    bean.lng = HiveNullDataUtility.setValueWhenNull(cols(0))
    bean.lat = HiveNullDataUtility.setValueWhenNull(cols(1))
    bean.famousArea = HiveNullDataUtility.setValueWhenNull(cols(2))
    bean.cityID = HiveNullDataUtility.setValueWhenNull(cols(3))
    bean
  }

  def getSQL:String={
    val sql =
      """
              |select lng,lat,famous_area,same_area from dm.famous_area
            """.stripMargin
    sql
  }
}
