package app.omega.passenger

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class AppInfoTest {

  /** 1001 upgrades com.b and installs com.d, 1002 has no new list, 1003 is new, 1004's list has no valid entry. */
  @Test
  def writesAccumulatedCurrentAndChangedAppsAndSkipsEmptyNewLists(): Unit = {
    app.MiscTables.loaded
    val out = "target/test-out/misc/app_"
    JobTest.clean(out + "acc", out + "current", out + "change")
    try AppInfo.main(Array(
      "--passenger_app_new_sql", "select pid, installed_apps from misc.omega_passenger_app",
      "--passenger_app_acc_sql", "select pid, installed_apps from misc.passenger_app_acc",
      "--passenger_app_current_sql", "select pid, installed_apps from misc.passenger_app_current",
      "--acc_out_put_dir", out + "acc", "--current_out_put_dir", out + "current", "--change_out_put_dir", out + "change"))
    finally SparkContext.getOrCreate().stop()
    assertEquals(List("1001\tcom.a,1.0\u0004com.b,2.1\u0004com.x,1.0\u0004com.d,1.0", "1002\tcom.c,1.0", "1003\tcom.e,3.0"),
      JobTest.lines(out + "acc"))
    assertEquals(List("1001\tcom.a,1.0\u0004com.b,2.1\u0004com.d,1.0", "1002\tcom.c,1.0", "1003\tcom.e,3.0"),
      JobTest.lines(out + "current"))
    assertEquals(List("1001\tcom.b,2.1\u0004com.d,1.0\tcom.b,2.0", "1003\tcom.e,3.0\t\\N"), JobTest.lines(out + "change"))
  }
}
