/*
 * Builds one text line per passenger listing which of four product-line labels are set.
 * getBehaviorData puts dataDate into the SQL from getSQL and runs it through Hive. It keeps the
 * first column as the passenger key and turns the next four columns into key-value pairs, dropping
 * passengers whose labels are all zero or below. Exceptions raised during setup are printed, and
 * null is returned.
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

/**
  * ClassName: ProductLineJob
  */
class ProductLineJob extends Job {
  /**
    * process product line data
    *
    * @param context job context
    */
  def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info(s"开始处理产品线信息数据")

      val hiveContext: HiveContext = new HiveContext(sc)

      // 获取hive查询sql语句
      val sqlFileName = context.getProp().getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_PRODUCT_LINE)
      // 获取sql内容替换时间
      val sql = getSQL(sqlFileName, context.getParams().dataDate)
      SimpleLogger.info(sql)

      // 执行sql查询
      val frameData = hiveContext.sql(sql)

      // 数据内容映射
      val rddData = frameData.map(row => {
        //pid
        val pid = row(0)
        // 返回产品线标签
        (pid, row.toSeq.tail)
      })
        .filter(_._2.nonEmpty)
        .map {
          //构造返回值
          case (pid, productLables) =>
            // Columns 1 to 4 of the row are read as integers, and their order must match the keys
            // list below.
            val taxiLable = productLables(0).toString.toInt
            val fastLable = productLables(1).toString.toInt
            val gulfLable = productLables(2).toString.toInt
            val beatlesLable = productLables(3).toString.toInt
            // 0表示无该标签，有的话则进行添加
            val keys = List("tl", "fl", "gl", "bl")
            val lables = List(taxiLable, fastLable, gulfLable, beatlesLable)
            // For example, labels (0, 3, 0, 1) keep only fl with 3 and bl with 1, joined by
            // HIVE_COLLECTION_SPLIT_CHAR; any label of zero or below is left out.
            val rstProductLables = keys.zip(lables)
              .filter(kv => kv._2 > 0)
              .map(kv => JobWithFunctions.buildKeyValueStr(kv._1, kv._2))
              .mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)

            // When no label is above zero the joined string is empty, and the empty line returned
            // here is removed by the filter that follows.
            if (rstProductLables.trim.length > 0) {
              List(pid, rstProductLables).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            } else {
              ""
            }
        }.filter(_.trim.length > 0)

      //process debug
      if (context.getProp().getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1"))
        // The eight-partition repartition applies only to the debug copy; the RDD handed back
        // keeps whatever partitioning the query produced.
        rddData.repartition(8).saveAsTextFile(context.getProp().getProperty("job_product_line_debug_hdfs_path"))

      SimpleLogger.info(s"产品线信息数据成功处理")
      rddData
    }
    catch {
      case ex: Exception => {
        ex.printStackTrace()
        null
      }
    }
  }

  /**
    * 获取job数据结果的列数
    */
  def getColNums: Int = {
    // The two columns are the passenger key and the joined label collection.
    2
  }

  /**
    * 获取job名称
    */
  def getJobName: String = {
    "产品线lable数据"
  }

  /**
    * 获取sql内容
    *
    * @param fileName 文件名
    * @param dataDate 截至时间
    * @return
    */
  def getSQL(fileName: String, dataDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)

    // Only dataDate is supplied, so every format placeholder in the SQL file must resolve to this
    // one argument.
    sql.format(dataDate)
  }
}
