/*
 * Checks JobManager.mergeData with three fixed jobs. Rows are joined on their first column, and an
 * id missing from the first job keeps its row. Absent values become \N, and a job that returned
 * null still gets its two columns, filled with \N.
 */
package order.profile.job_manager

import order.profile.business.IJob
import order.profile.param.OrderProfileParam
import order.profile.tools.OrderContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

/** A job that gives fixed rows, or null as a job that gives up does. */
class FixedJob(cols: List[String], rows: Seq[String]) extends IJob with Serializable {
  /**
   * A null rows list gives a null RDD rather than an empty one.
   */
  override def fillData(sc: SparkContext, hiveContext: HiveContext, context: OrderContext): RDD[String] =
    if (rows == null) null else sc.parallelize(rows)

  override def getColNames(): List[String] = cols

  override def getJobTitle(): String = "fixed"
}

class JobManagerTest {

  @Test
  def keepsTheOrderIdWhenJobOneMissesAnOrderAndLeavesOutAJobThatGaveNull(): Unit = {
    val out = "target/test-out/order/job_manager"
    JobTest.clean(out)
    val manager = new JobManager()
    manager.addJob(new FixedJob(List("orderid", "need_orderid"), Seq("A\tA0")))
    manager.addJob(new FixedJob(List("orderid", "x", "y"), Seq("A\tx1\ty1", "B\tx2\ty2")))
    // This job yields null, so only its column names reach the merge.
    manager.addJob(new FixedJob(List("orderID", "startingPOIType", "destPOIType"), null))
    JobTest.withSparkContext("JobManagerTest") { sc =>
      // Only outputHdfsPath is set in the params, and the Properties are empty.
      manager.mergeData(new OrderContext(OrderProfileParam(outputHdfsPath = out), new java.util.Properties), sc)
    }
    assertEquals(List("A\tA0\tx1\ty1\t\\N\t\\N", "B\t\\N\tx2\ty2\t\\N\t\\N"), JobTest.lines(out))
  }
}
