/*
 * Fills in home and company location fields for each passenger by matching their coordinates
 * against a coordinate dictionary with Spark. main parses three required paths into
 * SolveCoordinateParam and passes them to run2. run2 reshapes each ten-field input line into
 * twelve fields, then runs two left outer joins in turn, home coordinate first and company
 * coordinate second, with decodeHome and decodeCompany writing each match into the record. run is
 * a separate pipeline over the same inputs: it looks each coordinate up at five, four and three
 * decimals, gathers the matches per passenger and picks a location through coordinateToLocation
 * and the POI checks.
 */
package passenger.profile.stable.homecompany

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

object SolveCoordinate {
  def main(args: Array[String]) {
    val defaultParams = SolveCoordinateParam()
    val parser = new scopt.OptionParser[SolveCoordinateParam]("solve coordinate") {
      head("solve the coordinate")
      opt[String]("inputPath")
        .required()
        .text(s"the path of the home and company address with coordinate")
        .action { (x, c) => c.copy(inputPath = x) }
      opt[String]("coordinateDictPath")
        .required()
        .text(s"the path of the coordinate dictionary")
        .action { (x, c) => c.copy(coordinateDictPath = x) }
      opt[String]("outputPath")
        .required()
        .text(s"the path of the result")
        .action { (x, c) => c.copy(outputPath = x) }
    }
    // parse returns None when a required option is missing or invalid, and then nothing runs.
    parser.parse(args, defaultParams).map { param =>
      run2(param)
    }
  }

  def run2(param: SolveCoordinateParam): Unit = {
    val conf = new SparkConf().setAppName("solve coordinate")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    // Dictionary rows are keyed by their first field. Splitting without a limit drops trailing
    // empty fields, so decodeHome needs rows of at least two fields and decodeCompany rows of at
    // least four.
    val coordinateDictRdd = sc.textFile(param.coordinateDictPath).map { line =>
      val lineSplit = line.split('\t')
      (lineSplit(0), lineSplit)
    }
    val homeCompanyRdd: RDD[Array[String]] = sc.textFile(param.inputPath).map { line =>
      line.split("\t", -1) match {
        // Only lines with exactly ten tab-separated fields match; any other count throws a
        // MatchError and fails the task. The record is reordered to start with pid, and both
        // location slots hold \N until the joins fill them.
        case Array(area, pid, homeLngLat, homeDensity, homeConfidence, companyLngLat, companyDensity, companyConfidence, homePoi, companyPoi) =>
          val homeLocation = "\\N"
          val companyLocation = "\\N"
          Array(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi)
      }
    }
    // The home join must come before the company join, because the second map destructures the
    // twelve-field record that decodeHome returns. Left outer joins keep passengers with no
    // dictionary match. A dictionary key present more than once yields one output row per match.
    homeCompanyRdd
      .map { homeCompanyInfo =>
        val Array(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi) = homeCompanyInfo
        val lnglat = homeLngLat.split("#")
        // unparsable coordinates get a per-passenger key that matches no dictionary entry
        val key =
          try {
            // Rounds to four decimals, so 116.3#39.9 becomes 116.3000#39.9000. A \N value or one
            // without # throws here and falls through to the catch.
            f"${lnglat(0).toDouble}%.4f#${lnglat(1).toDouble}%.4f"
          } catch {
            // Because the key includes pid, such rows do not all share a single join key.
            case _: Throwable => pid + "\\N#\\N"
          }
        (key, homeCompanyInfo)
      }.leftOuterJoin(coordinateDictRdd)
      .map { case (_: String, (homeCompanyInfo: Array[String], filledInfo: Option[Array[String]])) => decodeHome(homeCompanyInfo, filledInfo) }
      .map { homeCompanyInfo =>
        val Array(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi) = homeCompanyInfo
        // Same keying as for home, now applied to the company coordinate.
        val lnglat = companyLngLat.split("#")
        val key =
          try {
            f"${lnglat(0).toDouble}%.4f#${lnglat(1).toDouble}%.4f"
          } catch {
            case _: Throwable => pid + "\\N#\\N"
          }
        (key, homeCompanyInfo)
      }.leftOuterJoin(coordinateDictRdd)
      .map { case (_: String, (homeCompanyInfo: Array[String], filledInfo: Option[Array[String]])) => decodeCompany(homeCompanyInfo, filledInfo) }
      .map(_.mkString("\t"))
      .repartition(240)
      .saveAsTextFile(param.outputPath)
  }

  /**
   * Copies the record and puts field 1 of the matched dictionary row into the home location slot,
   * or \N when nothing matched.
   */
  def decodeHome(homeCompanyInfo: Array[String], filledInfo: Option[Array[String]]): Array[String] = {
    val Array(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi) = homeCompanyInfo
    val location = filledInfo match {
      case Some(info) => info(1)
      case _ => "\\N"
    }
    Array(pid, area, homeLngLat, location, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi)
  }

  /**
   * Like decodeHome, but writes field 3 of the dictionary row into the company location slot.
   */
  def decodeCompany(homeCompanyInfo: Array[String], filledInfo: Option[Array[String]]): Array[String] = {
    val Array(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi) = homeCompanyInfo
    val location = filledInfo match {
      case Some(info) => info(3)
      case _ => "\\N"
    }
    Array(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, location, companyDensity, companyConfidence, homePoi, companyPoi)
  }

  /**
   * Unlike run2, this pipeline keys records by pid and tries several precisions per coordinate.
   * The input is cached because it is read twice: once to build lookup keys and once for the final
   * join.
   */
  def run(param: SolveCoordinateParam): Unit = {
    val conf = new SparkConf().setAppName("solve coordinate")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    val homeCompanyRdd = sc.textFile(param.inputPath).map { line =>
      // The limit of -1 keeps trailing empty fields, so mergerHomeCompanyAndDict gets all ten.
      val lineSplit = line.split("\t", -1)
      (lineSplit(1), lineSplit)
    }.cache()
    val splitedHomeCompanyRdd = homeCompanyRdd.flatMap { case (pid, record) => splitHomeCompanyRecord(pid, record) }

    val coordinateDictRdd = sc.textFile(param.coordinateDictPath).map { line =>
      val lineSplit = line.split('\t')
      (lineSplit(0), lineSplit)
    }
    // For each passenger, gathers every dictionary row hit by any of its keys into a map from the
    // row's first field to the row; when a key repeats, one row is kept.
    val pidDictRdd: RDD[(String, Map[String, Array[String]])] = splitedHomeCompanyRdd.join(coordinateDictRdd)
      .map { case (lngLat: String, (pid: String, coordinateDictData: Array[String])) => (pid, coordinateDictData) }
      .aggregateByKey(Map[String, Array[String]]())((u, v) => u + (v(0) -> v), (u1, u2) => u1 ++ u2)

    // Passengers with no dictionary hit still appear in the output, with both locations set to \N.
    val resultRdd = homeCompanyRdd.leftOuterJoin(pidDictRdd)
      .map { case (pid, (homeCompanyData, dict)) => mergerHomeCompanyAndDict(homeCompanyData, dict) }

    resultRdd.repartition(240).saveAsTextFile(param.outputPath)
  }

  /**
   * Emits (coordinate key, pid) pairs at five, four and three decimals for home (field 2) and
   * company (field 5), up to six pairs in all. A \N coordinate adds none; any other value must
   * have the lng#lat form or toFloat throws.
   */
  def splitHomeCompanyRecord(pid: String, record: Array[String]): List[(String, String)] = {
    def lngLatToPairs(lngLat: String, pid: String): List[(String, String)] = {
      val lng = lngLat.split("#")(0).toFloat
      val lat = lngLat.split("#")(1).toFloat
      val lngLat5 = f"$lng%.5f#$lat%.5f"
      val lngLat4 = f"$lng%.4f#$lat%.4f"
      val lngLat3 = f"$lng%.3f#$lat%.3f"
      List((lngLat5, pid),
        (lngLat4, pid),
        (lngLat3, pid))
    }

    val homeList = if (record(2) == "\\N") Nil else lngLatToPairs(record(2), pid)
    val companyList = if (record(5) == "\\N") Nil else lngLatToPairs(record(5), pid)
    homeList ::: companyList
  }

  def mergerHomeCompanyAndDict(homeCompanyData: Array[String], dict: Option[Map[String, Array[String]]]): String = {
    // Expects the raw ten-field layout with area before pid. The output puts pid first, which
    // gives the same column order as run2.
    val Array(area, pid, homeLngLat, homeDensity, homeConfidence, companyLngLat, companyDensity, companyConfidence, homePoi, companyPoi) = homeCompanyData
    val homeLocation = dict match {
      case Some(dict) => coordinateToLocation(homeLngLat, dict, poiFitHome)
      case None => "\\N"
    }
    val companyLocation = dict match {
      case Some(dict) => coordinateToLocation(companyLngLat, dict, poiFitCompany)
      case None => "\\N"
    }
    val outFormat = "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s"
    outFormat.format(pid, area, homeLngLat, homeLocation, homeDensity, homeConfidence, companyLngLat, companyLocation, companyDensity, companyConfidence, homePoi, companyPoi)
  }

  /**
   * Tries the finest key first. A five-decimal match is used only when fitPoi accepts field 2 of
   * its row, while four- and three-decimal matches are taken without that check. For 116.3#39.9
   * the keys are 116.30000#39.90000, 116.3000#39.9000 and 116.300#39.900.
   */
  def coordinateToLocation(lngLat: String, coordinateDict: Map[String, Array[String]], fitPoi: String => Boolean): String = {
    if (lngLat == "\\N")
      "\\N"
    else {
      val lng = lngLat.split("#")(0).toFloat
      val lat = lngLat.split("#")(1).toFloat
      val precision5Format = "%.5f#%.5f"
      val precision4Format = "%.4f#%.4f"
      val precision3Format = "%.3f#%.3f"
      val lngLat5 = precision5Format.format(lng, lat)
      val lngLat4 = precision4Format.format(lng, lat)
      val lngLat3 = precision3Format.format(lng, lat)
      if (coordinateDict.contains(lngLat5) && fitPoi(coordinateDict(lngLat5)(2)))
        coordinateDict(lngLat5)(1)
      else if (coordinateDict.contains(lngLat4))
        coordinateDict(lngLat4)(1)
      else if (coordinateDict.contains(lngLat3))
        coordinateDict(lngLat3)(1)
      else
        "\\N"
    }
  }

  def poiFitHome(poi: String): Boolean = {
    val pois = poi.split(":")
    // Accepts a colon-separated POI only when its first two parts equal the two fixed category
    // labels; values with fewer than two parts are rejected.
    pois.length >= 2 && pois(0) == "房产小区" && pois(1) == "住宅区"
  }

  /**
   * Accepts every POI, so company lookups take any five-decimal match.
   */
  def poiFitCompany(poi: String): Boolean = true
}

/**
 * Six-field record whose fields all default to \N, the missing-value marker used throughout this
 * file.
 */
case class PassengerHomeCompany(pid: String = "\\N",
                                area: String = "\\N",
                                home_lnglat: String = "\\N",
                                home_location: String = "\\N",
                                home_density: String = "\\N",
                                home_confidence: String = "\\N")

/**
 * Paths default to null; scopt's required() makes sure all three are set before run2 runs.
 */
case class SolveCoordinateParam(inputPath: String = null,
                                coordinateDictPath: String = null,
                                outputPath: String = null)
