/*
 * Builds, for one data date, per-passenger counts of calls by POI region at three levels of detail
 * and by distance value, separately for four product lines. getBehaviorData runs a SQL script
 * through Hive and passes the same DataFrame to processData once per product line. It then
 * full-outer-joins the four results on passenger id, so a passenger seen in any line gets exactly
 * one row. Each processData row is the pid plus eight fields, so the final row has 1 + 4 × 8 = 33
 * fields, which is what getColNums reports.
 */
package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

import scala.collection.mutable
import scala.util.Try

/**
  * 乘客在各业务线的呼叫POI分布,里程分布
  */
class PoiAndDistanceJob extends Job {

  /**
    * 获取乘客的行为数据(乘客在各业务线的呼叫POI分布,里程分布数据)
    *
    * @param context behavior上下文
    * @param sc      spark context
    * @return
    */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    try {
      SimpleLogger.info("开始乘客在各业务线的呼叫POI分布,里程分布数据")
      val hiveContext = new HiveContext(sc)
      val sqlFileName = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_POI_DISTANCE)
      // Start and end date are both the data date, so the query covers a single day; getSQL places
      // them into the script's placeholders.
      val sql = getSQL(sqlFileName, context.getParams.dataDate, context.getParams.dataDate)
      SimpleLogger.info(sql)
      // The DataFrame is not cached, so each of the four processData calls evaluates the query
      // result again.
      val frameData = hiveContext.sql(sql)
      // 根据产品线拆分处理数据 计算出RDD
      val taxiRdd = processData(frameData, "taxi", sc)
      val gCarRdd = processData(frameData, "g_car", sc)
      val fCarRdd = processData(frameData, "f_car", sc)
      val beatlesRdd = processData(frameData, "beatles", sc)
      // 按照产品线对各个指标进行拼接 求出全量的乘客维度指标
      val taxiGcarRdd = taxiRdd.map(x => (x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0), x))
        .fullOuterJoin(gCarRdd.map(x => (x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0), x)))
        .map { case (pid, (taxi, gcar)) =>
          // The join key is the first field, the pid, and tail drops it from each side so the pid
          // appears once in the merged row. A passenger missing from one side gets
          // EIGHT_EMPTY_STRING in place of that line's eight fields, which keeps the columns
          // aligned.
          val res_taxi = taxi match {
            case Some(value: String) =>
              value.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            case None => PassengerBehaviorConstants.EIGHT_EMPTY_STRING
          }
          val res_gcar = gcar match {
            case Some(value: String) =>
              value.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            case None => PassengerBehaviorConstants.EIGHT_EMPTY_STRING
          }
          pid + GlobalConstants.HIVE_COL_SPLIT_CHAR + res_taxi + GlobalConstants.HIVE_COL_SPLIT_CHAR + res_gcar
        }.repartition(sc.defaultParallelism)

      // The left side now carries two product blocks, so when it is missing the fill must stand in
      // for both.
      val taxiGcarFcarRdd = taxiGcarRdd.map(x => (x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0), x))
        .fullOuterJoin(fCarRdd.map(x => (x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0), x)))
        .map { case (pid, (taxiGcar, fcar)) =>
          val res_taxiGcar = taxiGcar match {
            case Some(value: String) =>
              value.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            // These two placeholders are joined with a literal tab rather than
            // HIVE_COL_SPLIT_CHAR.
            case None => PassengerBehaviorConstants.EIGHT_EMPTY_STRING + '\t' + PassengerBehaviorConstants.EIGHT_EMPTY_STRING
          }
          val res_fcar = fcar match {
            case Some(value: String) =>
              value.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            case None => PassengerBehaviorConstants.EIGHT_EMPTY_STRING
          }
          pid + GlobalConstants.HIVE_COL_SPLIT_CHAR + res_taxiGcar + GlobalConstants.HIVE_COL_SPLIT_CHAR + res_fcar
        }.repartition(sc.defaultParallelism)

      val taxiGcarFcarBeatlesRdd = taxiGcarFcarRdd.map(x => (x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0), x))
        .fullOuterJoin(beatlesRdd.map(x => (x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0), x)))
        .map { case (pid, (taxiGcarFcar, beatles)) =>
          val res_taxiGcarFcar = taxiGcarFcar match {
            case Some(value: String) =>
              value.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            // Here three blocks are absent at once (taxi, g_car and f_car), so three placeholders
            // are used.
            case None => PassengerBehaviorConstants.EIGHT_EMPTY_STRING + '\t' + PassengerBehaviorConstants.EIGHT_EMPTY_STRING + '\t' + PassengerBehaviorConstants.EIGHT_EMPTY_STRING
          }
          val res_beatles = beatles match {
            case Some(value: String) =>
              value.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            case None => PassengerBehaviorConstants.EIGHT_EMPTY_STRING
          }
          pid + GlobalConstants.HIVE_COL_SPLIT_CHAR + res_taxiGcarFcar + GlobalConstants.HIVE_COL_SPLIT_CHAR + res_beatles
        }.repartition(sc.defaultParallelism)

      // count() is the first action, so this line runs the query and all the joins; the logged
      // number is the count of distinct passengers across the four lines.
      SimpleLogger.info("开始乘客在各业务线的呼叫POI分布,里程分布数据结束:" + taxiGcarFcarBeatlesRdd.count())
      // debug
      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")) {
        // Debug output is written only when the debug property equals "1"; a missing property
        // makes equals throw, and the catch below turns that into a null result.
        taxiGcarFcarBeatlesRdd.repartition(400).saveAsTextFile(context.getProp.getProperty("job_poi_distance_debug_hdfs_path"))
      }
      taxiGcarFcarBeatlesRdd
    } catch {
      // Any exception is printed and swallowed, so callers receive null instead of an exception
      // and must check for it.
      case e: Exception =>
        e.printStackTrace()
        null
    }
  }

  override def getJobName: String = "POI and Distance job"

  /**
   * One pid column plus eight fields for each of the four product lines.
   */
  override def getColNums: Int = 33

  def getSQL(fileName: String, startDate: String, endDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    // The SQL file must hold six format placeholders, filled as three start/end pairs in that
    // order.
    sql.format(startDate, endDate, startDate, endDate, startDate, endDate)
  }

  // 业务操作 计数
  def processData(frameData: DataFrame, productType: String, sc: SparkContext): RDD[String] = {
    // Each Row is flattened to one string so its fields can be read by index after splitting; a
    // row with fewer than three fields makes the groupBy key lookup throw.
    val rddData = frameData.map(cols => cols.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR))
      .filter(x => x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0) == productType)
      .groupBy(dataInfo => {
        val dataArr: Array[String] = dataInfo.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
        dataArr(2)
      }
      ).map { case (pid, otherInfo) =>
      // All of one passenger's rows are gathered into one list before counting.
      val infoList = otherInfo.toList
      val PoiThreeMap = mutable.HashMap.empty[String, Int]
      val PoiTwoMap = mutable.HashMap.empty[String, Int]
      val PoiOneMap = mutable.HashMap.empty[String, Int]
      val DistanceMap = mutable.HashMap.empty[String, Int]
      infoList.foreach(
        jobData => {
          val elements: Array[String] = jobData.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
          // Each Try discards its own failure, so a POI code with only two ":" parts still adds to
          // the two- and one-level counts; only the levels it is too short for are skipped.
          Try({
            // elements(3) 为 ":" 分隔的 POI 层级编码
            val PoiThree = elements(3).split(":")(0) + ":" + elements(3).split(":")(1) + ":" + elements(3).split(":")(2)
            // "110100:110228:110228039"
            PoiThreeMap.contains(PoiThree) match {
              case true => PoiThreeMap.update(PoiThree, PoiThreeMap(PoiThree) + 1)
              // A key equal to a single space is never inserted, and so it is never counted
              // either.
              case false => if (PoiThree != " ") PoiThreeMap.update(PoiThree, 1)
            }
          })
          Try({
            val PoiTwo = elements(3).split(":")(0) + ":" + elements(3).split(":")(1)
            // "110100:110228"
            PoiTwoMap.contains(PoiTwo) match {
              case true => PoiTwoMap.update(PoiTwo, PoiTwoMap(PoiTwo) + 1)
              case false => if (PoiTwo != " ") PoiTwoMap.update(PoiTwo, 1)
            }
          })
          Try({
            // Example: codes "110100:110228:110228039" twice and "110100:110105:x" once give two
            // three-level keys counted 2 and 1, the two-level map {110100:110228→2,
            // 110100:110105→1} and the one-level map {110100→3}.
            val PoiOne = elements(3).split(":")(0)
            // "110100" 北京市
            PoiOneMap.contains(PoiOne) match {
              case true => PoiOneMap.update(PoiOne, PoiOneMap(PoiOne) + 1)
              case false => if (PoiOne != " ") PoiOneMap.update(PoiOne, 1)
            }
          })
          Try({
            // Distance is counted as a raw string, so "3" and "3.0" would be separate keys.
            val DistanceKey = elements(4)
            DistanceMap.contains(DistanceKey) match {
              case true => DistanceMap.update(DistanceKey, DistanceMap(DistanceKey) + 1)
              case false => if (DistanceKey != " ") DistanceMap.update(DistanceKey, 1)
            }
          })
        }
      )
      // 按次数降序生成 tag,nums 字段
      var PoiThreeStr = PoiThreeMap.toSeq.sortWith(_._2 > _._2).map {
        // Entries are sorted by descending count; equal counts keep HashMap iteration order, which
        // is not fixed.
        case (tag, nums) => tag + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + nums
      }.toList.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
      var PoiTwoStr = PoiTwoMap.toSeq.sortWith(_._2 > _._2).map {
        case (tag, nums) => tag + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + nums
      }.toList.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
      var PoiOneStr = PoiOneMap.toSeq.sortWith(_._2 > _._2).map {
        case (tag, nums) => tag + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + nums
      }.toList.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
      var DistanceStr = DistanceMap.toSeq.sortWith(_._2 > _._2).map {
        case (tag, nums) => tag + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + nums
      }.toList.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
      // An empty count map yields an empty string, which is replaced by the Hive null marker so
      // the field is not blank.
      if (PoiThreeStr.trim == "") {
        PoiThreeStr = GlobalConstants.HIVE_NULL_STRING
      }
      if (PoiTwoStr.trim == "") {
        PoiTwoStr = GlobalConstants.HIVE_NULL_STRING
      }
      if (PoiOneStr.trim == "") {
        PoiOneStr = GlobalConstants.HIVE_NULL_STRING
      }
      if (DistanceStr.trim == "") {
        DistanceStr = GlobalConstants.HIVE_NULL_STRING
      }
      // Each of the four summaries is written twice, giving eight fields after the pid; the
      // placeholders in getBehaviorData's joins stand in for exactly this block.
      List(
        pid,
        PoiThreeStr,
        PoiThreeStr,
        PoiTwoStr,
        PoiTwoStr,
        PoiOneStr,
        PoiOneStr,
        DistanceStr,
        DistanceStr
      ).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
    }.repartition(sc.defaultParallelism)
    // The result is repartitioned to the default parallelism after the groupBy shuffle.
    rddData
  }

}
