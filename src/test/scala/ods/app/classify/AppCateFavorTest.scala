package ods.app.classify

import java.io.ByteArrayOutputStream

import org.apache.spark.SparkContext
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

class AppCateFavorTest {

  /** AppCateFavor's category scores, then AppDataTest's age model on them and the ID-card birth years. */
  @Test
  def categoryScoresPerUserFeedTheAgeModelWithOneSlotPerFeature(): Unit = {
    app.MiscTables.loaded
    val favor = "target/test-out/misc/app_cate_favor"
    JobTest.clean(favor)
    try AppCateFavor.main(Array("--AppCateData", "stubs/data/misc/app_cate.txt",
      "--UserAppData", "select phone, app_name from misc.user_app", "--OutputData", favor))
    finally SparkContext.getOrCreate().stop()
    val scores = JobTest.lines(favor).map(_.split("\t")).map(f => f(0) -> f.tail.map(_.split(",").toSet).toList).toMap
    assertEquals(20, scores.size)
    assertEquals(List(Set("shopping 0.5", "social 1.0"), Set("chat 1.0", "mall 0.5")), scores("13800000000"))
    assertEquals(List(Set("travel 3.5"), Set("taxi 2.0", "map 1.5")), scores("13800000301"))

    val printed = new ByteArrayOutputStream()
    try Console.withOut(printed) {
      AppDataTest.main(Array("--inputCardid", "select phone, create_date, cardid from misc.passenger_cardid",
        "--inputGame", "stubs/data/misc/user_game.txt", "--outputData", favor))
    } finally SparkContext.getOrCreate().stop()
    val lines = printed.toString("UTF-8").split("\n").toList
    // 20 card ids in buckets 0 to 4; the short one and the one born in 1945 are dropped
    assertTrue(lines.contains("(通过身份证获取，labeled feature size is ,20)"))
    // 4 level-2 and 5 level-3 categories and 5 games, each once although training and test share them
    assertTrue(lines.contains("(feature表大小为,14)"))
    assertTrue(lines.contains("(训练数据大小为,18)"))
    assertTrue(lines.contains("(3.0,3.0)") && lines.contains("(2.0,2.0)"))
    assertTrue(lines.contains("Weighted precision: 1.0"))
  }
}
