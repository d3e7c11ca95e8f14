/*
 * Runs FilledHomeCompany on the current and past filled-address SQL. It checks that only new or
 * changed pids are written, with coordinates to five decimals, and that the printed output ends
 * with their count, 3.
 */
package passenger.profile.stable.address

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

class FilledHomeCompanyTest {

  @Test
  def writesNewOrChangedPairsOfAHomeEstateAndACompanyInTencentCoordinates(): Unit = {
    val dir = AddressJobs.out + "/filled"
    JobTest.clean(dir)
    val printed = AddressJobs.run(FilledHomeCompany.main, AddressJobs.args("passengerAddrFilled" -> AddressJobs.sql("addr_filled"),
      "passengerAddrFilledPast" -> AddressJobs.sql("addr_filled_past"), "outPutDir" -> dir))
    // 1001 is unchanged, 1002 changed only its home name, 1003 is new, 1004's company is a subway
    // station, 1005 changed both names.
    val home = "房产小区:住宅区:住宅小区"
    val company = "公司企业:公司企业"
    assertEquals(List(
      s"1002\t116.35996\t39.92018\t新家园2\t$home\t116.41010\t39.95970\t公司2\t$company",
      s"1003\t116.39012\t39.92970\t家园3\t$home\t116.43993\t39.97017\t公司3\t$company",
      s"1005\t116.44991\t39.95031\t新家园5\t$home\t116.50004\t39.98982\t新公司5\t$company"), JobTest.lines(dir))
    // Passing printed as the message shows everything the job printed if the check fails.
    assertTrue(printed, printed.trim.endsWith("3"))
  }
}
