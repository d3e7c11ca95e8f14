package app.appinfo.segmentation

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class SegmentAndMergeAppTest {

  /** Runs the job over the sample segmentation table and the crawled apps of crawledSql; the lines it wrote. */
  private def run(out: String, crawledSql: String): List[String] = {
    app.MiscTables.loaded
    JobTest.clean(out)
    try SegmentAndMergeApp.main(Array("--out_put_dir", out,
      "--exist_app_seg_info_sql", "select * from misc.app_seg_info",
      "--crawled_app_info_sql", crawledSql))
    finally SparkContext.getOrCreate().stop()
    JobTest.lines(out)
  }

  @Test
  def keepsSegmentedAppsCutsNewOnesAndDropsThoseLeftWithoutWords(): Unit = {
    assertEquals(List(
      "com.autonavi.minimap\t高德地图\t地图导航，公交查询\t地图_1,高德_1\t地图_1,导航_1,公交查询_1",
      "com.sdu.didi.psnger\t滴滴出行\t打车软件\t滴滴_1,出行_1\t打车_1,软件_1",
      "com.tencent.mm\t微信\t聊天工具\t微信_1\t聊天_1,工具_1"),
      run("target/test-out/misc/app_seg", "select * from misc.crawled_app_info"))
  }

  /** A crawled intro with a tab and a line break stays in its column; an app without intro is dropped. */
  @Test
  def keepsEachAppOnOneLineAndDropsOneWithoutIntro(): Unit = {
    assertEquals(List("com.new.map\t新地图\t地图 导航 公交\t地图_1,新_1\t _1,公交_1,导航_1, _1,地图_1",
      "com.sdu.didi.psnger\t滴滴出行\t打车软件\t滴滴_1,出行_1\t打车_1,软件_1",
      "com.tencent.mm\t微信\t聊天工具\t微信_1\t聊天_1,工具_1"),
      run("target/test-out/misc/app_seg_new", "select 'com.new.map' package_id, '新地图' app_name, '地图\\t导航\\n公交' app_intro" +
        " from (select 1) x union all select 'com.new.chat', '聊天', cast(null as string) from (select 1) y"))
  }
}
