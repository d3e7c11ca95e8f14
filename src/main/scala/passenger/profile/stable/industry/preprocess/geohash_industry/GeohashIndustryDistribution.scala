/*
 * Builds a sparse industry-distribution feature line for each row returned by a Hive query of
 * locations. Each latitude/longitude is encoded as a 5- and 6-character geohash. Both hashes are
 * looked up in a geohash-to-industry dictionary that is read from text, collected on the driver
 * and broadcast. Each found match adds a weight slot and up to three industry slots, with each
 * geohash level in its own index block. The lines are written as text in the form pid, tab, vector
 * size, tab, then index:value pairs.
 */
package passenger.profile.stable.industry.preprocess.geohash_industry

import ch.hsr.geohash.GeoHash
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.industry.Common
import scopt.OptionParser

object GeohashIndustryDistribution extends Common {

  val df = new java.text.DecimalFormat("0.00")

  /**
   * Caps how many comma-separated entries are emitted per geohash, but the shared weight still
   * divides by the full entry count.
   */
  val topIndustryNum = 3
  val GEOHASH5 = 5
  val GEOHASH6 = 6

  case class Params(
                     comanyLocationSql: String = null,
                     geohashIndustryDictPath: String = null,
                     outputPath: String = null)

  /**
   * Expects "id_weight" items joined by commas and returns space-terminated "index:value" pairs.
   * Weights are copied as the raw text after the underscore. If two items give the same id, the
   * later one wins in the map.
   */
  def generateIndustryDistribution(industry: String, posStart: Int): String ={
    var output_ins = ""
    val industries = industry.split(",")
    val sel_industries = industries.take(topIndustryNum)
    // 设置行业类别权重
    // 方法1：平均权重
    val industryNum = industries.length
    // The shared weight counts every listed industry, not just the top three. For "3_0.5,7_0.3"
    // with posStart 1 it is 1/2, giving "1:0.50 5:0.5 9:0.3 ".
    val industryNumWeight = 1.0 / industryNum
    output_ins += s"$posStart:${df.format(industryNumWeight)} "

    var hashIndustryDict = Map[Int, String]()
    for (industryInfo <- sel_industries) {
      // Industry k goes to posStart + 1 + k, after the weight at posStart, so industry 0 keeps its
      // own slot.
      val industry = industryInfo.split("_")(0).toInt + posStart + 1
      // 方法2：后验概率
      val industry_weight = industryInfo.split("_")(1)
      hashIndustryDict += (industry -> industry_weight)
    }
    // Sorting by index makes the pairs ascend whatever order the dictionary listed them in.
    for((key, value) <- hashIndustryDict.toList.sortBy(_._1)) {
      output_ins += s"$key:$value "
    }
    output_ins
  }

  def run(params: Params): Unit = {

    Logger.getRootLogger.setLevel(Level.WARN)

    val conf = new SparkConf().setAppName(s"geohash_industry")
    val sc = new SparkContext(conf)
    val hiveContext = new HiveContext(sc)

    // 获取企业数据信息
    val comanyLocationSql = params.comanyLocationSql
    val companyLocation = hiveContext.sql(comanyLocationSql).map{
      row =>
        val lat = row.getString(0).toDouble
        val lng = row.getString(1).toDouble
        val pid = row.getString(2)
        var hash5 = "-1"
        var hash6 = "-1"
        // Only coordinates strictly inside (0,90) by (0,180) are hashed. For example, latitude
        // -33.9 keeps "-1" for both hashes, so it matches only if the dictionary holds a "-1" key.
        if (! (lat >= 90 || lat <= 0 || lng >= 180 || lng <= 0)){
          hash5 = GeoHash.withCharacterPrecision(lat, lng, GEOHASH5).toBase32
          hash6 = GeoHash.withCharacterPrecision(lat, lng, GEOHASH6).toBase32
        }
        (pid, hash5, hash6)
    }

    // 获取每个geohash的行业分类分布(<5级, <6级)
    val geohashIndustryDictPath = params.geohashIndustryDictPath
    // Each line must have at least two tab-separated fields. collectAsMap keeps one value per
    // repeated hash and loads the whole dictionary into driver memory.
    val geohashIndustryDict = sc.textFile(geohashIndustryDictPath).map{
      line =>
        val parts = line.split("\t")
        val hash = parts(0)
        val industry  = parts(1)
        (hash, industry)
    }.collectAsMap()

    val geohashBroadcastDict = sc.broadcast(geohashIndustryDict)

    // 基于geohash获取用户的行业分布
    val pidIndustryInfo = companyLocation.map {
      // A pid with no matching hash still gets a line, holding just the pid and vector size.
      case (pid, hash5, hash6) =>
        var output_ins = ""
        // 基于5级geohash设置用户画像
        if (geohashBroadcastDict.value.contains(hash5)) {
          val industry = geohashBroadcastDict.value.get(hash5).get
          output_ins += generateIndustryDistribution(industry, 1)
        }
        // 基于6级geohash设置用户画像
        if (geohashBroadcastDict.value.contains(hash6)) {
          val industry = geohashBroadcastDict.value.get(hash6).get
          // 6-level entries start at MAX_INDUSTRY_NUM + 1 so they never overlap the 5-level slots,
          // which start at 1. Industry ids must stay below MAX_INDUSTRY_NUM - 1 for this to hold.
          output_ins += generateIndustryDistribution(industry, MAX_INDUSTRY_NUM + 1)
        }

        // The declared size covers both index blocks: the 5-level block from 1 and the 6-level
        // block from MAX_INDUSTRY_NUM + 1.
        pid + "\t" + (MAX_INDUSTRY_NUM * 2 + 1) + "\t" + output_ins
    }
    pidIndustryInfo.saveAsTextFile(params.outputPath)
  }

  def main(args: Array[String]): Unit = {
    val defaultParams = Params()
    val parser = new OptionParser[Params]("geohash company distribution") {
      head("geohash company distribution")
      opt[String]("comany_location_sql")
        .required()
        .text(s"comany_location_sql required")
        .action((x, c) => c.copy(comanyLocationSql = x))
      opt[String]("geohash_industry_dict_path")
        .text(s"geohash_industry_dict_path, required")
        .action((x, c) => c.copy(geohashIndustryDictPath = x))
      opt[String]("output_path")
        .text("output path")
        .action((x, c) => c.copy(outputPath = x))
    }
    // Missing the required SQL option or an unknown flag makes parse return None, and the job
    // exits with status 1.
    parser.parse(args, defaultParams)
      .map {
        params =>
          run(params)
      }.getOrElse {
      sys.exit(1)
    }
  }
}
