/*
 * Counts how many orders each phone placed in a window after its start date. Phone records are
 * read from a tab-separated file whose second field is a yyyyMMdd start date. They are left-joined
 * by phone with (phone, date) rows from a configurable Hive query. main parses options into
 * FastcarParam, run owns the SparkContext, and calc_retention writes phone, count and the
 * remaining fields as text.
 */
package passenger.nps.fastcar

import java.text.SimpleDateFormat
import java.util.Calendar

import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkContext, SparkConf}

object Retention {
  def main(args: Array[String]): Unit = {
    val defaultParams = FastcarParam()

    val parser = new scopt.OptionParser[FastcarParam]("retention") {
      head("find passenger retention")
      opt[String]("input_path")
        .required()
        .text("passenger input path")
        .action((x, c) => c.copy(input_path = x))
      opt[String]("output_path")
        .required()
        .text(s"passenger output path")
        .action((x, c) => c.copy(output_path = x))
      opt[Int]("retention_days")
        .text(s"retention days ")
        .action((x, c) => c.copy(retention_days = x))
      opt[Int]("extra_days")
        .text(s"extra days because the input date may not be the right date")
        .action((x, c) => c.copy(extra_days = x))
      opt[String]("order_info_sql")
        .text(s"the sql used to calc passengers' retention info")
        .action((x, c) => c.copy(order_info_sql = x))

    }

    // parse returns None when a required option is missing or a value is malformed, so the job
    // then exits with status 1 without creating a SparkContext.
    parser.parse(args, defaultParams).map { param =>
      run(param)
    }.getOrElse {
      sys.exit(1)
    }
  }

  def run(params: FastcarParam): Unit = {
    val conf = new SparkConf().setAppName("fastcar retention")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    calc_retention(sc, params)

    sc.stop()
  }

  def calc_retention(sc: SparkContext, params: FastcarParam): Unit = {
    val hiveContext = new HiveContext(sc)
    val sdf = new SimpleDateFormat("yyyyMMdd")
    // The query's first two columns must be phone and order date strings; grouping by phone gives
    // one iterable of orders per key for the join.
    val order_info_rdd = hiveContext.sql(params.order_info_sql).map(row => (row.getString(0), row.getString(1))).groupBy(_._1)
    val sel_phone_info_rdd = sc.textFile(params.input_path).map(x => {
      val s = x.split("\t")
      (s(0), s.tail)
    })

    // 统计起始日期（加上 extra_days）之后 1 到 retention_days 天内的下单次数；解析失败的记录结果为 ()
    val res_rdd = sel_phone_info_rdd.leftOuterJoin(order_info_rdd).map {
      case (phone, (sel_phone_info, order_info)) => {
        try {
          var start_date = sdf.parse(sel_phone_info(0))
          val cal = Calendar.getInstance()
          cal.setTime(start_date)
          cal.add(Calendar.DATE, params.extra_days)
          start_date = cal.getTime
          var cnt = 0
          val other = sel_phone_info.slice(1, sel_phone_info.size).mkString("\t")
          order_info match {
            case Some(order_inf) => {
              for (order <- order_inf) {
                val cur_date = sdf.parse(order._2)
                // A span in fractional days: with extra_days 2, start 20160101 becomes 20160103,
                // so an order on 20160104 gives 1.0 and counts, but one on 20160103 gives 0 and
                // does not.
                val span_day = (cur_date.getTime - start_date.getTime) / (24 * 60 * 60 * 1000.0)
                if (span_day >= 1 && span_day <= params.retention_days) {
                  cnt += 1
                }
              }
              (phone, cnt, other)
            }
            case None => (phone, 0, other)
          }
        } catch {
          // The handler yields Unit, so res_rdd holds either tuples or Unit values.
          case e: Exception => e.printStackTrace()
        }
      }
    }
    // RDD.collect with a partial function filters and maps lazily, dropping the Unit results of
    // failed records.
    res_rdd.collect { case (phone, cnt, other) => s"$phone\t$cnt\t$other" }.repartition(100).saveAsTextFile(params.output_path)
  }

}
