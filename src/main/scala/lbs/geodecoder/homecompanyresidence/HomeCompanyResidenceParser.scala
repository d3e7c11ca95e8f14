/*
 * Reads tab-separated lines pairing a coordinate with geocoder JSON in Spark, picks a home,
 * company and residence POI for each coordinate from the JSON's POI list, and saves one
 * tab-separated row per coordinate. parsePois turns the JSON into PoiInfo values, and chooseByPoi
 * ranks them by a category score table and then by distance before applying a distance threshold.
 * Any record that fails to split, parse or choose is dropped by the surrounding Try, so output can
 * have fewer rows than input.
 */
package lbs.geodecoder.homecompanyresidence

import scala.util.Try

import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.json4s.jvalue2monadic
import org.json4s.native.JsonMethods.parse
import org.json4s.string2JsonInput

case class GeoDecoderResult(
  latlng: String,
  home: String,
  homePoi: String,
  company: String,
  companyPoi: String,
  residence: String,
  residencePoi: String,
  city: String){
  override def toString() = {
    // The coordinate is stored as "lat,lng" and written back swapped with a hash, so "39.9,116.4"
    // becomes "116.4#39.9" in the first output column.
    val lat = latlng.split(",", -1)(0)
    val lng = latlng.split(",", -1)(1)
    List("%s#%s".format(lng, lat),this.home, this.homePoi, this.company,this.companyPoi, this.residence, this.residencePoi, this.city).mkString("\t")
  }
}
case class PoiInfo(title: String, category: String, distance: Double, city: String)

object HomeCompanyResidenceParser {

  /**
   * A POI counts as within range only when its _distance is strictly below the threshold for that
   * role.
   */
  val HomeChooseThreshold = 200
  val CompanyChooseThreshold = 500
  val ResidenceChooseThreshold = 200

  //住宅业权优先级
  val PoiScoreHome = Map(
    "房产小区:住宅区" -> 10,
    "房产小区:住宅区:住宅小区" -> 10,
    "房产小区:住宅区:其它住宅区" -> 10,
    "房产小区:住宅区:别墅" -> 10,
    "房产小区:住宅区:宿舍" -> 10,
    "房产小区:住宅区:社区中心" -> 8,
    "房产小区:其它房产小区" -> 8,
    "教育学校:中学" -> 8,
    "教育学校:其它教育学校" -> 8,
    "教育学校:培训" -> 8,
    "教育学校:大学" -> 9,
    "教育学校:成人教育" -> 9,
    "教育学校:职业技术学校" -> 9)

  // 公司业权优先级
  val PoiScoreCompany = Map(
    "房产小区:产业园区" -> 8,
    "房产小区:商务楼宇" -> 10,
    "教育学校:中学" -> 8,
    "教育学校:其它教育学校" -> 8,
    "教育学校:培训" -> 8,
    "教育学校:大学" -> 8,
    "教育学校:小学" -> 8,
    "教育学校:成人教育" -> 8,
    "教育学校:职业技术学校" -> 8,
    "教育学校" -> 8,
    "公司企业:企业/工厂" -> 9,
    "公司企业:公司企业" -> 9,
    "公司企业:其它公司企业" -> 8,
    "公司企业:农林牧渔基地" -> 8,
    "公司企业" -> 9)

  // 居住地业权优先级
  val PoiScoreResidence = Map[String, Int]()

  def main(args: Array[String]) {
    val parser = getParser()

    // scopt returns None when a required option is missing or malformed, and then no Spark job is
    // started.
    parser.parse(args, Config()) match {
      case Some(config) => run(config)
      case None         => println("erro parse args")
    }
  }

  def getParser(): scopt.OptionParser[Config] = {
    new scopt.OptionParser[Config]("homecompanyresidence") {
      head("home company residence")
      opt[String]("need_coordinate_path").required()
        .text("需要的坐标数据路径")
        .action((x, c) => c.copy(needCoordinatePath = x))
      opt[String]("geo_decoder_info_path").required()
        .text("抓取的坐标对应的位置信息路径")
        .action((x, c) => c.copy(geoDecoderInfoPath = x))
      opt[String]("out_put_path").required()
        .text("输出路径")
        .action((x, c) => c.copy(outputPath = x))

    }
  }

  def run(config: Config) {
    val sparkConfig = new SparkConf().setAppName("home company residence geodecoder")
    val sc = new SparkContext(sparkConfig)
    Logger.getRootLogger.setLevel(Level.ERROR)

    // 读取geodecoder 的json数据
    val rddGeoDecoderInfo = sc
      .textFile(config.geoDecoderInfoPath)
      .flatMap { line =>
        // The split limit of 2 keeps any tabs inside the JSON in the second part; a line with no
        // tab throws on splited(1) and is skipped.
        Try {
          val splited = line.split("\t", 2)
          (splited(0), splited(1))
        }.toOption
      }

    val rddNeedGeoDecoderInfo = rddGeoDecoderInfo.flatMap {
      case (latlng, jsonstr) =>
        // An empty POI list makes chooseByPoi throw, so such coordinates are dropped here as well.
        Try {
          val pois = parsePois(jsonstr);
          val homeChoose = chooseByPoi(PoiScoreHome, HomeChooseThreshold)(pois)
          val companyChoose = chooseByPoi(PoiScoreCompany, CompanyChooseThreshold)(pois)
          // The residence table is empty, so every category scores -1 and this choice reduces to
          // the nearest POI.
          val residenceChoose = chooseByPoi(PoiScoreResidence, ResidenceChooseThreshold)(pois)
          // The city comes from the home choice only.
          GeoDecoderResult(
            latlng,
            homeChoose.title,
            homeChoose.category,
            companyChoose.title,
            companyChoose.category,
            residenceChoose.title,
            residenceChoose.category,
            homeChoose.city)
        }.toOption
    }

    // 保存需要的数据
    rddNeedGeoDecoderInfo
      .map(_.toString())
      .coalesce(240)
      .saveAsTextFile(config.outputPath)
  }

  def parsePois(jsonstr: String): List[PoiInfo] = {
    // 解析json里的poi数据。
    val t = parse(jsonstr)
    (t \ "result" \ "pois").children.map(jvalue => {
      val title = (jvalue \ "title").values.asInstanceOf[String]
      val category = (jvalue \ "category").values.asInstanceOf[String]
      // The cast to Number accepts both integer and decimal distances from json4s.
      val distance = (jvalue \ "_distance").values.asInstanceOf[Number].doubleValue()
      val city = (jvalue \ "ad_info" \ "city").values.asInstanceOf[String]
      // Semicolons become colons so categories match the keys of the score tables.
      PoiInfo(title, category.replace(";", ":"), distance, city)
    })
  }

  def chooseByPoi(poiDict: Map[String, Int], distanceThreshold: Double)(pois: List[PoiInfo]): PoiInfo = {
    // 对poi进行排序：类别的分数尽量大，分数相同时距离尽量小
    val sortedPoi = pois.sortWith {
      case (poi1, poi2) =>
        // Categories not in the table score -1, which ranks them below every listed category.
        val score1 = poiDict.getOrElse(poi1.category, -1)
        val score2 = poiDict.getOrElse(poi2.category, -1)
        if (score1 != score2) {
          score1 > score2
        } else {
          (poi1.distance < poi2.distance)
        }
    }
    // 取距离阈值内的最优，没有则取排序第一个
    val findRes = sortedPoi.find { poi => poi.distance < distanceThreshold }
    findRes match {
      case Some(res) => res
      case None      => sortedPoi(0)
    }
  }

}
