/*
 * Builds a rolling per-passenger, per-city profile of order counts and of counts per start place,
 * destination and scene. Each run reads one day's Hive rows and compresses the place and scene
 * names to codes from two local mapping files. It adds the result to the previous day's cumulative
 * HDFS output, then subtracts the output written 91 days before the data date. The rows are
 * written to a date folder under the base path, which the next day's run reads back. Records
 * everywhere share one shape: key pid\tcityID with (order count, start map, destination map, scene
 * map).
 */
package passenger.behavior_poi

import gardano.{HiveNullDataUtility, HdfsUtility}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row
import org.apache.spark.{SparkContext, SparkConf}
import file.{FileTool, ConfigReader}
import global_constants.GlobalConstants
import passenger.behavior_poi.beans.{POIAggBean, PPOIBean}
import brabetra.PoiHashUtility
import passenger.behavior_poi.constants.POIConstants
import scala.collection.mutable.{ArrayBuffer, HashMap}
import passenger.behavior_poi.params.{POIContext, ParsePOIParams, POIParams}
import log.SimpleLogger
import datetime.DateTimeTool

import scala.collection.JavaConversions._
import passenger.behavior.interfaces.JobWithFunctions

object PassengerPOI {
  def main(args: Array[String]) {
    val parse = new ParsePOIParams
    //设置缺省参数值，如果需要
    val defaultParams = POIParams()
    val parser = parse.parseParams()

    // A failed parse falls through to getOrElse and ends the process with exit code 1, so Spark is
    // never started.
    parser.parse(args, defaultParams).map { params =>
      initProfileContext(params)

    }.getOrElse {
      sys.exit(1)
    }
  }

  def initProfileContext(params: POIParams): Unit = {
    val props = ConfigReader.getInstance().readProperties(params.configFilePath)
    val context = new POIContext(params, props)
    context.printParameters
    run(context)

  }

  def run(context: POIContext): Unit = {
    val conf = new SparkConf().setAppName(POIConstants.APP_NAME)
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    val hiveContext = new HiveContext(sc)
    // The base path is normalised to end in a slash so the date folder can be appended directly.
    val hdfsBashPath = if (context.getParams.outputHdfsBasePath.endsWith("/")) {
      context.getParams.outputHdfsBasePath
    } else {
      context.getParams.outputHdfsBasePath + "/"
    }
    //广播数据
    val poiFileName = context.getProp.getProperty(POIConstants.POI_FILE_NAME)
    val sceneFileName = context.getProp.getProperty(POIConstants.SCENE_FILE_NAME)
    // The tables are read on the driver from local files; their values are passed into loadNewRDD
    // as plain maps.
    val scPOIHash = sc.broadcast(loadMapFileConifg(poiFileName))
    val scSceneHash = sc.broadcast(loadMapFileConifg(sceneFileName))
    //加载数据
    val newRDD = loadNewRDD(hiveContext, context.getParams.sqlFileName, context.getParams.dataDate, scPOIHash.value, scSceneHash.value)

    //取前一天的历史数据
    val existDataDate = DateTimeTool.getSpecifiedDayBefore(context.getParams.dataDate, 1)
    // The day 91 days back marks the window edge; its cumulative totals are loaded negated further
    // down.
    val existThreeMBeforeDate = DateTimeTool.getSpecifiedDayBefore(context.getParams.dataDate, 91)
    val partitionHistoryDataDate = DateTimeTool.getPartitionDate(existDataDate, "yyyymmdd", "yyyy/mm/dd")
    val partitionThreeMBeforeDate = DateTimeTool.getPartitionDate(existThreeMBeforeDate, "yyyymmdd", "yyyy/mm/dd")
    val historyPath = hdfsBashPath + partitionHistoryDataDate
    val historyThreeMBeforePath = hdfsBashPath + partitionThreeMBeforeDate
    val sucFile = hdfsBashPath + partitionHistoryDataDate + "/_SUCCESS"
    SimpleLogger.info("Checking history file:" + sucFile)

    // Without yesterday's _SUCCESS marker, only today's data is formatted, so both column sets of
    // each output row carry today's counts.
    val rdd = if (HdfsUtility.checkHistoryDatas(sucFile)) {
      SimpleLogger.info("Loading history data from:" + historyPath)
      val existRDD = loadExistData(sc, historyPath, 1)
      val newAndExistRDD = newRDD.union(existRDD)

      SimpleLogger.info("Merge datas......")
      val allAccRDD = mergeData(newAndExistRDD)
      //取前91天的数据
      val threeMBeforesucFile = hdfsBashPath + partitionThreeMBeforeDate + "/_SUCCESS"
      SimpleLogger.info("Checking history file:" + threeMBeforesucFile)

      if (HdfsUtility.checkHistoryDatas(threeMBeforesucFile)) {
        SimpleLogger.info("Loading history data from:" + historyThreeMBeforePath)
        // Sign -1 negates this old snapshot. In mergeAndFormatOutput the positive cumulative
        // record then fills the "all" columns, and the sum fills the window columns. For example,
        // 10 cumulative orders minus 4 old ones gives allOrderNum 10 and orderNum 6.
        val tExistRDD = loadExistData(sc, historyThreeMBeforePath, -1)
        val tRdd = allAccRDD.union(tExistRDD)
        mergeAndFormatOutput(tRdd)
      } else {
        SimpleLogger.info("data:" + historyThreeMBeforePath + " not exist!")
        mergeAndFormatOutput(allAccRDD)
      }

    } else {
      SimpleLogger.info("data:" + historyPath + " not exist!")
      SimpleLogger.info("Merge datas......")
      mergeAndFormatOutput(newRDD)
    }

    //保存文件
    val savingPartitonDate = DateTimeTool.getPartitionDate(context.getParams.dataDate, "yyyymmdd", "yyyy/mm/dd")
    SimpleLogger.info("Saving to " + hdfsBashPath + savingPartitonDate)
    // The write goes to a folder named for the data date, which a run one day later reads as its
    // history.
    rdd.repartition(context.getParams.savePartitionNum.toInt).saveAsTextFile(hdfsBashPath + savingPartitonDate)
    sc.stop()

  }

  /**
   * 合并数据
   */
  def mergeData(rdd: RDD[(String, (String, HashMap[String, Int], HashMap[String, Int], HashMap[String, Int]))])
  : RDD[(String, (String, HashMap[String, Int], HashMap[String, Int], HashMap[String, Int]))] = {
    // Keys seen once pass through unchanged. Otherwise the first two records are combined: order
    // counts added as integers and the three maps merged with hashADD. For example, counts 3 and 5
    // become "8".
    val lastRDD = rdd.groupByKey().map {
      case ((key, infos)) =>
        val elements = infos.toList
        if (elements.size == 1) {
          val tupleInfo = elements(0)
          (key, (tupleInfo._1, tupleInfo._2, tupleInfo._3, tupleInfo._4))
        } else {
          val tupleInfo0 = elements(0)
          val tupleInfo1 = elements(1)
          val tNum = tupleInfo0._1.toInt + tupleInfo1._1.toInt
          (key, (tNum.toString, PoiHashUtility.hashADD(tupleInfo0._2, tupleInfo1._2),
            PoiHashUtility.hashADD(tupleInfo0._3, tupleInfo1._3),
            PoiHashUtility.hashADD(tupleInfo0._4, tupleInfo1._4)))

        }
    }
    lastRDD
  }

  /**
   * 合并并格式化输出
   */
  def mergeAndFormatOutput(rdd: RDD[(String, (String, HashMap[String, Int], HashMap[String, Int], HashMap[String, Int]))]): RDD[String] = {
    // Emits nine columns per key. They are the key, the "all" count and maps taken from the first
    // record whose count is positive (else the second), and then the summed count and maps. With a
    // single record both sets are identical.
    val lastRDD = rdd.groupByKey().map {
      case ((key, infos)) =>
        val elements = infos.toList
        var allOrderNum = ""
        var orderNum = ""
        var allSHash = new HashMap[String, Int]()
        var allDHash = new HashMap[String, Int]()
        var allSceneHash = new HashMap[String, Int]()
        var sHash = new HashMap[String, Int]()
        var dHash = new HashMap[String, Int]()
        var sceneHash = new HashMap[String, Int]()
        if (elements.size == 1) {
          val tupleInfo = elements(0)
          allOrderNum = tupleInfo._1
          allSHash = tupleInfo._2
          allDHash = tupleInfo._3
          allSceneHash = tupleInfo._4
          orderNum = tupleInfo._1
          sHash = tupleInfo._2
          dHash = tupleInfo._3
          sceneHash = tupleInfo._4
        } else {
          val tupleInfo0 = elements(0)
          val tupleInfo1 = elements(1)
          val tNum = tupleInfo0._1.toInt + tupleInfo1._1.toInt
          if (tupleInfo0._1.toInt > 0) {
            allOrderNum = tupleInfo0._1
            allSHash = tupleInfo0._2
            allDHash = tupleInfo0._3
            allSceneHash = tupleInfo0._4
          } else {
            allOrderNum = tupleInfo1._1
            allSHash = tupleInfo1._2
            allDHash = tupleInfo1._3
            allSceneHash = tupleInfo1._4
          }
          orderNum = tNum.toString
          sHash = PoiHashUtility.hashADD(tupleInfo0._2, tupleInfo1._2)
          dHash = PoiHashUtility.hashADD(tupleInfo0._3, tupleInfo1._3)
          sceneHash = PoiHashUtility.hashADD(tupleInfo0._4, tupleInfo1._4)
        }

        SimpleLogger.info("**********" + allOrderNum)
        SimpleLogger.info("**********" + PoiHashUtility.hashToStrWithSort(allSHash))
        SimpleLogger.info("**********" + PoiHashUtility.hashToStrWithSort(allDHash))
        SimpleLogger.info("**********" + PoiHashUtility.hashToStrWithSort(allSceneHash))

        // loadExistData reads only the first six tab-split fields of this line, so the cumulative
        // columns must stay directly after the key.
        Array(key, allOrderNum, PoiHashUtility.hashToStrWithSort(allSHash),
          PoiHashUtility.hashToStrWithSort(allDHash),
          PoiHashUtility.hashToStrWithSort(allSceneHash), orderNum,
          PoiHashUtility.hashToStrWithSort(sHash),
          PoiHashUtility.hashToStrWithSort(dHash),
          PoiHashUtility.hashToStrWithSort(sceneHash)
        ).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
    }
    lastRDD
  }

  def loadNewRDD(hiveContext: HiveContext,
                 fileName: String,
                 dataDate: String,
                 poiHash: HashMap[String, String], scSHash: HashMap[String, String]): RDD[(String, (String, HashMap[String, Int], HashMap[String, Int], HashMap[String, Int]))] = {
    //获取处理的SQL
    val sql = getSQL(fileName, dataDate)
    SimpleLogger.info(sql)
    // Rows are turned into beans, rows lacking a pid or city are dropped, and the rest are grouped
    // by pid\tcityID.
    val newRDD = hiveContext.sql(sql).map(rowToBean).filter(checkDataOK).map {
      case bean => (bean.pid + "\t" + bean.cityID, bean)
    }.groupByKey().map {
      case ((key, beans)) =>
        // The order count includes every row in the group, even those whose places or scene have
        // no code. For example, three orders with one unmapped start yield count 3 but start-map
        // counts summing to 2.
        val orderNum = beans.size
        val sHash = new HashMap[String, Int]()
        val dHash = new HashMap[String, Int]()
        val sceneHash = new HashMap[String, Int]()
        beans.foreach {
          case bean =>
            //起终点编号转换
            val sPOICode = poiHash.getOrElse(bean.sPOI, "")
            if (sPOICode != null && sPOICode.trim.size > 0) {
              sHash.put(sPOICode, sHash.getOrElse(sPOICode, 0) + 1)
            }
            val dPOICode = poiHash.getOrElse(bean.dPOI, "")
            if (dPOICode != null && dPOICode.trim.size > 0) {
              dHash.put(dPOICode, dHash.getOrElse(dPOICode, 0) + 1)
            }
            //场景
            val sceneCode = scSHash.getOrElse(bean.sceneName, "")
            if (sceneCode != null && sceneCode.trim.size > 0) {
              sceneHash.put(sceneCode, sceneHash.getOrElse(sceneCode, 0) + 1)
            }

        }
        (key, (orderNum.toString, sHash, dHash, sceneHash))
    }
    newRDD
  }

  /**
   * 加载已經存在的數據文件
   */
  def loadExistData(sc: SparkContext, path: String, sign: Int): RDD[(String, (String, HashMap[String, Int], HashMap[String, Int], HashMap[String, Int]))] = {
    val existRDD = sc.textFile(path).map {
      case poiInfo =>
        val cols = poiInfo.split("\t")
        val bean = rowToAggBean(cols)
        // Any sign other than 1 or -1 is treated as 1 for the order count. The maps are converted
        // with the sign as given.
        val thisSign = if (sign != 1 && sign != -1) {
          1
        } else {
          sign
        }
        val orderNum = bean.allOrderNum.toInt * thisSign
        val sHash = PoiHashUtility.strToHash(bean.allStartPoiMap, sign)
        val dHash = PoiHashUtility.strToHash(bean.allDestPoiMap, sign)
        val sceneHash = PoiHashUtility.strToHash(bean.allSceneMap, sign)
        (bean.pid + "\t" + bean.cityID, (orderNum.toString, sHash, dHash, sceneHash))
    }
    existRDD
  }

  /**
   * 轉換成POIAggBean
   */
  def rowToAggBean(cols: Array[String]): POIAggBean = {
    // The columns are expected as pid, city, cumulative count, start map, destination map and
    // scene map. A line with fewer than six tab-separated fields throws.
    val bean = new POIAggBean()
    bean.pid = cols(0).trim
    bean.cityID = cols(1).trim
    bean.allOrderNum = cols(2).trim
    bean.allStartPoiMap = cols(3).trim
    bean.allDestPoiMap = cols(4).trim
    bean.allSceneMap = cols(5).trim
    bean
  }

  /**
   * 加載壓縮映射表
   */
  def loadMapFileConifg(fileName: String): HashMap[String, String] = {
    val contents = new FileTool().readFileByLine(fileName)
    val configHash = new HashMap[String, String]()
    if (contents.size > 0) {
      contents.foreach {
        case line =>
          val parts = line.split("\t")
          // The second field becomes the key and the first the value, so lookups go from name to
          // code. A repeated name keeps the last line's code, and a line without a tab throws.
          configHash.put(parts(1).trim, parts(0).trim)
      }
    }
    configHash
  }

  /**
   * 將Row轉換成PPOIBean
   */
  def rowToBean(cols: Row): PPOIBean = {
    val bean = new PPOIBean()
    // Column positions follow the select order of the job's SQL: pid, city, start place,
    // destination and scene name.
    bean.pid = HiveNullDataUtility.setValueWhenNull(cols(0))
    bean.cityID = HiveNullDataUtility.setValueWhenNull(cols(1))
    bean.sPOI = HiveNullDataUtility.setValueWhenNull(cols(2))
    bean.dPOI = HiveNullDataUtility.setValueWhenNull(cols(3))
    bean.sceneName = HiveNullDataUtility.setValueWhenNull(cols(4))
    bean
  }

  /**
   * 检查数据是否合格
   */
  def checkDataOK(bean: PPOIBean): Boolean = {
    // Only pid and city are required; rows with empty places or scene are kept and still count as
    // orders.
    !HiveNullDataUtility.checkIsNull(bean.pid) && !HiveNullDataUtility.checkIsNull(bean.cityID)
  }

  /**
   * 處理SQL，將參數加載SQL中
   */
  def getSQL(fileName: String, dataDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    // The pattern matches the literal placeholder %s; the match count decides how many times the
    // date is passed to format.
    val regPattern = """\%s""".r
    val m = regPattern.findAllMatchIn(sql)
    val paramBuf = new ArrayBuffer[String]()
    for (i <- 0 until m.size) {
      paramBuf.append(dataDate)
    }
    // Every placeholder receives the same data date. For example, two %s in the SQL become
    // format(dataDate, dataDate). Any other percent sign in the SQL is also read by format.
    sql.format(paramBuf.toList: _*)
  }
}
