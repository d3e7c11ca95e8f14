/*
 * Reads a SQL template named in the job properties, fills it with a date window ending on the data
 * date, and runs it through Hive. A UDF turns nulls in the nine home, company and residence
 * columns into the Hive null marker. Each row then becomes the pid followed by the bean's
 * formatted text, joined by the Hive column separator. getColNums reports these two columns.
 */
package passenger.behavior.impl

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions

import datetime.DateTimeTool
import global_constants.GlobalConstants
import log.SimpleLogger
import passenger.behavior.bean.HomeCompanyResidenceBean
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

/**
  * 用户常驻地、家和公司
  */
class HomeCompanyResidenceJob extends Job {
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {
    SimpleLogger.info("处理用户家公司常驻地信息")
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._

    val sqlFileName = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_HOME_COMPANY_RESIDENCE_DEETAIL)
    //获取完整sql
    val sql = getSql(sqlFileName, context.getParams.dataDate)
    SimpleLogger.info(sql)

    // This UDF is what lets the typed patterns below match: a Scala type pattern such as
    // `home_lnglat: String` never matches null, so a null column left as is would throw a
    // MatchError for that row.
    val transNullUdf = functions.udf(
      (column: String) => {
        if (column == null) {
          GlobalConstants.HIVE_NULL_STRING
        } else {
          column
        }
      }
    )

    val df = hiveContext.sql(sql).select($"pid",
      transNullUdf($"home_lnglat"), transNullUdf($"home"), transNullUdf($"home_confidence"),
      transNullUdf($"company_lnglat"), transNullUdf($"company"), transNullUdf($"company_confidence"),
      transNullUdf($"residence_lnglat"), transNullUdf($"residence"), transNullUdf($"residence_confidence")
    )

    // Every row has ten fields. The last nine are always non-null strings after the UDF, so each
    // row matches this single case.
    val rdd = df.map {
      // pid is not passed through the UDF; setValue makes any pid a string and a null one
      // HIVE_NULL_STRING, whose rows the merge drops.
      case Row(pid, home_lnglat: String, home: String, home_confidence: String,
      company_lnglat: String, company: String, company_confidence: String,
      residence_lnglat: String, residence: String, residence_confidence: String) =>
        val hcr = new HomeCompanyResidenceBean(home_lnglat, home, home_confidence,
          company_lnglat, company, company_confidence,
          residence_lnglat, residence, residence_confidence)

        // The result is two columns: the pid, and the bean's formatted text as one field.
        List(JobWithFunctions.setValue(pid), hcr.formatHive).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
    }
    SimpleLogger.info("乘客家和公司详细信息处理完成")

    return rdd
  }

  override def getJobName: String = {
    return "乘客家公司和常驻地"
  }

  def getSql(fileName: String, strDate: String): String = {
    val sql = JobWithFunctions.readSQLContent(fileName)
    // The start of the window is the day DAYS_PER_WEEK days before strDate. The template's first
    // placeholder gets that start date and its second gets strDate. A template with more
    // placeholders makes String.format throw.
    val pastDate = DateTimeTool.getSpecifiedDayBefore(strDate, PassengerBehaviorConstants.DAYS_PER_WEEK)
    return sql.format(pastDate, strDate)
  }

  override def getColNums: Int = {
    return 2
  }
}
