package passenger.profile.stable.address

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

/** The README's pipeline: SampleGenerator, RunEvaluateModel, Prediction, AnalysisHomeCompanyResidence. */
class AddressPipelineTest {

  private val dir = AddressJobs.out
  private val home = "房产小区:住宅区:住宅小区"
  private val company = "公司企业:公司企业"

  /** Home and company of passenger 100i as lng#lat */
  private def h(i: Int) = "%.5f#%.5f".format(116.3 + 0.03 * i, 39.9 + 0.01 * i)
  private def c(i: Int) = "%.5f#%.5f".format(116.35 + 0.03 * i, 39.94 + 0.01 * i)
  private def tab(lngLat: String) = lngLat.replace('#', '\t')

  @Test
  def samplesTrainModelsThatFindHomeAndCompanyAndTheAnalysisNamesThem(): Unit = {
    JobTest.clean(s"$dir/samples", s"$dir/model", s"$dir/prediction", s"$dir/analysis")
    val filled = "stubs/data/address/filled_address.txt"
    AddressJobs.run(SampleGenerator.main, AddressJobs.args("passengerAddrFilled" -> filled,
      "passengerAddrFilledPast" -> filled, "outPutDir" -> s"$dir/samples"))
    // 1001: three gulfstream orders (not the repeated order id nor the channel 1 order), a taxi
    // order in Baidu coordinates, an app opening, one prefee bubble (not the second show).
    assertEquals(List(
      s"1001\t116.29000\t39.94000\t\t2016-09-19 21:00:00\tprefeeShow\tstart",
      s"1001\t116.32991\t39.91031\t$home\t2016-09-21 08:15:00\ttaxi\tstart",
      s"1001\t116.33000\t39.91000\t\t2016-09-19 21:00:00\tprefeeShow\tdest",
      s"1001\t116.33000\t39.91000\t$home\t2016-09-19 08:10:00\tgulfStream\tstart",
      s"1001\t116.33000\t39.91000\t$home\t2016-09-19 18:40:00\tgulfStream\tdest",
      s"1001\t116.33000\t39.91000\t$home\t2016-09-20 08:05:00\tgulfStream\tstart",
      s"1001\t116.33100\t39.91100\t\t2016-09-19 22:30:00\tpassengerActive\tnone",
      s"1001\t116.38000\t39.95000\t$company\t2016-09-19 08:10:00\tgulfStream\tdest",
      s"1001\t116.38000\t39.95000\t$company\t2016-09-19 18:40:00\tgulfStream\tstart",
      s"1001\t116.38000\t39.95000\t$company\t2016-09-20 08:05:00\tgulfStream\tdest",
      s"1001\t116.38007\t39.94983\t$company\t2016-09-21 08:15:00\ttaxi\tdest"),
      JobTest.lines(s"$dir/samples/home/passengerLocationInfo").filter(_.startsWith("1001\t")))
    // 1008 orders on a corporate channel under another id: its pid comes from its 11-digit phone.
    assertEquals(6, JobTest.lines(s"$dir/samples/company/passengerLocationInfo")
      .count(line => line.startsWith("1008\t") && line.contains("gulfStream")))
    assertEquals((1 to 8).map(i => s"100$i").toList, JobTest.lines(s"$dir/samples/company/passengerFilledInfo").map(_.split("\t")(0)))

    val printed = AddressJobs.run(RunEvaluateModel.main, AddressJobs.args("passengerInfoSampleHome" -> s"$dir/samples/home",
      "passengerInfoSampleCompany" -> s"$dir/samples/company", "modelDir" -> s"$dir/model", "outPutDir" -> s"$dir/evaluate"))
    assertEquals(printed, 2, "model result -> Test Mean Squared Error = 0.0\nLearned regression GBT model".r.findAllIn(printed).size)
    assertEquals(printed, 4, "\\(0.5,\\(1.0,3\\)\\)".r.findAllIn(printed).size)

    AddressJobs.run(Prediction.main, AddressJobs.args("modelDir" -> s"$dir/model", "outPutDir" -> s"$dir/prediction"))
    // Each model scores its own cluster 1 and the others 0, so the runners-up tie at 0 and the
    // residence is the company model's runner-up, the home.
    assertEquals((1 to 8).map(i => s"100$i\t\\N\t${tab(h(i))}\t1.00000\t\\N\t\\N\t${tab(c(i))}\t1.00000\t\\N\t\\N\t${tab(h(i))}\t0.00000\t\\N\t\\N").toList,
      JobTest.lines(s"$dir/prediction/homecompanyresult"))

    AddressJobs.run(AnalysisHomeCompanyResidence.main, AddressJobs.args("modelDir" -> s"$dir/model", "outPutDir" -> s"$dir/analysis"))
    // 1001-1005 filled in a home estate near the found home: it replaces it, and so does a company
    // (not 1004's subway station); the dictionary names the rest; 1008's city 天津市 has no id.
    def line(i: Int, homeFilled: String, companyFilled: String, companyPoi: String, area: String) =
      s"100$i\t\\N\t$homeFilled\t\\N\t1.00000\t$companyFilled\t\\N\t1.00000\t${h(i)}\t社区h$i\t0.00000\t$home\t$companyPoi\t$area\t$area"
    assertEquals(List(
      line(1, "116.32991#39.91031\t家园1", "116.38007#39.94983\t公司1", company, "1"),
      line(2, "116.35996#39.92018\t新家园2", "116.41010#39.95970\t公司2", company, "1"),
      line(3, "116.39012#39.92970\t家园3", "116.43993#39.97017\t公司3", company, "1"),
      line(4, "116.42008#39.93983\t家园4", s"${c(4)}\t大厦c4", "房产小区:商务楼宇", "1"),
      line(5, "116.44991#39.95031\t新家园5", "116.50004#39.98982\t新公司5", company, "1"),
      line(6, s"${h(6)}\t小区h6", s"${c(6)}\t大厦c6", "房产小区:商务楼宇", "1"),
      line(7, s"${h(7)}\t小区h7", s"${c(7)}\t大厦c7", "房产小区:商务楼宇", "1"),
      line(8, s"${h(8)}\t小区h8", s"${c(8)}\t大厦c8", "房产小区:商务楼宇", "\\N")), JobTest.lines(s"$dir/analysis"))
  }

  @Test
  def theCoordinateDictionarySkipsARowWithANullName(): Unit = JobTest.withSparkContext("analysis") { sc =>
    val dictionary = CoordinateDecode.getCoordinateDictionary(sc, Config(coordinateDictionarySql =
      s"select * from (select '116.3300#39.9100' lnglat, '小区h1' home, '$home' home_poi, '大厦h1' company, '房产小区:商务楼宇' company_poi, '社区h1' residence, '$home' residence_poi" +
      s" union all select '116.3800#39.9500', '小区c1', '$home', cast(null as string), cast(null as string), '社区c1', '$home') t"))
    assertEquals(List("116.3300#39.9100"), dictionary.map(_.lnglat).collect().toList)
  }

  @Test
  def aFilledCompanyInAnOfficeBuildingWithItsDeeperCategoryIsMerged(): Unit = JobTest.withSparkContext("analysis") { sc =>
    val filled = "select '1001' pid, '公司' name, '116.3865' lng, '39.9560' lat, '大厦1' displayname, '房产小区:商务楼宇:写字楼' poi"
    val merged = MergeFilledInfoPipeline(filled).process(sc.parallelize(Seq(PassengerAddress("1001")))).collect()
    assertEquals(List(Some("大厦1")), merged.map(_.companyName).toList)
  }
}
