/*
 * Builds a per-passenger record of which platforms a passenger called from on each of six business
 * lines, using one day of Hive data. getBehaviorData reads a SQL template named in the job
 * properties and fills in its dates through getSQL. It runs the query through a HiveContext and
 * turns each result row into one delimited line, with every platform map reordered by value,
 * highest first. getColNums must stay equal to the number of fields in each line.
 */
package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants._
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

import scala.util.Try

/**
 * Supplies the job name, the field count and the data loader through its Job overrides.
 */
class PassengerCallPlatformJob extends Job {
  /**
    * 获取行为数据
    *
    * @return 乘客id，以及该乘客各业务线的呼叫平台数据；出错时返回null
    */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    // Stays null if anything in the try block throws, so callers must treat a null result as
    // failure.
    var rdd: RDD[String] = null
    try {
      SimpleLogger.info("开始乘客呼叫各业务线平台来源数据")

      /**
        * hive context
        */
      val hiveContext = new HiveContext(sc)

      /**
        * get sql file name
        */
      val sqlFileName = context.getProp().getProperty(
        CONF_NAME_SQL_FILE_NAME_PASSENGER_CALL_PLATFORM
      )

      /**
        * get sql
        */
      val sql = this.getSQL(
        sqlFileName,
        context.getParams().dataDate,
        context.getParams().dataDate
      )
      // The same dataDate is passed as both start and end, so the query covers a single day.
      SimpleLogger.info(sql)

      /**
        * get data frame
        */
      val frameData = hiveContext.sql(sql)
      // Column 0 is the passenger id. Columns 1 to 12 alternate platform map and call count for
      // taxi, gulf, fast, beatles, valet and testDrive, in that order, so the SQL must select them
      // in this layout.
      rdd = frameData.map(cols => {
        val pid = cols(0)
        val taxiCallPlatformMap = JobWithFunctions.setValue(cols(1))
        val taxiCallPlatformMapCount = JobWithFunctions.setValue(cols(2))
        val gulfCallPlatformMap = JobWithFunctions.setValue(cols(3))
        val gulfCallPlatformMapCount = JobWithFunctions.setValue(cols(4))
        val fastCallPlatformMap = JobWithFunctions.setValue(cols(5))
        val fastCallPlatformMapCount = JobWithFunctions.setValue(cols(6))
        val beatlesCallPlatformMap = JobWithFunctions.setValue(cols(7))
        val beatlesCallPlatformMapCount = JobWithFunctions.setValue(cols(8))
        val valetCallPlatformMap = JobWithFunctions.setValue(cols(9))
        val valetCallPlatformMapCount = JobWithFunctions.setValue(cols(10))
        val testDriveCallPlatformMap = JobWithFunctions.setValue(cols(11))
        val testDriveCallPlatformMapCount = JobWithFunctions.setValue(cols(12))

        // This default is kept if parsing fails. For example, pairs a with 3 and b with 10 come
        // out b first, because 10 > 3 as integers; a string comparison would put 3 first. A value
        // outside the Int range also throws and leaves the default. Only the first two parts of a
        // pair are kept.
        var taxiPlatformMap = GlobalConstants.HIVE_NULL_STRING
        Try {
          // Assigned only if the whole chain succeeds. A null cell or a pair with no key/value
          // separator throws inside Try, so the field stays HIVE_NULL_STRING. Pairs are sorted
          // descending by value, compared as numbers.
          taxiPlatformMap = taxiCallPlatformMap
            .split(HIVE_COLLECTION_SPLIT_CHAR)
            .map(pairs => pairs.split(HIVE_MAP_K_V_SPLIT_CHAR))
            .sortWith { case (x, y) => x(1).toInt > y(1).toInt }
              .map(kv => kv(0) + HIVE_MAP_K_V_SPLIT_CHAR + kv(1))
            .toList
            .mkString(HIVE_COLLECTION_SPLIT_CHAR)
        }

        // Same parse and sort as the taxi block, applied to the gulf column. Each block has its
        // own Try, so one bad column leaves the others intact.
        var gulfPlatformMap = GlobalConstants.HIVE_NULL_STRING
        Try {
          gulfPlatformMap = gulfCallPlatformMap
            .split(HIVE_COLLECTION_SPLIT_CHAR)
            .map(pairs => pairs.split(HIVE_MAP_K_V_SPLIT_CHAR))
            .sortWith { case (x, y) => x(1).toInt > y(1).toInt }
              .map(kv => kv(0) + HIVE_MAP_K_V_SPLIT_CHAR + kv(1))
            .toList
            .mkString(HIVE_COLLECTION_SPLIT_CHAR)
        }

        var fastPlatformMap = GlobalConstants.HIVE_NULL_STRING
        Try {
          fastPlatformMap = fastCallPlatformMap
            .split(HIVE_COLLECTION_SPLIT_CHAR)
            .map(pairs => pairs.split(HIVE_MAP_K_V_SPLIT_CHAR))
            .sortWith { case (x, y) => x(1).toInt > y(1).toInt }
              .map(kv => kv(0) + HIVE_MAP_K_V_SPLIT_CHAR + kv(1))
            .toList
            .mkString(HIVE_COLLECTION_SPLIT_CHAR)
        }

        var beatlesPlatformMap = GlobalConstants.HIVE_NULL_STRING
        Try {
          beatlesPlatformMap = beatlesCallPlatformMap
            .split(HIVE_COLLECTION_SPLIT_CHAR)
            .map(pairs => pairs.split(HIVE_MAP_K_V_SPLIT_CHAR))
            .sortWith { case (x, y) => x(1).toInt > y(1).toInt }
              .map(kv => kv(0) + HIVE_MAP_K_V_SPLIT_CHAR + kv(1))
            .toList
            .mkString(HIVE_COLLECTION_SPLIT_CHAR)
        }

        var valetPlatformMap = GlobalConstants.HIVE_NULL_STRING
        Try {
          valetPlatformMap = valetCallPlatformMap
            .split(HIVE_COLLECTION_SPLIT_CHAR)
            .map(pairs => pairs.split(HIVE_MAP_K_V_SPLIT_CHAR))
            .sortWith { case (x, y) => x(1).toInt > y(1).toInt }
              .map(kv => kv(0) + HIVE_MAP_K_V_SPLIT_CHAR + kv(1))
            .toList
            .mkString(HIVE_COLLECTION_SPLIT_CHAR)
        }

        // Last of the six identical blocks. A change to the sort rule has to be made in all six.
        var testDrivePlatformMap = GlobalConstants.HIVE_NULL_STRING
        Try {
          testDrivePlatformMap = testDriveCallPlatformMap
            .split(HIVE_COLLECTION_SPLIT_CHAR)
            .map(pairs => pairs.split(HIVE_MAP_K_V_SPLIT_CHAR))
            .sortWith { case (x, y) => x(1).toInt > y(1).toInt }
              .map(kv => kv(0) + HIVE_MAP_K_V_SPLIT_CHAR + kv(1))
            .toList
            .mkString(HIVE_COLLECTION_SPLIT_CHAR)
        }

        // Thirteen fields, matching getColNums: pid, then the sorted platforms and the call count
        // of each business line.
        List(
          pid,
          taxiPlatformMap, taxiCallPlatformMapCount,
          gulfPlatformMap, gulfCallPlatformMapCount,
          fastPlatformMap, fastCallPlatformMapCount,
          beatlesPlatformMap, beatlesCallPlatformMapCount,
          valetPlatformMap, valetCallPlatformMapCount,
          testDrivePlatformMap, testDriveCallPlatformMapCount
        ).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }).repartition(sc.defaultParallelism)

      /**
        * debug
        */
      if (context.getProp().getProperty(IS_DEBUG_NAME).equals("1")) {
        // IS_DEBUG_NAME must be present in the properties, because the equals call throws on a
        // missing value. saveAsTextFile is an action, so the whole pipeline runs here. Spark
        // rejects an output path that already exists, and that error reaches the catch below.
        rdd.saveAsTextFile(context.getProp().getProperty("job_callprefer_debug_hdfs_path"))
      }

      SimpleLogger.info("乘客呼叫来源倾向数据成功处理")

    } catch {
      // The stack trace is printed and the method returns null rather than rethrowing.
      case ex: Exception => {
        ex.printStackTrace()
        rdd = null
      }
    }
    // Transformations are lazy, so the per-row work runs when the caller triggers an action on
    // this RDD, outside this try.
    rdd
  }

  /**
    * 获取job名称
    */
  override def getJobName: String = "乘客呼叫平台来源"

  /**
    * 获取数据列数目
    */
  override def getColNums: Int = 13

  /**
    * 获取SQL
    */
  def getSQL(fileName: String, startDate: String, endDate: String): String = {
    // The template's format specifiers are filled in positional order by the 21 arguments below,
    // so the placeholders must appear in exactly this order.
    var sql = JobWithFunctions.readSQLContent(fileName)
    // Dates must be at least eight characters long in yyyyMMdd form, or subSequence throws.
    // yyyyMMdd becomes yyyy-MM-dd for the placeholders that expect dashed dates.
    val startDateV2 = s"${startDate.subSequence(0, 4)}-${startDate.subSequence(4, 6)}-${startDate.subSequence(6, 8)}"
    val endDateV2 = s"${endDate.subSequence(0, 4)}-${endDate.subSequence(4, 6)}-${endDate.subSequence(6, 8)}"
    // The first twelve arguments give each business line an end date and a start date in compact
    // form. The last nine mix compact and dashed dates.
    sql.format(
      endDate, startDate, // taxi
      endDate, startDate, // gulf
      endDate, startDate, // fast
      endDate, startDate, // beatles
      endDate, startDate, // valet
      endDate, startDate, // testdrive
      endDate, startDateV2,
      endDateV2, startDateV2,
      endDateV2, endDateV2,
      startDateV2, endDateV2,
      endDateV2
    )
  }
}
