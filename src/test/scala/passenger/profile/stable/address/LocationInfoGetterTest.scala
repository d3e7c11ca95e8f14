package passenger.profile.stable.address

import org.junit.Assert.assertTrue
import org.junit.Test

class LocationInfoGetterTest {

  @Test
  def countsPrefeeShowRecordsAndPidsLeftAfterTheFiltersAndOneShowPerBubble(): Unit = {
    // 12 shows: pid 0, a zero coordinate and an empty phone are left out, 1001's second show 20
    // minutes later at the same places is the same bubble; 8 shows of 8 pids stay, a start and a dest each.
    val printed = AddressJobs.run(LocationInfoGetter.main, AddressJobs.args())
    assertTrue(printed, printed.contains("total record num -> 16") && printed.contains("total passenger num -> 8"))
  }
}
