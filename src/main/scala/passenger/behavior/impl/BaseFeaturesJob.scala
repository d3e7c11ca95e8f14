/*
 * Builds one text line per passenger from a Hive query. The SQL file named in the job properties
 * is filled with the run date and run through a HiveContext. Each row's phone, nickname and
 * signature columns become key-value strings tagged p, n and s, and rows with none of these are
 * dropped. In debug mode the lines are also written to HDFS. Any exception is printed and the
 * method returns null instead of an RDD, so callers must check for null.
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

import scala.collection.mutable.ArrayBuffer

/**
  * 构建乘客的基础属性特征。
  *
  */
class BaseFeaturesJob extends Job {
  /**
    * 构建用户的基础信息（手机、常用名字、个性签名）数据。<br>
    * 格式：pid[\t]p、n、s的键值对集合
    *
    * @param context 解析job运行时的参数，构建hive上下文，对接外部环境。
    *
    * @return 基础信息数据的RDD，出错时为null
    */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info("开始处理用户基础信息数据")
      val hiveContext: HiveContext = new HiveContext(sc)
      val sqlFileName: String = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_BASE_FEATURES)
      val sql: String = getSQL(sqlFileName, context.getParams.dataDate)

      SimpleLogger.info(sql)
      val frameData = hiveContext.sql(sql)

      val rddData: RDD[String] = frameData.map(cols => {
        val pid = cols(0)
        val paramBuf: ArrayBuffer[String] = ArrayBuffer[String]()

        val phoneKV = JobWithFunctions.buildKeyValueStr("p", cols(1))
        // A field whose key-value string trims to empty is left out, so a line carries any subset
        // of p, n and s, always in that order.
        if (phoneKV.trim.length > 0) {
          paramBuf.append(phoneKV)
        }

        val nickKV = JobWithFunctions.buildKeyValueStr("n", cols(2))
        if (nickKV.trim.length > 0) {
          paramBuf.append(nickKV)
        }

        val signKV = JobWithFunctions.buildKeyValueStr("s", cols(3))
        if (signKV.trim.length > 0) {
          paramBuf.append(signKV)
        }

        // Stays empty when all three fields were skipped; the filter below then removes the row,
        // so a pid is never emitted alone.
        var baseInfo = ""
        if (paramBuf.size > 0) {
          baseInfo = List(pid, paramBuf.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)).
            mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
        }
        baseInfo
      }).filter(baseInfoStr => {
        baseInfoStr.trim.length > 0
      })

      // 如果设置Debug模式，保存中间计算结果到hdfs
      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")) {
        // Only the debug copy is cut to eight partitions; the returned RDD keeps the query's own
        // partitioning.
        rddData.repartition(8).saveAsTextFile(context.getProp.getProperty("job_basefeature_debug_hdfs_path"))
      }

      SimpleLogger.info("用户基础数据成功处理")
      rddData
    } catch {
      // Only failures raised while planning the query land here; errors inside the row mapping
      // surface later, when the RDD is computed.
      case e: Exception => e.printStackTrace(); null
    }
  }

  override def getColNums: Int = 2

  override def getJobName: String = "乘客基础属性"

  /**
    * 该函数返回乘客基础属性JOB的SQL语句。
    *
    * @param fileName sql文件的名字
    * @param strDate  sql占位符替换内容（例如：日期）
    * @return
    */
  def getSQL(fileName: String, strDate: String): String = {
    val sql: String = JobWithFunctions.readSQLContent(fileName)
    // The same run date fills all three placeholders in the SQL file.
    sql.format(strDate, strDate, strDate)
  }
}
