/*
 * Loads the sample Hive tables, runs the fetch job for 20160920, and checks the trimmed,
 * tab-joined rows, with a blank value written as \N.
 */
package data_fetch

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class DataFetchToolTest {

  @Test
  def writesTheDaysRowsTabJoinedAndTrimmedWithBlankAsNull(): Unit = {
    JobTest.hive("stubs/data_fetch.sql")
    JobTest.clean("target/test-out/data_fetch")
    DataFetchTool.main(Array("--data_date", "20160920", "--sql_file_name", "sql/data_fetch.sql",
      "--output_path", "target/test-out/data_fetch"))
    assertEquals(List("101\t13800000001\tbeijing", "102\t13800000002\t\\N", "103\t13800000003\tshanghai"),
      JobTest.lines("target/test-out/data_fetch"))
  }
}
