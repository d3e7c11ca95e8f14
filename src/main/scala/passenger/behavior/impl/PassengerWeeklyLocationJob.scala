package passenger.behavior.impl

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.bean.PassengerWeeklyLocationBean
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

/**
  * ClassName: PassengerWeeklyLocationJob
  * Description: process passenger weekly location information job
  *
  * ----------------------------------------
  * | pid    | loc                        |
  * ----------------------------------------
  * | string | string                     |
  * ----------------------------------------
  */
class PassengerWeeklyLocationJob extends Job {

  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {

    SimpleLogger.info("开始处理乘客每周位置信息")

    // 用于隐式转换
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val sqlFileName: String = context.getProp().getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_PASSENGER_WEEKLY_LOCATION)

    val sql = getSql(sqlFileName, context.getParams().dataDate)
    SimpleLogger.info(sql)

    // The typed Row pattern matches only non-null Strings, so nulls are filled with HIVE_NULL_STRING
    // first; the bean leaves those fields out, and the merge drops a row whose pid is null.
    val rdd = hiveContext.sql(sql).select($"pid", $"all_pois", $"start_all_pois", $"dest_all_pois", $"start_poi_cates", $"dest_poi_cates",
      $"start_famous_areas", $"dest_famous_areas", $"start_poi_cut", $"dest_poi_cut").na.fill(GlobalConstants.HIVE_NULL_STRING).map {case Row(pid: String, all_pois: String, start_all_pois: String, dest_all_pois: String,
        start_poi_cates: String, dest_poi_cates: String, start_famous_areas: String, dest_famous_areas: String, start_poi_cut: String, dest_poi_cut: String) =>
        val loc = new PassengerWeeklyLocationBean(all_pois, start_all_pois, dest_all_pois, start_poi_cates,
          dest_poi_cates, start_famous_areas, dest_famous_areas, start_poi_cut, dest_poi_cut)
        // Each output line has two fields, pid and the bean's Hive-formatted location, joined by
        // the Hive column separator.
        List(pid, loc.formatHive).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }

    // The map is lazy, so this is logged before any row has been processed.
    SimpleLogger.info("乘客每周位置信息处理完成")

    rdd.repartition(sc.defaultParallelism)

  }

  override def getJobName: String = "乘客poi"

  override def getColNums: Int = 2

  /**
    * 按照传入的日期格式化sql语句
    *
    * @param fileName 文件名
    * @param strDate  起始日期
    * @return
    */
  def getSql(fileName: String, strDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)

    // dataDate is the only format argument. Any other percent sign in the SQL file must be written
    // as %% or format throws.
    sql.format(strDate)
  }
}
