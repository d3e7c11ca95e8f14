/*
 * Runs PassengerBase for 20161010 on the sample behaviour tables and checks its whole output. That
 * output has one tab-separated line per pid, and the Hive map separators are made readable before
 * the check. A column with no data for a pid holds the Hive null \N.
 */
package passenger.behavior

import org.junit.Assert.assertEquals
import org.junit.Test
import passenger.behavior.BehaviorSample._
import testutil.JobTest

class PassengerBaseTest {

  @Test
  def writesOneLinePerBasePidWithOneColumnPerLabelJob(): Unit = {
    // Loads the sample tables, once per JVM, before the job reads them.
    tables
    val out = "target/test-out/behavior/base/2016/10/10"
    // Clears the output folder first, so that files from an earlier run are not read back.
    JobTest.clean(out)
    run(PassengerBase.main(Array("--data_date", "20161010", "--config_file_path",
      "conf/behavior/passenger_base.properties", "--output_hdfs_path", out)))
    // Base features, famous areas, home/company/residence, product lines, driver labels; BasePidJob
    // adds pid 104 and no column. The home of a null pid is left out.
    assertEquals(List(
      "101\tp=13800000101;n=Alice;s=hello" +
        "\thfa=Guomao;hdc=110105;hci=1;cfa=Zhongguancun;cdc=110108;cci=1;rfa=Guomao;rdc=110105;rci=1" +
        "\thll=116.4601,39.9087;hn=Jianwai SOHO;hc=0.9;cll=116.3101,39.9841;cn=Zhongguancun Tower;cc=0.8;" +
        "rll=116.4601,39.9087;rn=Jianwai SOHO;rc=0.9\ttl=1;fl=2\ttl=1;bl=1",
      "102\tp=13800000102\thfa=Renmin Square;hdc=310101;hci=4\thll=121.4737,31.2304;hn=Peoples Square;hc=0.7\tbl=1\t\\N",
      "103\tp=13800000103;n=Carol\tcfa=Zhongguancun;cdc=110108;cci=1\tcll=116.3102,39.9843;cn=Zhongguancun Tower;cc=0.6" +
        "\t\\N\tfl=1",
      "104\t\\N\t\\N\t\\N\t\\N\t\\N",
      "105\tp=13800000105;n=Eve;s=on the road\t\\N\t\\N\ttl=1;gl=1\t\\N"), JobTest.lines(out).map(readable))
  }
}
