package passenger.profile.behavior.ip

import java.io.File

import org.apache.hadoop.mapred.FileAlreadyExistsException
import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class PassengerIPAnalysorTest {

  @Test
  def countsTheDaysOfEducationNetworkAndOtherConnections(): Unit = {
    JobTest.hive("stubs/features.sql")
    JobTest.clean("target/test-out/features/ip")
    try PassengerIPAnalysor.main(Array("--output_hdfs_path", "target/test-out/features/ip",
      "--start_time", "20160919", "--end_time", "20160925", "--passenger_ip_sql_file_name", "sql/features/passenger_ip.sql",
      "--edu_ip_file_name", "stubs/data/features/edu_ip.txt"))
    finally SparkContext.getOrCreate().stop()
    // 1001 is on the education network on Monday by day (twice), Tuesday by night and Saturday by
    // day, and elsewhere on Sunday; its row of 20160918 is out of range. 1002's 166.112.0.1 is
    // outside 166.111.0.0-166.111.255.255, and so is its masked 166.111.0.*.
    assertEquals(List("1001\td\u00032\u0004n\u00031\u0004wd\u00031\u0004we\u00032\u0004ne\u00031\u0004sd\u00034",
      "1002\tne\u00032\u0004sd\u00032"), JobTest.lines("target/test-out/features/ip"))
  }

  @Test(expected = classOf[FileAlreadyExistsException])
  def failsWhenItsOutputPathIsThere(): Unit = {
    JobTest.hive("stubs/features.sql")
    new File("target/test-out/features/ip_there").mkdirs()
    try PassengerIPAnalysor.main(Array("--output_hdfs_path", "target/test-out/features/ip_there",
      "--start_time", "20160919", "--end_time", "20160925", "--passenger_ip_sql_file_name", "sql/features/passenger_ip.sql",
      "--edu_ip_file_name", "stubs/data/features/edu_ip.txt"))
    finally SparkContext.getOrCreate().stop()
  }
}
