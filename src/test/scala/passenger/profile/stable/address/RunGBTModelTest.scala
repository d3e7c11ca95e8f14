package passenger.profile.stable.address

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

class RunGBTModelTest {

  @Test
  def writesTheFilledAddressesNextToTheTopThreeClustersOfTheTestPassengers(): Unit = {
    val dir = AddressJobs.out + "/gbt"
    JobTest.clean(dir)
    val printed = AddressJobs.run(RunGBTModel.main, AddressJobs.args(
      "passengerAddrFilled" -> "stubs/data/address/filled_address.txt", "outPutDir" -> dir))
    assertTrue(printed, printed.contains("model result -> Test Error = ") && printed.contains("Learned classification forest model"))
    val lines = JobTest.lines(dir + "/gbtmodel/result2").map(_.split("\t")).sortBy(_(1))
    // label (the forest is seeded at random), pid, filled home, filled company, three clusters
    assertEquals(List(
      "1001\t116.33000,39.91000,家园1,房产小区:住宅区:住宅小区\t116.38000,39.95000,公司1,公司企业:公司企业",
      "1003\t116.39000,39.93000,家园3,房产小区:住宅区:住宅小区\t116.44000,39.97000,公司3,公司企业:公司企业",
      "1006\t116.48000,39.96000,家园6,房产小区:住宅区:住宅小区\t116.53000,40.00000,公司6,公司企业:公司企业"),
      lines.map(_.slice(1, 4).mkString("\t")))
    assertEquals(List(7, 7, 7), lines.map(_.length))
  }
}
