/*
 * Spark job that builds a Hive-ready table of word-segmented app info from two Hive queries. It
 * reads apps already segmented and newly crawled apps, each deduplicated by package id, and joins
 * them on that id. Apps already segmented are kept as they are; apps only crawled get their name
 * and intro segmented with jieba. Apps whose name or intro yields no words are dropped, and the
 * rest are written as tab-separated text lines. main parses the arguments into Config, and run
 * then owns the one SparkContext used by both reads.
 */
package app.appinfo.segmentation

import com.huaban.analysis.jieba.JiebaSegmenter
import com.huaban.analysis.jieba.JiebaSegmenter.SegMode
import log.SimpleLogger
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext

import collection.JavaConversions._
import scopt.OptionParser

object SegmentAndMergeApp {

  /**
    * 配置参数
    */
  case class Config(
                     outPutDir: String = null,
                     existAppSegInfoSql: String = null,
                     crawledAppInfoSql: String = null
                   )

  /**
    * 定义app信息的格式
    */
  case class AppInfo(
                      packageId:String,
                      name:String,
                      intro:String,
                      nameSeg:String,
                      introSeg:String
                    ) {
    /**
     * Column order must match the table read by existAppSegmentationFromSql, since its output is
     * read back there. Tabs and line breaks inside a column become spaces, so each app stays one
     * line of five columns.
     */
    def formatToHive: String = List(packageId, name, intro, nameSeg, introSeg).map(_.replaceAll("[\t\r\n]", " ")).mkString("\t")
  }

  /**
   * All three options are required, so a missing one makes parse return None; main then only logs
   * an error and run never starts.
   */
  def getOptParser: OptionParser[Config] = {
    new OptionParser[Config]("segment and merge app info") {
      head("segment and merge app info")
      opt[String]("out_put_dir").required().text(s"app切词数据输出路径")
        .action((x, c) => c.copy(outPutDir = x))
      opt[String]("exist_app_seg_info_sql").required().text(s"获取已经累计的app切词数据sql")
        .action((x, c) => c.copy(existAppSegInfoSql = x))
      opt[String]("crawled_app_info_sql").required().text(s"获取爬去到的app信息sql")
        .action((x, c) => c.copy(crawledAppInfoSql = x))
    }
  }

  def run(param: Config): Unit = {
    val conf = new SparkConf()
      .setAppName(s"segment and merge app info")

    val sc = new SparkContext(conf)

    SimpleLogger.info(s"get exist app segmentation info use sql: ${param.existAppSegInfoSql}")
    SimpleLogger.info(s"get crawled app info use sql: ${param.crawledAppInfoSql}")
    SimpleLogger.info(s"new app segmentation info save to hdfs: ${param.outPutDir}")

    // 读取已经切词的app数据
    val existAppInfo = existAppSegmentationFromSql(sc, param.existAppSegInfoSql)
    val crawledAppInfo = crawledAppFromSql(sc, param.crawledAppInfoSql)

    // An empty nameSeg or introSeg means no words survived segmentation, e.g. a crawled app with a
    // null intro filled as "". Such apps are not written. coalesce(10) caps the output at ten
    // files.
    merge(existAppInfo, crawledAppInfo)
      .filter(app => app.introSeg != "" && app.nameSeg != "")
      .map(_.formatToHive)
      .coalesce(10)
      .saveAsTextFile(param.outPutDir)
  }

  def main(args: Array[String]): Unit = {
    val defaultParams = Config()
    val parser = getOptParser

    parser.parse(args, defaultParams) match {
      case Some(param) => run(param)
      case None => SimpleLogger.error(s"parse args failed")
    }
  }

  /**
    * 从hive中获取已经切过词的app信息, 表格式需要与最终存储一致
    * @param sql : hive sql
    */
  private def existAppSegmentationFromSql(sc: SparkContext, sql: String): RDD[AppInfo] = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    // The columns are selected in the order AppInfo expects. dropDuplicates keeps one row per
    // package_id, which row being unspecified, so the join below pairs each id at most once per
    // side.
    hiveContext.sql(sql)
      .select($"package_id", $"app_name", $"app_intro", $"name_seg", $"intro_seg")
      .dropDuplicates(Array("package_id"))
      .map{
        case Row(packageId: String, name: String, intro: String, nameSeg: String, introSeg: String)
        => AppInfo(packageId, name, intro, nameSeg, introSeg)
      }
  }

  /**
    * 从hive中获取爬取到的app信息
    * @param sql : hive sql
    */
  private def crawledAppFromSql(sc: SparkContext, sql: String): RDD[AppInfo] = {
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    hiveContext.sql(sql)
      .select($"package_id", $"app_name", $"app_intro")
      .dropDuplicates(Array("package_id"))
      // A null name or intro is read as empty; such an app yields no words and is dropped later.
      .na.fill("", Seq("app_name", "app_intro"))
      .map{ case Row(packageId: String, name: String, intro: String) => AppInfo(packageId, name, intro, "", "") }
  }

  private def merge(existAppInfo: RDD[AppInfo], crawledAppInfo: RDD[AppInfo]): RDD[AppInfo] = {
    // A full outer join keeps ids from both sides. Every pair has at least one side set, so the
    // two cases below cover all pairs.
    existAppInfo.map(info => (info.packageId, info))
      .fullOuterJoin(crawledAppInfo.map(info => (info.packageId, info)))
      .mapPartitions(iter => {
        // The segmenter and regex are built once per partition and reused for every app in it.
        val jiebaSegmenter = new JiebaSegmenter()
        //可能会切出一些符号, 需要去除
        val filterPattern = "[,\\.!?~\\-_，。！？\\(\\)\\|]+".r

        /**
          * 对语句进行切词; 切词后结果格式为 “词_词频,词_词频,......”
          * @param sentence : 一句话
          */
        def wordSegment(sentence: String): String = {
          // SEARCH mode tokens are counted per distinct word after punctuation tokens are removed.
          // For example, tokens 聊天, 工具, 聊天 and "，" give "聊天_2,工具_1", though the order of the pairs
          // is not fixed. An empty sentence gives "".
          jiebaSegmenter.process(sentence, SegMode.SEARCH)
            .map(_.word)
            .filter(word => filterPattern.findFirstIn(word).isEmpty)
            .groupBy(word => word)
            .map{case (word, wordList) => s"${word}_${wordList.length}"}
            .mkString(",")
        }

        iter.map{
          // An existing entry wins, so the crawled name and intro for that id are discarded and
          // are not segmented again.
          case (_, (Some(exist), _)) => exist
          case (_, (None, Some(crawled))) =>
            crawled.copy(nameSeg = wordSegment(crawled.name),
              introSeg = wordSegment(crawled.intro))
        }
      })
  }
}
