/*
 * Joins two per-passenger results, a resident-city feature and a trip POI feature, into one text
 * line per passenger id and writes the lines to HDFS under a dated folder. run tags each result
 * with job number 1 or 2, unions the results and groups them by id. mergeDatas uses each tag to
 * put that result in a fixed slot. Slots a passenger lacks are padded by getHiveNullStr, so every
 * line has the same column count.
 */
package passenger.profile.stable.passenger_resident_city

import datetime.DateTimeTool
import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.passenger_resident_city.constant.TripPurposeConstants
import passenger.profile.stable.passenger_resident_city.params.{ParsePidTruPurposeParams, PidTruPurposeParams}
import passenger.profile.stable.passenger_resident_city.trip_purpose.{PassengerResidentCity, PassengerTripPOI}

import scala.collection.mutable.ArrayBuffer

/**
 * 本job只计算
 * 1. 常驻城市信息
 * 2. 出行poi信息
  * 特征
 */
object PassengerTripPurpose {

  def main(args: Array[String]) {
    val parse = new ParsePidTruPurposeParams
    val defaultParams = PidTruPurposeParams()

    val parser = parse.parseParams()
    // If the arguments fail to parse, the process exits with status 1 before any Spark context is
    // created.
    parser.parse(args, defaultParams).map {
      params => {
        params.printParams()
        run(params)
      }
    }.getOrElse {
      sys.exit(1)
    }
  }

  def run(params: PidTruPurposeParams): Unit = {
    val conf = new SparkConf().setAppName(TripPurposeConstants.APP_NAME)
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)
    val hiveContext = new HiveContext(sc)

    // 每个job结果的列数，补空值时使用
    // 返回的数组中有几个元素，就有几个中间结果
    val jobColSize = new Array[Int](2)
    jobColSize(0) = 2
    jobColSize(1) = 6

    // 计算常驻特征
    SimpleLogger.info("step 1:计算常驻城市")
    val residentCityRDD = new PassengerResidentCity().calResidentCity(
      sc,
      hiveContext,
      params
    ).map {
      // The leading "1" is the job ID that mergeDatas maps to slot 0, so it must match the index
      // order of jobColSize.
      case (pid: String, infoStr: String) =>
        (pid, "1" + GlobalConstants.HIVE_COL_SPLIT_CHAR + infoStr)
    }

    // 计算出行 POI分布
    SimpleLogger.info("step 2:计算出行POI")
    val tripPOIRDD = new PassengerTripPOI().calTripPurpose(
      sc,
      params.dataDate).map {
      case (pid: String, infoStr: String) =>
        (pid, "2" + GlobalConstants.HIVE_COL_SPLIT_CHAR + infoStr)
    }

    SimpleLogger.info("step 3:merge常驻城市和出行POI两个特征")
    // A pid found by only one of the two jobs still yields a line, because mergeDatas fills the
    // other slot.
    val rdd = residentCityRDD.union(tripPOIRDD).groupByKey().map { case (pid: String, infoStrs: Iterable[String]) =>
      val info = mergeDatas(infoStrs, jobColSize)
      pid + GlobalConstants.HIVE_COL_SPLIT_CHAR + info
    }

    // Adding a missing slash keeps the date sub-path from being glued onto the last folder name.
    val hdfsBashPath = if (params.outputHdfsBasePath.endsWith("/"))
      params.outputHdfsBasePath
    else
      params.outputHdfsBasePath + "/"

    // Turns the yyyyMMdd data date into a yyyy/MM/dd sub-path, so each day is saved under nested
    // year, month and day folders.
    val savingPartitonDate = DateTimeTool.getPartitionDate(params.dataDate, "yyyyMMdd", "yyyy/MM/dd")
    SimpleLogger.info(s"Saving to ${hdfsBashPath + savingPartitonDate}")
    // The fixed count of 120 partitions sets how many part files the output has.
    rdd.repartition(120).saveAsTextFile(hdfsBashPath + savingPartitonDate)
  }

  def mergeDatas(datas: Iterable[String], jobColSize: Array[Int]): String = {
    val dataList = datas.toList

    val jobStrArray = new Array[String](2)

    dataList.foreach(str => {
      val parts = str.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      // The first field is the tag added in run, and it must be 1 or 2 to index into jobStrArray.
      val jobID = parts(0).toInt

      val fillStrValue = parts.slice(1, parts.length).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)

      val idx = jobID - 1

      // If one pid has two strings with the same tag, the later one overwrites the earlier.
      jobStrArray(idx) = fillStrValue
    })

    for (i <- 0 until jobStrArray.length) {
      // For example, a pid with only "1<sep>a<sep>b" gets "a<sep>b" in slot 0 and six Hive null
      // strings in slot 1, so its line has 9 fields once the pid is added.
      if (jobStrArray(i) == null || jobStrArray(i).trim.length <= 0) {
        // A missing job result gets jobColSize(i) nulls: 2 for the resident city, 6 for the POIs.
        val colSize = jobColSize(i)
        jobStrArray(i) = getHiveNullStr(colSize)
      }
    }

    jobStrArray.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
  }

  /**
   * A colSize of 0 gives an empty string.
   */
  def getHiveNullStr(colSize: Int): String = {
    val buf = ArrayBuffer[String]()
    for (i <- 0 until colSize)
      buf.append(GlobalConstants.HIVE_NULL_STRING)

    buf.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
  }
}
