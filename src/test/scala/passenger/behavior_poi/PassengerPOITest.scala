package passenger.behavior_poi

import java.io.{File, PrintWriter}

import org.junit.Assert.assertEquals
import org.junit.Test
import passenger.behavior.BehaviorSample
import testutil.JobTest

class PassengerPOITest {

  /** A line with each map's entries in key order, as k=v;... */
  private def sorted(line: String) =
    line.split("\t").map(_.split("\u0004").sorted.mkString(";").replace('\u0003', '=')).mkString("\t")

  @Test
  def addsTheDayBeforeAndTakesOffTheDay91DaysBefore(): Unit = {
    BehaviorSample.tables
    val out = "target/test-out/behavior/poi"
    JobTest.clean(out)
    // The output of 20160711, 91 days before 20161010: one order of pid 101 from POI 1 to POI 2, scene 1
    new File(out + "/2016/07/11").mkdirs()
    val part = new PrintWriter(out + "/2016/07/11/part-00000")
    try part.println("101\t1\t1\t1=1\t2=1\t1=1\t1\t1=1\t2=1\t1=1".replace('=', '\u0003')) finally part.close()
    new File(out + "/2016/07/11/_SUCCESS").createNewFile()
    for (day <- Seq("20161009", "20161010")) {
      PassengerPOI.main(Array("--data_date", day, "--sql_file_name", "sql/behavior/passenger_poi.sql",
        "--config_file_path", "conf/behavior/passenger_poi.properties", "--save_partition_num", "1",
        "--output_hdfs_path", out))
    }
    // pid, city, all orders, start POIs, destination POIs, scenes; then the same for the last 91 days
    assertEquals(List(
      "101\t1\t1\t1=1\t2=1\t1=1\t1\t1=1\t2=1\t1=1",
      "102\t4\t1\t7=1\t5=1\t\\N\t1\t7=1\t5=1\t\\N",
      "103\t1\t1\t1=1\t4=1\t2=1\t1\t1=1\t4=1\t2=1"), JobTest.lines(out + "/2016/10/09").map(sorted))
    assertEquals(List(
      "101\t1\t5\t1=3;2=2\t1=1;2=2;3=1;4=1\t1=4;2=1\t4\t1=2;2=2\t1=1;2=1;3=1;4=1\t1=3;2=1",
      "102\t4\t3\t5=2;7=1\t5=1;6=1;7=1\t2=1\t3\t5=2;7=1\t5=1;6=1;7=1\t2=1",
      "103\t1\t2\t1=1;4=1\t1=1;4=1\t2=2\t2\t1=1;4=1\t1=1;4=1\t2=2",
      "105\t1\t1\t3=1\t1=1\t\\N\t1\t3=1\t1=1\t\\N"), JobTest.lines(out + "/2016/10/10").map(sorted))
  }
}
