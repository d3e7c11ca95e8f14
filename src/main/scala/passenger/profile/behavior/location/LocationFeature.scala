/*
 * Builds per-passenger location features from the rows a Hive query returns and writes them out as
 * tab-separated text. main parses the query and the output path, genPoiFeature starts a
 * SparkContext, and getOrderInfo runs the query and groups rows by their first column. For each
 * group it counts start and destination place names after processPoi normalizes them, along with
 * their categories, area values and Jieba search-mode word cuts. Each output line holds the id
 * followed by nine comma-joined lists, most of them as key_count pairs.
 */
package passenger.profile.behavior.location

import java.util.regex.Pattern

import com.huaban.analysis.jieba.JiebaSegmenter
import com.huaban.analysis.jieba.JiebaSegmenter.SegMode
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable.HashMap
import scopt.OptionParser

import scala.collection.JavaConversions._

object LocationFeature {
  // Keeps the part after '|' if present, then strips bracketed text and everything from the first '-'
  def processPoi(poi: String): String = {
    // Only the input is trimmed; the result is not trimmed again. For example, "A|B(x)-y" splits
    // into ["A", "B(x)-y"], the bracket pass leaves "B-y", and the dash pass leaves "B". With more
    // than two parts, only the second is kept.
    var poi1 = poi.trim
    val parts = poi1.split("\\|")
    if (parts.size > 1) {
      poi1 = parts(1)
    } else {
      poi1 = parts(0)
    }

    // Matches one or more '(' through the nearest one or more ')', so only ASCII parentheses are
    // removed; the dash pattern removes from the first '-' to the end of the string.
    val brackets = Pattern.compile("(\\(+.*?\\)+)")
    val dashes = Pattern.compile("(-.*?$)")

    var poi2 = brackets.matcher(poi1).replaceAll("")
    dashes.matcher(poi2).replaceAll("")
  }

  def getOrderInfo(sc: SparkContext, orderHql: String, outputAllPath: String): Unit = {
    val hive_context = new HiveContext(sc)
    // Expected column order is id (Long), start name, start category, destination name,
    // destination category, start area, destination area.
    val res = hive_context.sql(orderHql).map(row =>
      (row.getLong(0).toString,
       row.getString(1),
       row.getString(2),
       row.getString(3),
       row.getString(4),
       row.getString(5),
       row.getString(6))).groupBy(_._1).mapPartitions(partition => {
         // One segmenter per partition, reused for every passenger group in it, avoids building it
         // per row.
         val jieba_seg = new JiebaSegmenter
         partition.map{
           case (pid, pid_info) => {
             // Fresh maps per group keep counts from leaking between passengers.
             val poi_dict = new HashMap[String, Int]
             val start_poi_dict = new HashMap[String, Int]
             val dest_poi_dict = new HashMap[String, Int]
             val start_poi_cate_dict = new HashMap[String, Int]
             val dest_poi_cate_dict = new HashMap[String, Int]
             val start_famous_area_dict = new HashMap[String, Int]
             val dest_famous_area_dict = new HashMap[String, Int]
             val start_poi_cuts_dict = new HashMap[String, Int]
             val dest_poi_cuts_dict = new HashMap[String, Int]

             pid_info.foreach(poi_info => {
               val start_poi = poi_info._2
               val start_poi_cate = poi_info._3
               val dest_poi = poi_info._4
               val dest_poi_cate = poi_info._5
               val start_famous_area = poi_info._6
               val dest_famous_area = poi_info._7

               // A null field skips only its own counts; the other fields of the same row are
               // still counted.
               val start_poi_p = if (start_poi != null) processPoi(start_poi) else null
               val dest_poi_p = if (dest_poi != null) processPoi(dest_poi) else null

               if (start_poi_cate != null)
                 start_poi_cate_dict(start_poi_cate) = start_poi_cate_dict.getOrElse(start_poi_cate, 0) + 1
               if (dest_poi_cate != null)
                 dest_poi_cate_dict(dest_poi_cate) = dest_poi_cate_dict.getOrElse(dest_poi_cate, 0) + 1

               if (start_poi_p != null) {
                 // poi_dict merges start and destination counts, but only its keys are emitted
                 // below, giving the distinct set of places visited.
                 poi_dict(start_poi_p) = poi_dict.getOrElse(start_poi_p, 0) + 1
                 start_poi_dict(start_poi_p) = start_poi_dict.getOrElse(start_poi_p, 0) + 1
                 // SEARCH mode may emit sub-words alongside the longer word, so one name can add
                 // several cut counts.
                 val start_seg_token = jieba_seg.process(start_poi_p, SegMode.SEARCH)
                 start_seg_token.foreach(seg_token => {
                   start_poi_cuts_dict(seg_token.word) = start_poi_cuts_dict.getOrElse(seg_token.word, 0) + 1
                 })
               }

               if (dest_poi_p != null) {
                 poi_dict(dest_poi_p) = poi_dict.getOrElse(dest_poi_p, 0) + 1
                 dest_poi_dict(dest_poi_p) = dest_poi_dict.getOrElse(dest_poi_p, 0) + 1
                 val dest_seg_token = jieba_seg.process(dest_poi_p, SegMode.SEARCH)
                 dest_seg_token.foreach(seg_token => {
                   dest_poi_cuts_dict(seg_token.word) = dest_poi_cuts_dict.getOrElse(seg_token.word, 0) + 1
                 })

               }

               if (start_famous_area != null)
                 start_famous_area_dict(start_famous_area) = start_famous_area_dict.getOrElse(start_famous_area, 0) + 1

               if (dest_famous_area != null)
                 dest_famous_area_dict(dest_famous_area) = dest_famous_area_dict.getOrElse(dest_famous_area, 0) + 1
             })
             val pid_all_pois = poi_dict.keys.mkString(",")
             // For example, {A->2, B->1} becomes "A_2,B_1"; the order follows HashMap iteration
             // and is not fixed.
             val start_pid_all_pois = start_poi_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")
             val dest_pid_all_pois = dest_poi_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")
             val start_pid_all_cates = start_poi_cate_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")
             val dest_pid_all_cates = dest_poi_cate_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")

             val start_famous_areas = start_famous_area_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")
             val dest_famous_areas = dest_famous_area_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")

             val start_poi_cuts = start_poi_cuts_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")
             val dest_poi_cuts = dest_poi_cuts_dict.map{case (key, value) => key + "_" + value.toString}.mkString(",")
 
             // Output column order is id, all places, start places, destination places, start
             // categories, destination categories, start areas, destination areas, start cuts and
             // destination cuts.
             Array(pid,
                   pid_all_pois,
                   start_pid_all_pois,
                   dest_pid_all_pois,
                   start_pid_all_cates,
                   dest_pid_all_cates,
                   start_famous_areas,
                   dest_famous_areas,
                   start_poi_cuts,
                   dest_poi_cuts)
           }
         }
       })
    // saveAsTextFile fails if the output directory already exists.
    res.map(info => info.mkString("\t")).saveAsTextFile(outputAllPath)
  }

  /**
   * The null defaults are always replaced because both options are required.
   */
  case class Params(
    orderHql: String = null,
    outputAllPath: String = null)

  def genPoiFeature(params: Params): Unit = {
    val conf = new SparkConf().setAppName(s"user app_info")
    val sc = new SparkContext(conf)
    // This quiets logging only after the context has been created.
    Logger.getRootLogger.setLevel(Level.ERROR)

    getOrderInfo(sc, params.orderHql, params.outputAllPath)
  }

  def main(args: Array[String]): Unit = {
    val default_params = Params()
    val parser = new OptionParser[Params]("passenger_daily_poi") {
      head("user order info")
      opt[String]("order_hql")
        .text("订单hql")
        .required()
        .action{(x, c) => c.copy(orderHql = x)}
      opt[String]("output_all_path")
        .text("输出的poi相关数据的目录")
        .required()
        .action{(x,c) => c.copy(outputAllPath = x)}
    }
    // parse yields None on a missing or bad option, and the job then exits with status 1 without
    // starting Spark.
    parser.parse(args, default_params).map{param => genPoiFeature(param)
    }.getOrElse{
      sys.exit(1)
    }
  }
}
