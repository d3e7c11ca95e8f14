package passenger.behavior

import java.io.{File, FileOutputStream, PrintWriter}

import file.ConfigReader
import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test
import passenger.behavior.BehaviorSample._
import testutil.JobTest

class PassengerBehaviorTest {

  private def twice(value: String) = Seq(value, value)

  private def main(config: String, out: String): Unit = run(PassengerBehavior.main(Array("--data_date", "20161010",
    "--config_file_path", config, "--output_hdfs_path", out)))

  @Test
  def newModeWritesEveryJobsColumnsInItsPlace(): Unit = {
    tables
    val out = "target/test-out/behavior/behavior/2016/10/10"
    val poiDebug = "/user/rd/dm/ods/passenger/behavior/debug_dev_taxiGcarFcarBeatlesRdd"
    JobTest.clean(out, poiDebug)
    main("conf/behavior/passenger_behavior.properties", out)
    // is_debug is 0: PoiAndDistanceJob saves no debug copy
    assertFalse(new File(poiDebug).exists)
    val lines = JobTest.lines(out).map(readable)
    val pid101 = Seq("101", "taxi_star=4.0;taxi_comment_num=3;gulf_star=5.0;gulf_comment_num=1", "10.0.0.1=3;10.0.0.2=1",
      "ap=Guomao,Zhongguancun;sap=Guomao;dap=Zhongguancun;spcate=office;dpcate=office;sfa=Guomao;dfa=Zhongguancun;" +
        "spcut=110105;dpcut=110108") ++
      // pay preference: taxi, gulf, fast, beatles pay types, products paid by weixin and by alipay
      twice("weixin=2") ++ twice("alipay=1") ++ nulls(2) ++ twice("weixin=1") ++ twice("taxi=2;beatles=1") ++ twice("gulf=1") ++
      // call platforms sorted by count, and the calls, for taxi, gulf, fast, beatles, valet, test drive
      Seq("app=10;weixin=9", "19", "app=2", "2") ++ nulls(8) ++
      Seq("id=1001,1002;name=WeChat,Maps;intro=chat,navigation", "2", "700", "3") ++ twice("food=2") ++
      twice("coffee_coupon=2;phone_case=1") ++ twice("food=2;digital=1") ++ Seq("punctual=10;polite=9", "polite=3") ++ nulls(4) ++
      Seq("3", "230.5") ++ twice("Jianwai SOHO=2;Zhongguancun Tower=1") ++
      // POI codes at three levels and distances: taxi, g_car, f_car, beatles
      Seq("110100:110105:110105001=2", "110100:110105=2", "110100=2", "0-5km=2").flatMap(twice) ++
      Seq("110100:110108:110108002=1", "110100:110108=1", "110100=1", "20-50km=1").flatMap(twice) ++ nulls(8) ++
      Seq("110100:110108:110108002=1", "110100:110108=1", "110100=1", "10-20km=1").flatMap(twice)
    assertEquals(pid101.mkString("\t"), lines.head)
    // pid 102's IPs leave out the one with no value
    assertEquals("192.168.1.6=2", lines(1).split("\t")(2))
    // pid 103's weekly locations leave out the null ones
    assertEquals("ap=Xidan;sap=Xidan;spcate=shopping;sfa=Xidan;spcut=110102", lines(2).split("\t")(3))
    assertEquals(("104" +: nulls(37) ++: Seq("friendly=1", "\\N") ++: nulls(40)).mkString("\t"), lines(3))
    assertEquals(List("101", "102", "103", "104", "105"), lines.map(_.split("\t")(0)))
    assertEquals(List(80), lines.map(_.split("\t", -1).length).distinct)
  }

  @Test
  def historyModeRerunsTheFlaggedJobOverTheLastOutput(): Unit = {
    tables
    val base = "target/test-out/behavior/history"
    val out = base + "/2016/10/10"
    JobTest.clean(base)
    new File(out).mkdirs()
    val old = (1 to 79).map("c" + _)
    val part = new PrintWriter(out + "/part-00000")
    try Seq("101", "103").foreach(pid => part.println((pid +: old).mkString("\t"))) finally part.close()
    new File(out + "/_SUCCESS").createNewFile()
    val props = ConfigReader.getInstance().readProperties("conf/behavior/passenger_behavior.properties")
    props.setProperty("run_mode", "history")
    // BeatlesCommentJob, the 8th job: its two columns come after 37 columns of the jobs before it
    props.setProperty("rerun_job_flag", "0,0,0,0,0,0,0,1,0,0,0")
    val config = base + "/passenger_behavior.properties"
    val stream = new FileOutputStream(config)
    try props.store(stream, null) finally stream.close()
    main(config, out)
    assertEquals(List(
      ("101" +: old.patch(37, Seq("punctual=10;polite=9", "polite=3"), 2)).mkString("\t"),
      ("103" +: old).mkString("\t"),
      ("104" +: nulls(37) ++: Seq("friendly=1", "\\N") ++: nulls(40)).mkString("\t")), JobTest.lines(out).map(readable))
  }
}
