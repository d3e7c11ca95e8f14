/*
 * Builds one home-and-company record per passenger from the current and past Hive address queries,
 * keeps only passengers who are new or whose home or company name changed, filters those pairs by
 * distance and POI category, and saves them as tab-separated text. Rows go through fromHive, which
 * decodes coordinates and groups them by pid, then through getUpdatedInfo, which left-joins
 * against the past, and then through isCorrectedFilledHomeCompany. getFixedFilledInfo separately
 * parses a tab-separated file into PassengerAddress records.
 */
package passenger.profile.stable.address

import distance.GPSUtility.bdGPSDecrypt
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import passenger.profile.stable.address.Util._

import scala.util.{Failure, Try}

/**
 * Holds one row per pid, as built by mergeHomeCompany; each side's fields are all None when the
 * passenger has no matching entry.
 */
case class PassengerFilledHomeCompany(pid: String, homeLng: Option[Double],
                                 homeLat: Option[Double], homeName: Option[String],
                                 homePoi: Option[String], companyLng: Option[Double],
                                 companyLat: Option[Double], companyName: Option[String],
                                 companyPoi: Option[String]) {

  /**
   * Uses five decimals and Hive's \N null marker, e.g. Some(116.4) gives "116.40000" and None
   * gives "\N".
   */
  private def formatNumber(v: Option[Double]): String = v match {
    case Some(value) =>
      "%.5f".format(value)
    case None => "\\N"
  }

  /**
   * Writes nine tab-separated columns in field order, with \N for every absent value.
   */
  def formatToHive: String = {
    List(
      pid,
      formatNumber(homeLng),
      formatNumber(homeLat),
      homeName.getOrElse("\\N"),
      homePoi.getOrElse("\\N"),
      formatNumber(companyLng),
      formatNumber(companyLat),
      companyName.getOrElse("\\N"),
      companyPoi.getOrElse("\\N")).mkString("\t")
  }
}

case class PassengerFilledInfo(pid: String, name: String, address: String,
                                lng: Double, lat: Double, poi: String = null) {
  override def toString: String = {
    s"$pid\t$name\t$address\t${"%.5f\t%.5f".format(lng, lat)}\t$poi"
  }
}

object FilledHomeCompany {
  def main(args: Array[String]): Unit = {
    getOptPaser().parse(args, defaultParams).map { param =>
      val conf = new SparkConf()
        .setAppName(s"home and company get filled info")

      val sc = new SparkContext(conf)
      Logger.getRootLogger.setLevel(Level.ERROR)
      SimpleLogger.info(param.toString)
      // Cached because the save and the count both use it; without the cache the Hive queries and
      // the join would run twice.
      val updatedInfo = getFilledInfo(sc, param).cache()

      // coalesce caps the output at 480 files without a shuffle.
      updatedInfo.map(_.formatToHive).coalesce(480).saveAsTextFile(param.outPutDir)
      println()
      println(updatedInfo.count())
    }
  }

  def fromHive(sc: SparkContext, sql: String): RDD[PassengerFilledHomeCompany] = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._
    val df = hiveContext.sql(sql)
    val rdd = df.select($"pid", $"name", $"lng", $"lat", $"displayname", $"poi").flatMap { row =>
      val info = Try {
        val Row(pid: String, name: String, lng: String, lat: String, displayName: String, poi: String) = row
        val (txLng, txLat) = bdGPSDecrypt(lng.toDouble, lat.toDouble)
        PassengerFilledInfo(pid, name, displayName, txLng, txLat, poi)
      }

      info match {
        case Failure(e) => SimpleLogger.warn(s"parse row failed: $row")
        case _ => Unit
      }
      info.toOption
    }

    this.mergeHomeCompany(rdd)
  }

  def mergeHomeCompany(rdd: RDD[PassengerFilledInfo]): RDD[PassengerFilledHomeCompany] = {
    // Grouping by pid yields one record per pid, so the join in getUpdatedInfo gives one row per
    // passenger.
    rdd.groupBy(_.pid).map { case (pid, iter) =>
      // If a pid has several rows with this name, find takes the first in group order, which is
      // not fixed.
      val home = iter.find(info => info.name == "家")
      val company = iter.find(info => info.name == "公司")
      val (homeLng, homeLat, homeName, homePoi) = home match {
        case Some(h) => (Some(h.lng), Some(h.lat), Some(h.address), Some(h.poi))
        case None => (None, None, None, None)
      }
      val (companyLng, companyLat, companyName, companyPoi) = company match {
        case Some(c) => (Some(c.lng), Some(c.lat), Some(c.address), Some(c.poi))
        case None => (None, None, None, None)
      }
      PassengerFilledHomeCompany(pid, homeLng, homeLat, homeName, homePoi, companyLng, companyLat, companyName, companyPoi)
    }
  }

  /**
    *     get the updated parts,
    *     and keep only the pairs accepted by isCorrectedFilledHomeCompany
    */
  def getFilledInfo(sc: SparkContext, param: Config): RDD[PassengerFilledHomeCompany] = {
    val nowInfo = this.fromHive(sc, param.passengerAddrFilled)
    val pastInfo = this.fromHive(sc, param.passengerAddrFilledPast)
    val updatedInfo = this.getUpdatedInfo(pastInfo, nowInfo)

    updatedInfo.filter(isCorrectedFilledHomeCompany)
  }

  /**
    * get home and company updated rdd, compared with the past
    * @param pastRdd: data of past
    * @param nowRdd: data of now
    * @return
    */
  private def getUpdatedInfo(pastRdd: RDD[PassengerFilledHomeCompany],
                              nowRdd: RDD[PassengerFilledHomeCompany]): RDD[PassengerFilledHomeCompany] = {
    val pastInfo = pastRdd.map(info => (info.pid, info))
    val nowInfo = nowRdd.map(info => (info.pid, info))
    // leftOuterJoin keeps every current pid, and info2 is None when the pid is absent from the
    // past.
    nowInfo.leftOuterJoin(pastInfo).filter{ case (pid, (info1, info2)) =>
        info2 match {
          case None => true
          case Some(info) =>
            // A pid seen in the past table is kept when the home name or the company name differs
            // from the past; a pid absent from the past is always kept.
            info1.companyName != info.companyName || info1.homeName != info.homeName
        }
    } map {case (pid, (info1, info2)) => info1}
  }

  private def homePoiFilter(poi: String): Boolean = {
    try {
      // Limit -1 keeps trailing empty fields. pois(1) is read only when the first field matches,
      // and a one-field POI with that category throws and yields false.
      val pois = poi.split(":", -1)
      pois(0) == "房产小区" && pois(1) == "住宅区"
    } catch {
      case _: Throwable => false
    }
  }

  private def companyPoiFilter(poi: String): Boolean = {
    try {
      val pois = poi.split(":", -1)
      // Rejects the infrastructure category and the residential pair that homePoiFilter accepts.
      // If pois(1) cannot be read, the POI counts as accepted here, the opposite of homePoiFilter.
      if (pois(0) != "基础设施" && !(pois(0) == "房产小区" && pois(1) == "住宅区")) true else false
    } catch {
      case _: Throwable => true
    }
  }

  /**
    * keep a home and company pair only when:
    * 1) home and company distance is at most 100
    * 2) home is a house estate, company is neither infrastructure nor a house estate
    * @param info : home and company pair
    * @return
    */
  private def isCorrectedFilledHomeCompany(info: PassengerFilledHomeCompany): Boolean = {
    info match {
      // Requires both coordinate pairs and both POIs, so any None among them rejects the pair; the
      // names may be absent.
      case PassengerFilledHomeCompany(pid, Some(homeLng), Some(homeLat), homeName, Some(homePoi),
      Some(companyLng), Some(companyLat), companyName, Some(companyPoi)) => {
        val distance = Util.sphereDistance(homeLng, homeLat, companyLng, companyLat)
        if (distance <= 100 && homePoiFilter(homePoi) && companyPoiFilter(companyPoi)) true else false
      }
      case _ => false
    }
  }

  def getFixedFilledInfo(sc: SparkContext, filledInfoDir: String): RDD[PassengerAddress] = {
    val rdd = sc.textFile(filledInfoDir)
    rdd flatMap { line =>
      Try {
        // Needs at least 12 fields, and field 1 is skipped. A short line or a non-numeric field
        // makes the Try fail, and the line is dropped without a log.
        val lineSplit = line.split("\t", -1)

        PassengerAddress(pid = lineSplit(0), homeLng = Some(lineSplit(2).toDouble),
          homeLat = Some(lineSplit(3).toDouble), homeConfidence = Some(lineSplit(4).toDouble), homePoi = Some(lineSplit(5)),
          homeName = Some(lineSplit(6)), companyLng = Some(lineSplit(7).toDouble),
          companyLat = Some(lineSplit(8).toDouble), companyConfidence = Some(lineSplit(9).toDouble), companyPoi = Some(lineSplit(10)),
          companyName = Some(lineSplit(11)))
      }.toOption
    }
  }
}
