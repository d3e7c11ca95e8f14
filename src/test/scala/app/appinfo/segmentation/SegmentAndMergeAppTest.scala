package app.appinfo.segmentation

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class SegmentAndMergeAppTest {

  @Test
  def keepsSegmentedAppsCutsNewOnesAndDropsThoseLeftWithoutWords(): Unit = {
    app.MiscTables.loaded
    JobTest.clean("target/test-out/misc/app_seg")
    try SegmentAndMergeApp.main(Array("--out_put_dir", "target/test-out/misc/app_seg",
      "--exist_app_seg_info_sql", "select * from misc.app_seg_info",
      "--crawled_app_info_sql", "select * from misc.crawled_app_info"))
    finally SparkContext.getOrCreate().stop()
    assertEquals(List(
      "com.autonavi.minimap\t高德地图\t地图导航，公交查询\t地图_1,高德_1\t地图_1,导航_1,公交查询_1",
      "com.sdu.didi.psnger\t滴滴出行\t打车软件\t滴滴_1,出行_1\t打车_1,软件_1",
      "com.tencent.mm\t微信\t聊天工具\t微信_1\t聊天_1,工具_1"), JobTest.lines("target/test-out/misc/app_seg"))
  }
}
