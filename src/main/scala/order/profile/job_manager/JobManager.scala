/*
 * Gathers one RDD of tagged lines from each registered job, unions them, groups the lines by order
 * ID and writes one joined row per order to the HDFS output path. Jobs get IDs 1, 2, … in the
 * order addJob is called, and that ID picks the row slot a job's columns land in. The first job
 * added is treated as the one whose columns keep the order ID.
 */
package order.profile.job_manager

import global_constants.GlobalConstants
import log.SimpleLogger
import order.profile.business.IJob
import order.profile.tools.OrderContext
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import scala.collection.mutable.ArrayBuffer

class JobManager extends Serializable {
  private val jobs = ArrayBuffer[JobWork]()

  def addJob(job: IJob): Unit = {
    // IDs start at 1 and follow insertion order, and mergeData uses ID − 1 as an array slot, so
    // all jobs must be added before mergeData runs.
    val jobID = this.getJobListLength() + 1
    SimpleLogger.info("Adding job:" + jobID + "," + job.getJobTitle())
    jobs.append(new JobWork(jobID, job))

  }

  def getJobListLength() = jobs.length

  def mergeData(context: OrderContext,sc: SparkContext): Unit = {
    // One HiveContext is made per merge and handed to every job's getDatas.
    val hiveContext = new org.apache.spark.sql.hive.HiveContext(sc)
    SimpleLogger.info("Merge datas.....")
    SimpleLogger.info("Job size:" + jobs.length)
    SimpleLogger.info("Job info:")
    for(job <- jobs){
      SimpleLogger.info("ID:" + job.getJobID + ",Title:" + job.getJobTitle)
    }
    // Widths are kept for every job, even ones that return null, so their slots can still be
    // padded later.
    val jobColSize = new Array[Int](jobs.length)
    var rdds:RDD[String] = null;
    for (i <- 0 to (jobs.length - 1)) {
      jobColSize(i) = jobs(i).getColSize
      // If the first job gives null, rdds stays null and the next non-null RDD becomes the start
      // of the union.
      if(rdds == null)
        rdds = jobs(i).getDatas(sc,hiveContext,context)
      else{
        val tmpRDD = jobs(i).getDatas(sc,hiveContext,context)
        if(tmpRDD != null){
          rdds = rdds.union(tmpRDD)
        }
      }
    }
    if (rdds == null) {
      SimpleLogger.error("No job gave data, nothing saved")
      return
    }
    // 1)将rdds订单ID作为key，进行分组,并且将key相同的归并成一行
    // 2)将一行中的多个职业合并成一个职业串
    // 3)最后将key去掉保留Value值
    val lastRDDs = rdds.map{orderInfoStr =>
      // Index 0 holds the job ID that JobWork put in front, so index 1 is the first field the job
      // emitted, taken as the order ID.
      val k = orderInfoStr.split("\t")(1)
      (k,orderInfoStr)
    }.filter{case(orderID,orderInfoStr) => {orderID != GlobalConstants.HIVE_NULL_STRING}}
      .groupByKey().map{case(orderID,orderStrs) =>
      val jobStrArray = new Array[String](jobs.length)
      for(orderStr <- orderStrs){
        val parts = orderStr.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
        // The job ID at the front of each line chooses the slot, so rows from different jobs end
        // up in a fixed column order.
        val jobID = parts(0).toInt
        // 如果当前JobID是1，那么说明是orderinfo表，对于表中的数据，只去掉JobID不要，
        // 而对于其他的job输出的数据要去掉JobID和OrderID
        val fillStrValue = jobID match{
          case 1 => parts.slice(1,parts.length).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
          case _ => parts.slice(2,parts.length).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
        }
        jobStrArray(jobID - 1) = fillStrValue
      }
      for (i <- 0 to (jobStrArray.length - 1)) {
        if (jobStrArray(i) == null || jobStrArray(i).trim().length() <= 0) {
          // Slot 0 keeps its order ID column and the other slots dropped theirs, so a missing
          // job 1 gives the order ID and nulls, and a missing 5-column job 2 pads 4 null fields.
          jobStrArray(i) = i match {
            case 0 => orderID + GlobalConstants.HIVE_COL_SPLIT_CHAR + getHiveNullStr(jobColSize(i) - 1)
            case _ => getHiveNullStr(jobColSize(i) - 1)
          }
        }
      }
      // The row has one slot per job, in job ID order.
      jobStrArray.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
    }

    SimpleLogger.info("Saving to: " + context.getParams().outputHdfsPath)
    // Output is always reshuffled into 8 partitions, giving 8 part files.
    lastRDDs.repartition(8)
      .saveAsTextFile(s"${context.getParams().outputHdfsPath}")
  }

  // 生成由指定个数的hive空值字段拼接成的字符串
  def getHiveNullStr(colSize: Int): String = {
    val buf = new ArrayBuffer[String]()
    // A colSize of 0 or less skips the loop and gives an empty string; 3 gives three null markers
    // joined by the column separator.
    for (i <- 0 to (colSize - 1)) {
      buf.append(GlobalConstants.HIVE_NULL_STRING)
    }
    buf.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
  }
}
