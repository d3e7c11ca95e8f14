/*
 * Wraps one IJob together with its position-based ID. Each line the job produces is tagged with
 * that ID and a tab, so JobManager can route it to the right slot after grouping.
 */
package order.profile.job_manager

import log.SimpleLogger
import order.profile.business.IJob
import order.profile.tools.OrderContext
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext

/**
  * 每个具体的任务
  */
class JobWork(jobID: Int, job: IJob) extends Serializable {
  def getDatas(sc: SparkContext,
               hiveContext: HiveContext,
               context: OrderContext): RDD[String] = {
    val datas = job.fillData(sc, hiveContext, context)
    // A job that gives up returns null; JobManager leaves it out of the merge.
    if (datas == null) return null
    val returnRDD = datas.map(orderInfoStr => {
      jobID + "\t" + orderInfoStr
    })

    // count() is a Spark action, so it evaluates the tagged RDD once just to log its size.
    SimpleLogger.info("job :name:"+ job.getJobTitle() + " col size:" + getColSize + " RDD size: " + returnRDD.count())
    returnRDD
  }

  /**
   * JobManager uses this column count to pad the slot with nulls when the job has no data for an
   * order.
   */
  def getColSize: Int = job.getColNames().size

  def getJobTitle: String = job.getJobTitle()

  def getJobID: Int = jobID
}
