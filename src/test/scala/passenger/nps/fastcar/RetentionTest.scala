/*
 * Runs Retention and GlobalRetention on the misc sample tables, which the @BeforeClass hook loads
 * once. It checks that each job writes a phone or pid, its count of orders in the window and the
 * column passed on from its input.
 */
package passenger.nps.fastcar

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}
import testutil.JobTest

object RetentionTest {
  @BeforeClass
  def tables(): Unit = app.MiscTables.loaded
}

/** Start day plus one extra day, then orders on days 1 to 7 after it; the row with a bad start day is left out. */
class RetentionTest {

  @Test
  def countsOrdersPerPhoneInTheWindowAndPassesTheOtherFieldsOn(): Unit = {
    JobTest.clean("target/test-out/misc/retention")
    // If the job throws, the catch stops its context and rethrows, so the failure still shows and
    // the next test can start a fresh context.
    try Retention.main(Array("--input_path", "stubs/data/misc/retention_phones.txt",
      "--output_path", "target/test-out/misc/retention", "--retention_days", "7", "--extra_days", "1",
      "--order_info_sql", "select phone, order_date from misc.fastcar_order"))
    catch { case e: Throwable => SparkContext.getOrCreate().stop(); throw e } // the job stops its context on success only
    // Phone 13800000003 has no order in the window and still appears, with a count of 0.
    assertEquals(List("13800000001\t2\tapp", "13800000002\t1\twechat", "13800000003\t0\tweb"),
      JobTest.lines("target/test-out/misc/retention"))
  }

  @Test
  def countsOrdersPerSelectedPidAndPassesItsOtherColumnsOn(): Unit = {
    JobTest.clean("target/test-out/misc/global_retention")
    try GlobalRetention.main(Array("--output_path", "target/test-out/misc/global_retention",
      "--retention_days", "7", "--extra_days", "1",
      "--order_info_sql", "select pid, order_date from misc.fastcar_order",
      "--sel_pid_info_sql", "select pid, start_date, channel from misc.fastcar_sel_pid"))
    catch { case e: Throwable => SparkContext.getOrCreate().stop(); throw e }
    assertEquals(List("501\t2\tapp", "502\t1\twechat", "503\t0\tweb"), JobTest.lines("target/test-out/misc/global_retention"))
  }
}
