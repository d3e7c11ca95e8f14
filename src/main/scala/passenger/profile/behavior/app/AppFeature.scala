/*
 * Builds per-phone app features from Hive data. getAppInfo turns every app's name and intro tokens
 * into global word ids. genAppFeature broadcasts that app-to-ids map and its reverse id-to-word
 * map. getAppListFeature then counts word ids over each phone's app list. Finally each phone
 * becomes one tab-separated text line. The app intro query must return appid, name, name tokens
 * and intro tokens in columns 0–3, and the app list query must return phone and a comma-separated
 * app list in columns 0–1.
 */
package passenger.profile.behavior.app

import org.apache.log4j.{Level, Logger}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * hive数据处理
  */
object AppFeature {

  case class Params(
                     apkAllHql: String = null,
                     appIntroHql: String = null,
                     outputAppPath: String = null
                   )

  /**
    * app特征生成
    *
    * @param sc
    * @return
    */
  def getAppListFeature(sc: SparkContext, appListHistoryHql: String, dict: Broadcast[Map[String, (Array[Int], Array[Int])]]): RDD[(String, (Seq[String], Seq[(Int, Double)], Seq[(Int, Double)]))] = {
    val hiveContext = new HiveContext(sc)
    val appListHistory = hiveContext.sql(appListHistoryHql).map {
      case row => {
        val phone = row.getString(0)
        val appList = row.getString(1)
        val appIdUnits = appList.split(",")
        // withDefault makes unseen ids read as 0.0, so the increment below needs no existence
        // check.
        val wordsName = mutable.Map[Int, Double]().withDefault(_ => 0.0)
        val wordsIntro = mutable.Map[Int, Double]().withDefault(_ => 0.0)
        // Each occurrence adds 1.0 per word id, so an app listed twice counts twice, and apps
        // missing from the dictionary add nothing; e.g. two apps whose names both encode to id 7
        // give wordsName(7) = 2.0.
        appList.split(",").foreach {
          case x => {
            if (dict.value.contains(x)) {
              val wordsArray = dict.value.get(x)
              wordsArray match {
                case Some(wa) => {
                  val wordsNameList = wa._1
                  val wordsIntroList = wa._2
                  for (word <- wordsNameList) {
                    wordsName(word) = wordsName(word) + 1.0
                  }
                  for (word <- wordsIntroList) {
                    wordsIntro(word) = wordsIntro(word) + 1.0
                  }
                }
                case None =>
              }
            }
          }
        }
        // Sorting by descending count and slicing keeps the MAX_WORDNUM most frequent ids; the app
        // id list itself is cut to MAX_APP_NUM in the returned tuple.
        val wordsNameSelect = wordsName.toSeq.sortWith(_._2 > _._2).slice(0, AppFeatureConstants.MAX_WORDNUM)
        val wordsIntroSelect = wordsIntro.toSeq.sortWith(_._2 > _._2).slice(0, AppFeatureConstants.MAX_WORDNUM)
        (phone, (appIdUnits.slice(0, AppFeatureConstants.MAX_APP_NUM).toSeq, wordsNameSelect, wordsIntroSelect))
      }
    }
    appListHistory
  }

  /**
    * 获取app的信息,返回app名称和描述的分词编码以及分词id字典
    *
    * @param sc
    * @return
    */
  def getAppInfo(sc: SparkContext, appIntroHql: String): (Map[String, (Array[Int], Array[Int])], Map[Int, String]) = {
    val hiveContext = new HiveContext(sc)
    /** *
      * 对于appIntro的信息,需要以下几步
      * 第一步:分别对appintro和appname进行分词
      * 第二步:对所有的分词进行编码,需要全局唯一id,O(n)
      * 第三步:对应用的分词进行编码,超过最大分词个数的进行截取
      * 第四步:appid和分词id进行关联
      **/
    // appintro分词以及分词编码
    val wordDict = hiveContext.sql(appIntroHql).flatMap {
      // First pass: name and intro tokens share one vocabulary, and distinct plus zipWithIndex on
      // the driver gives each token an id from 0 to n-1, including one-character tokens that the
      // encoding pass skips.
      case row => {
        val appid = row.getString(0)
        val appName = row.getString(1)
        val wordsName = row.getString(2).split(" ")
        val wordsIntro = row.getString(3).split(" ")
        wordsName ++ wordsIntro
      }
    }.distinct().collect().zipWithIndex.toMap
    // Broadcast once so every executor in the second pass looks up ids without reshipping the map
    // per task.
    val wordDictBroad = sc.broadcast(wordDict)
    // The same query runs a second time; if several rows share an appid, toMap keeps only one of
    // them.
    val appIdDict = hiveContext.sql(appIntroHql).map {
      case row => {
        val appid = row.getString(0)
        val appName = row.getString(1)
        val appNameArray = ArrayBuffer[Int]()
        val appIntroArray = ArrayBuffer[Int]()
        for (word <- row.getString(2).split(" ")) {
          // Tokens shorter than two characters are dropped, and any token absent from the
          // dictionary maps to -1, which is filtered out afterwards.
          if (word.length >= 2) {
            appNameArray += wordDictBroad.value.getOrElse(word, -1)
          }
        }
        // Both arrays are then deduplicated in first-seen order, stripped of -1 and capped at
        // MAX_WORDNUM_PER_APP ids.
        for (word <- row.getString(3).split(" ")) {
          if (word.length >= 2) {
            appIntroArray += wordDictBroad.value.getOrElse(word, -1)
          }
        }
        (appid, (appNameArray.distinct.filter(_ != -1).toArray
          .slice(0, AppFeatureConstants.MAX_WORDNUM_PER_APP),
          appIntroArray.distinct.filter(_ != -1).toArray
            .slice(0, AppFeatureConstants.MAX_WORDNUM_PER_APP)
          ))
      }
    }.collect().toMap
    // Ids from zipWithIndex are unique, so reversing the map loses no entries.
    val idWordDict = wordDict.map { case (word, id) => (id, word) }
    (appIdDict, idWordDict)
  }

  /**
    * app相关的特征生成
    *
    * @param params
    */
  def genAppFeature(params: Params): Unit = {
    val conf = new SparkConf().setAppName(s"user app_info")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    val appIntro = getAppInfo(sc, params.appIntroHql)
    val appIdDict = sc.broadcast(appIntro._1)
    val wordDict = sc.broadcast(appIntro._2)
    val allAppIns = getAppListFeature(sc, params.apkAllHql, appIdDict)
    // Word ids go back to words as "word_weight", e.g. "music_3.0"; ids that resolve to an empty
    // or one-character word are dropped.
    allAppIns.map { case (phone, (appIdFeature, appWordNameFeature, appWordIntroFeature)) =>
      var appIdBuffer = ArrayBuffer[String]()
      for (feature <- appIdFeature) {
        appIdBuffer += s"${feature}"
      }
      var appwordNameBuffer = ArrayBuffer[String]()
      appWordNameFeature.foreach { case (feature, weight) =>
        val word = wordDict.value.getOrElse(feature, "")
        if (word.length > 1) {
          appwordNameBuffer += s"${word}_$weight"
        }
      }
      var appwordIntroBuffer = ArrayBuffer[String]()
      appWordIntroFeature.foreach { case (feature, weight) =>
        val word = wordDict.value.getOrElse(feature, "")
        if (word.length > 1) {
          appwordIntroBuffer += s"${word}_$weight"
        }
      }
      // Output columns are phone, app ids, name words and intro words, with repartition(800)
      // setting the number of output files.
      phone + "\t" + appIdBuffer.mkString(",") + "\t" + appwordNameBuffer.mkString(",") + "\t" + appwordIntroBuffer.mkString(",")
    }.repartition(800).saveAsTextFile(params.outputAppPath)
  }

  def main(args: Array[String]) {
    val defaultParams = Params()
    // All three options are required, so parse yields None when any is absent, and main exits with
    // status 1.
    val parser = new OptionParser[Params]("user profile app") {
      head("user profile-gender")
      opt[String]("apk_all_hql")
        .text("app new info")
        .required()
        .action((x, c) => c.copy(apkAllHql = x))
      opt[String]("app_intro_hql")
        .text("app_intro_hql")
        .required()
        .action((x, c) => c.copy(appIntroHql = x))
      opt[String]("output_app_path")
        .text("output_app_path")
        .required()
        .action((x, c) => c.copy(outputAppPath = x))

    }
    parser.parse(args, defaultParams)
      .map { param =>
        genAppFeature(param)
      }
      .getOrElse {
        sys.exit(1)
      }
  }
}
