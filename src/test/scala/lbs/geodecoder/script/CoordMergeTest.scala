/*
 * Runs the merge and checks that only coordinates absent from the history file are written, each
 * as "lat,lng" followed by its count.
 */
package lbs.geodecoder.script

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class CoordMergeTest {

  @Test
  def writesTheNewCoordinatesNotInTheHistoryWithTheirCounts(): Unit = {
    JobTest.clean("target/test-out/location/coord_merge")
    CoordMerge.main(Array("--history_coord_path", "stubs/data/location/geo_decoder_info.txt",
      "--new_coord_path", "stubs/data/location/new_coord.txt", "--output_coord_path", "target/test-out/location/coord_merge"))
    assertEquals(List("39.950,116.350\t3", "40.010,116.450\t10000"), JobTest.lines("target/test-out/location/coord_merge"))
  }
}
