package passenger.profile.behavior.app

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class AppFeatureTest {

  @Test
  def weighsEachWordByTheNumberOfThePhonesAppsThatHaveIt(): Unit = {
    JobTest.hive("stubs/features.sql")
    JobTest.clean("target/test-out/features/app")
    try AppFeature.main(Array("--apk_all_hql", "select phone, appids from dm.passenger_app_list",
      "--app_intro_hql", "select appid, appname, name_words, intro_words from dm.app_intro_words",
      "--output_app_path", "target/test-out/features/app"))
    finally SparkContext.getOrCreate().stop()
    // a01 and a02 both have 聊天 in their names and 社交 and 工具 in their intros; the one-character
    // word 好 and the unknown app a99 give no words. Equal weights come in any order, so the items
    // of each field are compared sorted.
    assertEquals(List("13800000001\ta01,a02,a99\tQQ_1.0,微信_1.0,聊天_2.0\t工具_2.0,游戏_1.0,社交_2.0,聊天_1.0",
      "13800000002\ta03,a04\t出行_1.0,滴滴_1.0,王者_1.0,荣耀_1.0\t出行_1.0,对战_1.0,工具_1.0,手机_1.0,打车_1.0,游戏_1.0",
      "13800000003\ta99\t\t"),
      JobTest.lines("target/test-out/features/app").map(_.split("\t", -1).map(_.split(",").sorted.mkString(",")).mkString("\t")))
  }
}
