/*
 * Turns a Hive query into one tab-separated line per passenger: the pid, that passenger's tag
 * counts reordered by count, and a second tag column passed through unchanged. The SQL file named
 * in the job properties is filled with the run date and run through a HiveContext. The result is
 * spread over the default parallelism and, in debug mode, also saved to HDFS. Exceptions are
 * printed and make the method return null.
 */
package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

import scala.util.Try

/**
  * 构建乘客评论的甲壳虫标签。
  *
  */
class BeatlesCommentJob extends Job {
  /**
    * 构建顺风车乘客的标签数据。
    * <p>
    * 格式：pid[\t]标签[\t]标签
    *
    * @param context 解析job运行时的参数，构建hive上下文，对接外部环境。
    *
    * @return 乘客标签数据的RDD，出错时为null
    */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info("开始处理顺风车乘客标签数据")
      val hiveContext: HiveContext = new HiveContext(sc)

      val sqlFileName: String = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_BEATLES_PASSENGER_TAG)
      val sql: String = getSQL(sqlFileName, context.getParams.dataDate)

      SimpleLogger.info(sql)
      val frameData = hiveContext.sql(sql)

      val rddData = frameData.map(cols => {
        // 1. get pid
        val pid = cols(0)

        // 2. get tag
        val tagMap: String = JobWithFunctions.setValue(cols(1))
        val alreadyGotTagMap: String = JobWithFunctions.setValue(cols(2))

        // 3. sort tag
        var beatlesTagMap: String = GlobalConstants.HIVE_NULL_STRING
        // The whole reordering runs inside one Try. A count that is not an integer, or a pair with
        // no key-value separator, throws; the assignment is then skipped and the column keeps the
        // Hive null string. A single malformed pair fails as well, because the rejoin still reads
        // index 1 even when no comparison takes place.
        Try {
          // Pairs with equal counts keep their input order, because the sort is stable.
          beatlesTagMap = tagMap.split(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR).map(pairs => {
            pairs.split(PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR)
          }).sortWith((x1, x2) => {
            // The counts are compared as numbers in descending order: b:10 comes before a:9.
            x1(1).toInt > x2(1).toInt
          }).map(keyValue => {
            keyValue(0) + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + keyValue(1)
          }).toList.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
        }

        // 4. return
        List(pid, beatlesTagMap, alreadyGotTagMap).mkString("\t")
      }).repartition(sc.defaultParallelism)

      // 如果设置Debug模式，保存中间计算结果到hdfs
      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")) {
        // Unlike the base features job, this debug copy keeps the same partitioning as the
        // returned RDD.
        rddData.saveAsTextFile(context.getProp.getProperty("job_beatlescomment_debug_hdfs_path"))
      }

      SimpleLogger.info("顺风车乘客标签数据成功处理")
      rddData
    } catch {
      case e: Exception => e.printStackTrace(); null
    }
  }

  override def getJobName: String = "顺风车乘客标签"

  /**
   * Three columns, matching the pid, the sorted tags and the already-got tags joined above.
   */
  override def getColNums: Int = 3

  /**
    * 该函数返回顺风车订单详细评价乘客甲壳虫标签JOB的SQL语句。
    *
    * @param fileName sql文件的名字
    * @param strDate  sql占位符替换内容（例如：日期）
    * @return
    */
  def getSQL(fileName: String, strDate: String): String = {
    val sql: String = JobWithFunctions.readSQLContent(fileName)
    // The same run date fills each of the three placeholders.
    sql.format(strDate, strDate, strDate)
  }
}
