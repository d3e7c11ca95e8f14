/*
 * Reads scenic-area GPS points from the Hive table dm.famous_area (rows with same_area='1') and
 * turns each row into a FamousAreaBean, dropping incomplete rows. Points are grouped by city ID
 * and area name, then clustered with GridCluster. simplePoint thins each returned cluster into a
 * "#"-joined outline. Output lines are "cityID\tfamousArea\toutline", saved as text to a fixed
 * HDFS path.
 */
package lbs.famous_area

import grid_clustering.{GridCluster, Point}
import gardano.HiveNullDataUtility
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable.ArrayBuffer

/**
  * 景点边界（按城市和景点聚类后的轮廓点）
  */
object EdgeFamousArea {

  def main(args: Array[String]) {
    run()
  }

  def run(): Unit = {
    val conf = new SparkConf()
      .setAppName("famous area edge")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    readFamousAreas(sc)
    sc.stop()
  }

  /**
    * 读取景点
    */
  def readFamousAreas(sc: SparkContext): Unit = {
    val hiveContext = new HiveContext(sc)
    val sql = getSQL
    SimpleLogger.info(sql)
    val qual = hiveContext.sql(sql)
      .map(colsToBean)
      .filter(checkBean(_) == false)
    val famousOriginRDD = qual.repartition(240)

    // The key joins city and area with a tab, so they become the first two tab-separated columns
    // of each output line.
    val famousRDD = famousOriginRDD.map(bean => (bean.cityID + "\t" + bean.famousArea, bean))
      .groupByKey()
      .map { case (k, beans) =>
        val gpsList = new java.util.ArrayList[Point]()
        beans.foreach { bean =>
          val p = new Point
          // toFloat throws NumberFormatException on a coordinate that isn't numeric, which fails
          // the task.
          p.setX(bean.lng.toFloat)
          p.setY(bean.lat.toFloat)
          gpsList.add(p)
        }
        val clusters = new GridCluster().cluster(gpsList, 0)

        val buf = ArrayBuffer[String]()
        // Each cluster yields one output line, so a group that splits into several clusters gives
        // several lines with the same key.
        for (i <- 0 until clusters.size()) {
          buf.append(k + "\t" + simplePoint(clusters.get(i)))

        }
        buf.toList
      }
      .flatMap(x => x)

    famousRDD
      .repartition(4)
      .saveAsTextFile("/user/rd/dm/online/location/famous_area_edge/")
  }

  /**
   * Each point is "lng lat". A point on a horizontal or vertical line with the previous one is not
   * appended; the line's end point is written when the line turns, or at the end unless the line
   * runs on to the first point. An empty array throws on the first read.
   */
  def simplePoint(points: Array[String]): String = {
    // Example: "0 0","0 1","0 2","1 2" gives "0 0#0 2#1 2#0 0". The first point has no previous
    // point and is kept, the vertical run is closed by the turn at "0 2", "1 2" ends the last
    // line, and the first point is appended again.
    val bf = ArrayBuffer[String]()

    var lnglat0 = points(0)
      .split(" ")
    var tmpLng = ""
    var tmpLat = ""
    var preAxis = -1
    for (i <- 0 until points.size) {
      val lnglat = points(i)
        .split(" ")
      var tmpAxis = -1
      // Coordinates are compared as exact strings, so "1" and "1.0" don't count as aligned.
      if (lnglat(0) == tmpLng) { // Y轴
        tmpAxis = 0
      } else if (lnglat(1) == tmpLat) { // X轴
        tmpAxis = 1
      } else { // 直接添加
        tmpAxis = -1
      }
      if (tmpAxis != -1 && preAxis == -1) {
        preAxis = tmpAxis
      }
      if (preAxis != tmpAxis) {
        if (tmpLng != "") {
          bf.append(tmpLng + " " + tmpLat)
        }
        preAxis = tmpAxis
      }
      if (tmpAxis == -1) {
        bf.append(points(i))
      }
      tmpLng = lnglat(0)
      tmpLat = lnglat(1)

    }
    // The last line ends at a corner unless it runs on to the first point.
    if ((preAxis == 0 && tmpLng != lnglat0(0)) || (preAxis == 1 && tmpLat != lnglat0(1))) {
      bf.append(tmpLng + " " + tmpLat)
    }
    bf.append(points(0))
    bf.mkString("#")
  }

  /**
   * True when any field is flagged null by HiveNullDataUtility; the caller's filter keeps only
   * rows where this is false.
   */
  def checkBean(bean: FamousAreaBean): Boolean = {
    var status = false
    status = status || HiveNullDataUtility.checkIsNull(bean.lng)
    status = status || HiveNullDataUtility.checkIsNull(bean.lat)
    status = status || HiveNullDataUtility.checkIsNull(bean.famousArea)
    status = status || HiveNullDataUtility.checkIsNull(bean.cityID)
    status
  }

  /**
    * 补空值
    */
  def colsToBean(cols: Row): FamousAreaBean = {
    var bean = new FamousAreaBean
    bean.lng = HiveNullDataUtility.setValueWhenNull(cols(0))
    bean.lat = HiveNullDataUtility.setValueWhenNull(cols(1))
    bean.famousArea = HiveNullDataUtility.setValueWhenNull(cols(2))
    bean.cityID = HiveNullDataUtility.setValueWhenNull(cols(3))
    bean
  }

  def getSQL: String = {
    val sql =
      """
              |select lng,lat,famous_area,city_id from dm.famous_area where same_area='1'
            """
        .stripMargin
    sql
  }

}
