package passenger.behavior.interfaces

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import passenger.behavior.tools.BehaviorContext

/**
 * Job接口,输入一个Context环境,输出一个RDD[String]
 */
abstract class Job extends Serializable {
  /**
   * job获取数据
   */
  def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String]

  def getJobName: String

  /**
   * The columns of each row: the pid and the job's own columns. JobManager pads and places the job's
   * columns by it.
   */
  def getColNums: Int
}
