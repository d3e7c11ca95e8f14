/*
 * Runs a Spark job that predicts passenger home and company locations and saves them as text.
 * Location data goes through two GBT models. The results are then merged with filled addresses,
 * decoded into home, company and residence names against one cached coordinate dictionary, and
 * tagged with administrative areas. The output is written with at most 1000 partitions.
 */
package passenger.profile.stable.address

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable

//计算
object AnalysisHomeCompanyResidence {

  var result = new mutable.HashMap[String, String]()

  def main(args: Array[String]): Unit = {
    val parser = Util.getOptPaser()
    // If parsing fails, only a message is printed and the job never starts.
    parser.parse(args, Util.defaultParams) match {
      case Some(param) =>
        run(param)
      case None =>
        println("parse args error")
    }
  }
  def run(param : Config): Unit = {
    val conf = new SparkConf()
      .setAppName("home company residence analysis")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)
    /** 第一步 用户位置信息获取  **/
    val locationInfoRdd = LocationInfoGetter.getLocation(sc, param)

    /** 第二步 预测家和公司的位置 **/
    val modelHome = new GBTModel(15, 7)
    val modelCompany = new GBTModel(15, 7)
    // Both models must load before prediction, and each reads its own subdirectory of modelDir.
    modelHome.load(sc, param.modelDir + "/home")
    modelCompany.load(sc, param.modelDir + "/company")
    val addressRdd = Prediction.predict(locationInfoRdd, modelHome, modelCompany)

    /** 第三步 计算家庭 工作地址的名称  **/
    val coordinateDictionay = CoordinateDecode.getCoordinateDictionary(sc, param)
    // Cached because the three decode calls below each read this dictionary.
    coordinateDictionay.cache()
    // 3.1 合并之前已经计算好的家庭、工作填充地址库
    val addressWithFilled = MergeFilledInfoPipeline(param.passengerAddrFilledSql).process(addressRdd)

    // 3.2 依次解析家庭、公司、常驻地的名称
    val addressWithHomeName = CoordinateDecode.decodeNameHome(addressWithFilled, coordinateDictionay)
    // Each decode takes the previous step's output, so the names build up on one RDD.
    val addressWithCompanyName = CoordinateDecode.decodeNameCompany(addressWithHomeName, coordinateDictionay)
    val addressWithResidenceName = CoordinateDecode.decodeNameResidence(addressWithCompanyName, coordinateDictionay)
    // 3.4 对乘客信息表打行政区域标
    val addressWithArea = MergeAreaPipeline(sc, param.areaDictSql, param.coordinateDictionarySql)
      .process(addressWithResidenceName)

    // 3.5 存数据
    addressWithArea.map(_.formatToHive).coalesce(1000).saveAsTextFile(param.outPutDir)
  }

}
