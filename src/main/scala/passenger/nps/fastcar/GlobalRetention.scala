/*
 * Counts how many orders each selected phone placed within a window after its start date, using
 * Spark over Hive. main parses the options and calls run, which opens the Spark context, calls
 * calc_retention and stops the context. calc_retention groups both query results by their first
 * column and left-joins the selected keys to their orders. It then writes one tab-separated line
 * per key with the count and the pass-through columns.
 */
package passenger.nps.fastcar

import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

/**
 * 计算留存率
 */
object GlobalRetention{
  def main(args : Array[String]): Unit ={
    // Options left off the command line keep these default values.
    val defaultParams = GlobalFastcarParam()
    val parser = new OptionParser[GlobalFastcarParam]("retention"){
      head("find passenger retention")
      opt[String]("output_path")
        .required()
        .text("passenger output path")
        .action((x,c) => c.copy(output_path = x))
      opt[Int]("retention_days")
        .text("retention days ")
        .action((x,c)=>c.copy(retention_days = x))
      opt[Int]("extra_days")
        .text("extra days ")
        .action((x,c)=>c.copy(extra_days = x))
      opt[String]("order_info_sql")
        .text("select order info sql")
        .action((x,c) => c.copy(order_info_sql = x))
      opt[String]("sel_pid_info_sql")
        .text("select select pid info sql")
        .action((x,c) => c.copy(sel_pid_info_sql = x))
    }
    // parse yields None on bad or missing required options, so the job exits with status 1 without
    // starting Spark.
    parser.parse(args,defaultParams).map{
      params => run(params)
    }.getOrElse{
      sys.exit(1)
    }
  }
  def run(params : GlobalFastcarParam): Unit ={
    val conf = new SparkConf().setAppName("global fastcar retention")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    calc_retention(sc, params)
    sc.stop()
  }
  def calc_retention(sc : SparkContext, params : GlobalFastcarParam): Unit ={
    val hiveContext = new HiveContext(sc)
    val sdf = new SimpleDateFormat("yyyyMMdd")
    // Column 0 is the join key and column 1 an order date in yyyyMMdd form.
    val order_info_rdd = hiveContext.sql(params.order_info_sql)
      .map(x => {
        (x.getString(0), x.getString(1))
      }).groupBy(_._1)
    val sel_phone_info_rdd = hiveContext.sql(params.sel_pid_info_sql)
      .map(x => {
        (x.getString(0), x.getString(1), x.toSeq.drop(2).mkString("\t"))
      }).groupBy(_._1)
    // The left outer join keeps every selected key, so a key with no orders reaches the None
    // branch and gets a count of 0.
    val res_rdd = sel_phone_info_rdd.leftOuterJoin(order_info_rdd)
      .map{
        case (phone, (sel_phone_info, order_info)) =>
          try{
            var start_date: Date = null
            // When a key has several rows, the date of the last row is kept.
            for(tp <- sel_phone_info){
              start_date = sdf.parse(tp._2)
            }
            val cal = Calendar.getInstance()
            cal.setTime(start_date)
            // With start 20170101 and extra_days 2, the window starts from 20170103.
            cal.add(Calendar.DATE, params.extra_days)
            start_date = cal.getTime

            // Columns after the start date, passed through from the same row as in Retention.
            val other = sel_phone_info.last._3
            var cnt = 0
            order_info match{
              case Some(order_inf) => {
                // count orders placed from day 1 to day retention_days after the start date
                for(order <- order_inf){
                  val cur_date = sdf.parse(order._2)
                  // With that start and retention_days 7, orders on 20170104 (span 1.0) through
                  // 20170110 (span 7.0) count; earlier dates give spans below 1 and are skipped.
                  val span_day = (cur_date.getTime - start_date.getTime) / (86400*1000.0)
                  if(span_day >= 1 && span_day <= params.retention_days){
                    cnt = cnt + 1
                  }
                }
                (phone,cnt,other)
              }
              case None =>{
                (phone,0,other)
              }
            }
          }catch {
            // The catch yields Unit, so a failed key leaves no tuple and is dropped before the
            // write.
            case e:Exception =>  e.printStackTrace()
          }
      }

    // This writes 100 part files. Rows whose parsing threw (yielding Unit) are dropped, as in Retention.
    res_rdd.collect{ case (phone, cnt, other) => s"$phone\t$cnt\t$other" }
      .repartition(100).saveAsTextFile(params.output_path)
  }
}
