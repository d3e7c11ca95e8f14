/*
 * Reads passenger app-open events from one Hive query and keeps rows with a phone and non-empty,
 * non-"0" coordinates. It joins them to a passenger-info query on phone to attach pid, then drops
 * rows whose time fails to parse or whose coordinates aren't numeric. Each passenger's points are
 * grouped by day-and-hour and clustered with LocationCluster, and only the cluster centers are
 * kept. main parses three required options into Config, and run writes the centers as
 * tab-separated text.
 */
package lbs.active

import java.text.SimpleDateFormat

import org.apache.log4j.{Logger, Level}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{DataFrame, Row}
import passenger.profile.stable.address.{LocationCluster, PassengerLocationRecord}
import scopt.OptionParser
import scala.util.Try

object PassengerActive {
  def main(args: Array[String]) {
    val defaultParams = Config()
    val parser: OptionParser[Config] = getOptParser()

    // parse yields None when a required option is missing or malformed, so the job only prints and
    // exits.
    parser.parse(args, defaultParams) match {
      case Some(param) => run(param)
      case None => println("error")
    }
  }

  def run(param: Config): Unit = {
    val conf = new SparkConf().setAppName("analysis ods.passenger_acctive")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)

    getPassengerActiveLocation(sc, param)
      .coalesce(240)
      .saveAsTextFile(param.outPutDir)
  }

  /**
   * querySql must expose a map column param with keys phone, lng, lat and timestamp;
   * passengerInfoSql must expose phone and pid. The inner join drops events with no matching phone
   * and repeats a row for each matching pid.
   */
  def analysisPassengerActive(sc: SparkContext, querySql: String, passengerInfoSql: String): DataFrame = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val df = hiveContext.sql(querySql)
      .filter(
        ($"param".getItem("lng") !== "0") &&
      ($"param".getItem("phone") !== "") &&
      ($"param".getItem("lat") !== "0") &&
        ($"param".getItem("lng") !== "") &&
        ($"param".getItem("lat") !== "")
      )
      .select(
        $"param".getItem("phone").alias("phone"),
        $"param".getItem("lng").alias("lng"),
        $"param".getItem("lat").alias("lat"),
        $"param".getItem("timestamp").alias("time")
      )

    val passengerInfoDf = hiveContext.sql(passengerInfoSql)

    df.join(passengerInfoDf, df("phone") === passengerInfoDf("phone"))
      .select(
        passengerInfoDf("pid").alias("pid"),
        df("lng").alias("lng"),
        df("lat").alias("lat"),
        df("time").alias("time")
      )
  }

  def getPassengerActiveLocation(sc: SparkContext, param: Config) = {
    val df = analysisPassengerActive(sc, param.passengerActiveSql, param.passengerInfo)

    val rdd = df.flatMap {
      case Row(pid: String, lng: String, lat: String, time: String) =>
        val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val infoStart = Try {
          simpleDateFormat.parse(time)
          PassengerLocationRecord(pid, lng.toDouble, lat.toDouble, "", time)
        }

        infoStart.toOption
    }

    // cluster each passenger's locations per hour and keep the cluster centers
    rdd.map { location =>
        (location.pid, location)
      }.groupByKey()
      .flatMap { case (pid, locationIter) =>
        // Splitting "yyyy-MM-dd HH:mm:ss" on ":" keeps "yyyy-MM-dd HH", so the same hour on
        // different days forms separate groups.
        locationIter.groupBy(_.time.split(":")(0))
          .flatMap { case (hour, hourLocationIter) =>
            val hourLocation = hourLocationIter.toArray
            val clusterList = LocationCluster.clusterLocation(hourLocation)
            clusterList.map(_.center.data).toList
          }.toList
      }.map { passengerLocation =>
      "%s\t%.5f\t%.5f\t%s".format(
        passengerLocation.pid,
        passengerLocation.lng,
        passengerLocation.lat,
        passengerLocation.time
      )
    }
  }

  def getOptParser(): OptionParser[Config] = {
    new OptionParser[Config]("passenger active") {
      head("passenger active")

      opt[String]("outPutDir") required() text "产出数据输出路径" action { (x, c) =>
        c.copy(outPutDir = x)
      }

      opt[String]("passengerInfo") required() text "获取乘客信息的sql语句" action { (x, c) =>
        c.copy(passengerInfo = x)
      }

      opt[String]("passengerActiveSql") required() text "获取乘客打开APP数据的sql语句" action { (x, c) =>
        c.copy(passengerActiveSql = x)
      }
    }
  }
}
