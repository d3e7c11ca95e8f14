/*
 * Reads tab-separated lines that pair a "lat,lng" key with a JSON reverse-geocoding response. For
 * each line it picks the nearby point of interest that ranks highest in the school score map and
 * writes it out as a tab-separated record. run drives the Spark flow: it splits each line,
 * parsePois extracts title, category and distance, chooseByPoi ranks the results, and any record
 * whose chosen category does not score 10 is dropped. A failure in splitting, parsing or choosing
 * silently drops only that record through Try.
 */
package lbs.geodecoder.school

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

import scala.util.Try

case class GeoDecoderEducation(
                         latlng : String,
                         name : String,
                         poi : String,
                         distance : Double
                       ) {
  override def toString: String = {
    // latlng needs at least one comma or index 1 throws. The output swaps the order to "lng#lat",
    // and the distance is rounded to five decimals, so 12.345678 prints as "12.34568".
    val lat = latlng.split(",", -1)(0)
    val lng = latlng.split(",", -1)(1)
    List("%s#%s".format(lng,lat), name, poi, "%.5f".format(distance)).mkString("\t")
  }
}

case class GeoDecoderResult(
                           latlng : String,
                           home : String,
                           homePoi : String,
                           company : String,
                           companyPoi : String,
                           residence : String,
                           residencePoi : String
                           ) {
  override def toString: String = {
    val lat = latlng.split(",", -1)(0)
    val lng = latlng.split(",", -1)(1)
    List("%s#%s".format(lng,lat), home, homePoi, company, companyPoi, residence, residencePoi).mkString("\t")
  }
}

case class PoiInfo(
                  title: String,
                  category :String,
                  distance: Double
                  )

object EducationInstitutionParser {

  /**
   * chooseByPoi keeps a candidate only when its distance is below this value. At 0, only a
   * negative distance passes, so the top-ranked poi is normally returned.
   */
  val SchoolDistanceThreshold = 0
  // poi字典
  val poiScoreSchool = Map(
    "教育学校:大学" -> 10,
    "教育学校:中学" -> 10,
    "教育学校:小学" -> 10,
    "教育学校:职业技术学校" -> 10,
    "教育学校" -> 10
  )
  def main(args: Array[String]): Unit = {
    val parser = getParser()
    parser.parse(args, Config()) match {
      case Some(config) =>
        run(config)
      case None =>
        println("erro parse args")
    }
  }

  def  getParser() = {
    val parser = new OptionParser[Config]("education institution geodecoder") {
      head("education institution geodecoder")

      opt[String]("geo_decoder_info_path")
        .required()
        .text("抓取的坐标对应的位置信息路径")
        .action( (x,c)=> c.copy(geoDecoderInfoPath=x))
      opt[String]("out_put_path")
        .required()
        .text("输出路径")
        .action( (x, c) => c.copy(outputPath = x))
    }
    parser
  }

  def run(config : Config): Unit = {
    val sparkConfig = new SparkConf().setAppName("education institution geodecoder")
    val sc = new SparkContext(sparkConfig)
    Logger.getRootLogger.setLevel(Level.ERROR)

    // rdd_geo_decoder_info : RDD[(String, String)] = RDD[(lat_lng, poi_json_string)]
    val rddGeoDecoderInfo = sc.textFile(config.geoDecoderInfoPath)
      .flatMap{line=>
        // Splitting with limit 2 leaves any tabs inside the JSON intact. A line with no tab throws
        // at splited(1), and toOption drops it.
        Try{
          val splited = line.split("\t",2)
          (splited(0), splited(1))
        }.toOption
      }

    // rdd_need_geo_decoder_info : RDD[GeoDecoderEducation]
    val rddNeedGeoDecoderInfo = rddGeoDecoderInfo.flatMap{case (latlng, jsonstr)=>
      Try{
        // 解析poi信息
        val pois = parsePois(jsonstr)
        // 从poi中选择学校信息
        val educationInstitutionChoose = chooseByPoi(poiScoreSchool, SchoolDistanceThreshold)(pois)
        // A chosen poi whose category is missing from the map scores -1 here and is discarded by
        // throwing. An empty poi list already throws inside chooseByPoi at sortedPoi(0).
        if(poiScoreSchool.getOrElse(educationInstitutionChoose.category, -1) != 10)
          throw new Exception()
        GeoDecoderEducation(latlng, educationInstitutionChoose.title, educationInstitutionChoose.category, educationInstitutionChoose.distance)
      }.toOption
    }

    // 存储学校信息
    rddNeedGeoDecoderInfo.map(_.toString)
      .coalesce(240)
      .saveAsTextFile(config.outputPath)
  }

  // 从json中解析poi列表
  def parsePois(jsonstr : String) : List[PoiInfo] = {
    import org.json4s._
    import org.json4s.native.JsonMethods._

    val t = parse(jsonstr)
    (t \ "result" \ "pois").children.map{jvalue =>
      // A missing or non-string field fails the cast and discards the whole line's record.
      val title = (jvalue \ "title").values.asInstanceOf[String]
      val category = (jvalue \ "category").values.asInstanceOf[String]
      val distance = (jvalue \ "_distance").values.asInstanceOf[Number].doubleValue()
      // Semicolons become colons so that categories match map keys such as "教育学校:大学".
      PoiInfo(title, category.replace(";", ":"), distance)
    }
  }

  /**
    * 按照poiDict对应的分数排序候选地址，分数相同选择距离最近的
    * 返回第一个距离小于阈值的候选, 如果没有, 则返回排序后的第一个
    */
  def chooseByPoi(poiDict : Map[String, Int], distanceThreshold : Double)(pois : List[PoiInfo]) : PoiInfo = {
    // Sorts by score descending, then by distance ascending. For example, (中学, 300), (unscored,
    // 50) and (大学, 120) sort as 大学, 中学, unscored.
    val sortedPoi = pois.sortWith{case (poi1, poi2)=>
      val score1 = poiDict.getOrElse(poi1.category, -1)
      val score2 = poiDict.getOrElse(poi2.category, -1)
      if(score1 != score2)
        score1 > score2
      else
        poi1.distance < poi2.distance
    }

    sortedPoi.find(poi=> poi.distance < distanceThreshold) match {
      case Some(res) => res
      case None => sortedPoi(0)
    }
  }
}
