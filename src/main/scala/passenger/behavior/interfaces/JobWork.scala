/*
 * Wraps a Job with a numeric id and prefixes every output row with that id and the column
 * separator. Its other methods pass the job's declared column count and name through.
 */
package passenger.behavior.interfaces

import global_constants.GlobalConstants
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.tools.BehaviorContext

/**
 * 单个Job的执行逻辑
 */
class JobWork(jobID: Int, job: Job) extends Serializable {
  def getDatas(sc: SparkContext, hiveContext: HiveContext, context: BehaviorContext): RDD[String] = {
    val datas: RDD[String] = job.getBehaviorData(context, sc)
    // For example, id 3 and row "x" give "3" + separator + "x".
    val returnRDD: RDD[String] = datas.map { behaviorInfoStr => jobID + GlobalConstants.HIVE_COL_SPLIT_CHAR + behaviorInfoStr }
    // Caching before the count lets the logged count and later use of the RDD share one
    // computation.
    returnRDD.cache()
    SimpleLogger.info(s"job :name:${job.getJobName} col size:${job.getColNums} RDD size: ${returnRDD.count()}")
    returnRDD
  }

  def getColSize: Int = {
    // The pid plus the job's own columns, as the job declares them.
    job.getColNums
  }

  def getJobTitle: String = {
    job.getJobName
  }

  def getJobID: Int = {
    jobID
  }
}
