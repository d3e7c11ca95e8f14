package passenger.profile.stable.address

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class PrefeeShowTest {

  @Test
  def writesPhoneAndCoordinatesOfTheShowsWithPhoneAndAllFourCoordinates(): Unit = {
    val dir = AddressJobs.out + "/prefee"
    JobTest.clean(dir)
    AddressJobs.run(PrefeeShow.main, AddressJobs.args("outPutDir" -> dir))
    val shows = (1 to 8).map(i => "1380000100%d\t%.4f\t%.4f\t%.4f\t%.4f".format(i, 116.26 + 0.03 * i, 39.93 + 0.01 * i,
      116.3 + 0.03 * i, 39.9 + 0.01 * i)).toList
    // pid 0 is kept here (only LocationInfoGetter drops it); the zero coordinate and the empty phone are not.
    assertEquals((shows :+ shows.head :+ "13800009999\t116.5000\t39.9000\t116.5500\t39.9500").sorted, JobTest.lines(dir))
  }
}
