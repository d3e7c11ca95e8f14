/*
 * Builds one text record per passenger from Hive star-rating data over a window of days ending at
 * the data date. getBehaviorData reads and broadcasts the configured item names, runs the query
 * built by getSQL, and pairs the row's first column (pid) with key-value strings for the remaining
 * columns. Rows yielding no non-blank item are dropped. Any exception is swallowed and null is
 * returned instead of an RDD.
 */
package passenger.behavior.impl

import java.lang.Exception

import datetime.DateTimeTool
import file.FileTool
import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

import scala.collection.mutable.ArrayBuffer

/**
 * 乘客的星级评分job信息
 */
class CommentJob extends Job {
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    var rdd: RDD[String] = null

    try {
      SimpleLogger.info("开始处理乘客星级评分数据")

      val hiveContext = new HiveContext(sc)
      val sqlFileName = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_COMMENT)

      // 只读取输出项名称
      SimpleLogger.info("读取输出配置项")
      // Line order in this file must match the query's column order, because name i is paired with
      // column i + 1.
      val itemNamesList = new FileTool().readFileByLineIgnoreDesc(context.getProp.getProperty("conf_taxi_gulf_comment_item"), "#")
      val scItemNameList = sc.broadcast(itemNamesList)

      // 读取hive数据
      val sql = getSQL(sqlFileName, context.getParams.dataDate)
      SimpleLogger.info(sql)
      val frameData = hiveContext.sql(sql)

      val rddData = frameData.map(cols => {
        val paramBuf = new ArrayBuffer[String]()

        // 第一列为pid
        val pid = cols(0).toString
        // 获取各评分项数据
        for (i <- 0 until scItemNameList.value.size()) {
          val idx = i + 1  // 跳过pid
          val itemKV = JobWithFunctions.buildKeyValueStr(scItemNameList.value.get(i), cols(idx))
          if (itemKV.trim.length > 0) {
            paramBuf.append(itemKV)
          }
        }

        // 拼接输出数据，无有效项时输出空串
        if (paramBuf.size > 0) {
          // Produces pid, then the joined items, separated by the Hive column delimiter, matching
          // the two columns getColNums reports.
          List(pid, paramBuf.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
        } else {
          ""
        }
      }).filter(itemInfoStr => itemInfoStr.trim.length > 0)

      // 如果开启是调试模式，就把中间结果保存到hdfs上
      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")) {
        rddData.repartition(8).saveAsTextFile(context.getProp.getProperty("job_comment_debug_hdfs_path"))
      }
      SimpleLogger.info("乘客星级评分数据成功处理")
      // The debug dump above and this result are both derived from rddData.
      rdd = rddData.repartition(sc.defaultParallelism)
    } catch {
      case ex: Exception => {
        ex.printStackTrace()
        // Callers receive null rather than an exception and must check for it.
        rdd = null
      }
    }

    rdd
  }

  override def getJobName: String = {
    "乘客星级评分"
  }

  /**
   * pid和星级评分item的键值对集合,共两列
   * @return
   */
  override def getColNums: Int = {
    2
  }

  def getSQL(fileName: String, dataDate: String): String = {

    val sql = JobWithFunctions.readSQLContent(fileName)

    // startDate lies DAYS_PER_WEEK - 1 days before dataDate.
    val startDate = DateTimeTool.getSpecifiedDayBefore(dataDate, PassengerBehaviorConstants.DAYS_PER_WEEK - 1)

    // Arguments fill the template positionally, alternating dataDate and startDate, beginning and
    // ending with dataDate.
    sql.format(dataDate, startDate, dataDate, startDate, dataDate, startDate, dataDate, startDate, dataDate)
  }
}
