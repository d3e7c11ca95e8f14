/*
 * Runs RunGBTModel.main on the shared address sample with a filled-address file, then checks the
 * printed error and model text and the result2 lines. A second test calls trainModel and
 * evaluateSystem directly on a tiny in-memory input. It only asserts the label field of that
 * output and never checks its value in the first test.
 */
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
    assertTrue(printed, printed.contains("model result -> Test Mean Squared Error = ") && printed.contains("Learned regression forest model"))
    // Sorting on field 1, the pid, makes the order independent of how Spark split the output into
    // part files. Field 0 is skipped by the slice below.
    val lines = JobTest.lines(dir + "/gbtmodel/result2").map(_.split("\t")).sortBy(_(1))
    // label (the forest is seeded at random), pid, filled home, filled company, three clusters
    assertEquals(List(
      "1001\t116.33000,39.91000,家园1,房产小区:住宅区:住宅小区\t116.38000,39.95000,公司1,公司企业:公司企业",
      "1003\t116.39000,39.93000,家园3,房产小区:住宅区:住宅小区\t116.44000,39.97000,公司3,公司企业:公司企业",
      "1006\t116.48000,39.96000,家园6,房产小区:住宅区:住宅小区\t116.53000,40.00000,公司6,公司企业:公司企业"),
      lines.map(_.slice(1, 4).mkString("\t")))
    // Seven fields on every line confirm that each of the three passengers has all three clusters
    // and none extra.
    assertEquals(List(7, 7, 7), lines.map(_.length))
  }

  @Test
  def evaluateSystemWritesTheFilledHomeAndCompanyOfAPassenger(): Unit = JobTest.withSparkContext("evaluate system") { sc =>
    // Two rows are enough for trainModel to return a model that evaluateSystem can call.
    val model = RunGBTModel.trainModel(sc.parallelize(Seq(List(1.0, 1.0), List(0.0, 0.0))))
    // Three identical active records at the filled home coordinate give the single passenger a
    // location list to evaluate against.
    val locations = Array.fill(3)(PassengerLocationRecord("1001", 116.33, 39.91, "", "2016-09-19 22:30:00",
      RecordSourceType.passengerActive, PositionType.none))
    // Company coordinates are set without a company name or POI, so those two print as \N in the
    // expected line.
    val filled = PassengerAddress("1001", homeLng = Some(116.33), homeLat = Some(39.91), homeName = Some("家园1"),
      homePoi = Some("房产小区:住宅区:住宅小区"), companyLng = Some(116.38), companyLat = Some(39.95))
    val lines = RunGBTModel.evaluateSystem(sc.parallelize(Seq(("1001", (filled, locations)))), model,
      Evaluation.predictMatchHome500M).collect()
    // Only the first four tab fields are compared: label, pid, home and company.
    assertEquals(List("1\t1001\t116.33000,39.91000,家园1,房产小区:住宅区:住宅小区\t116.38000,39.95000,\\N,\\N"),
      lines.map(_.split("\t").take(4).mkString("\t")).toList)
  }
}
