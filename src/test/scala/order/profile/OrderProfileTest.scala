/*
 * Runs the order-profile job once per product on the sample order tables. For each product it
 * checks the merged profile lines and the scene lines, and for taxi also the number of part files.
 * An unknown product must leave no output behind.
 */
package order.profile

import java.io.File

import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test
import testutil.JobTest

class OrderProfileTest {

  private val out = "target/test-out/order"

  /**
   * Both output directories are cleared first, so each run's lines come only from that run.
   */
  private def run(product: String): Unit = {
    JobTest.clean(s"$out/$product", s"$out/${product}_scene")
    OrderProfile.main(Array("--data_date", "20160920", "--product", product,
      "--config_file_path", "conf/order/order_profile.properties",
      "--scene_hdfs_path", s"$out/${product}_scene", "--output_hdfs_path", s"$out/$product"))
  }

  @Test
  def mergesNeedOrderAreaAndPOITypeAndWritesScenesForEachProduct(): Unit = {
    JobTest.hive("stubs/order.sql")
    // Taxi: Baidu coordinates; t1 (cancelled) and t2 (done) of p1 form one need order, t3 and t4
    // have no pid and stay apart; t5 ends at home, t6 starts at the company at noon, t7 matches nothing.
    run("taxi")
    // The second column is the need order: t1 takes t2's id. Start and destination details, and
    // POI types, that match nothing are written as \N.
    assertEquals(List(
      "t1\tt2\t国贸\t朝阳区\t110105\t西客站\t丰台区\t110106\t购物:商场\t交通设施:火车站",
      "t2\tt2\t国贸\t朝阳区\t110105\t西客站\t丰台区\t110106\t购物:商场\t交通设施:火车站",
      "t3\tt3\t前门\t东城区\t110101\t\\N\t\\N\t\\N\t美食:中餐厅\t美食:咖啡厅",
      "t4\tt4\t前门\t东城区\t110101\t\\N\t\\N\t\\N\t美食:中餐厅\t美食:咖啡厅",
      "t5\tt5\t中关村\t海淀区\t110108\t展览路\t西城区\t110102\t\\N\t\\N",
      "t6\tt6\t中关村\t海淀区\t110108\t国贸\t朝阳区\t110105\t\\N\t购物:商场",
      "t7\tt7\t西客站\t丰台区\t110106\t\\N\t\\N\t\\N\t交通设施:火车站\t\\N"), JobTest.lines(s"$out/taxi"))
    // Each order has one scene line; t7 matches nothing and falls into 其他 with \N in the last
    // column.
    assertEquals(List(
      "t1\t交通枢纽\t0\t交通\t出行\t早间赶车\t工作日",
      "t2\t交通枢纽\t0\t交通\t出行\t早间赶车\t工作日",
      "t3\t餐饮\t3\t生活\t休闲\t就餐\t消费",
      "t4\t餐饮\t3\t生活\t休闲\t就餐\t消费",
      "t5\t回家\t1\t生活\t居家\t下班回家\t通勤",
      "t6\t购物\t0\t生活\t休闲\t午间购物\t工作日",
      "t7\t其他\t0\t其他\t其他\t其他\t\\N"), JobTest.lines(s"$out/taxi_scene"))
    // The part-file counts (8 and 48) differ between the profile and scene outputs, so both
    // partitionings are pinned here.
    assertEquals(8, new File(s"$out/taxi").list().count(_.startsWith("part-")))
    assertEquals(48, new File(s"$out/taxi_scene").list().count(_.startsWith("part-")))

    // Gulfstream reads the same tables that were loaded for taxi above.
    run("gulfstream")
    assertEquals(List(
      "g1\tg2\t国贸\t朝阳区\t110105\t西客站\t丰台区\t110106\t购物:商场\t交通设施:火车站",
      "g2\tg2\t国贸\t朝阳区\t110105\t西客站\t丰台区\t110106\t购物:商场\t交通设施:火车站",
      "g3\tg3\t前门\t东城区\t110101\t\\N\t\\N\t\\N\t美食:中餐厅\t美食:咖啡厅",
      "g4\tg4\t前门\t东城区\t110101\t\\N\t\\N\t\\N\t美食:中餐厅\t美食:咖啡厅",
      "g5\tg5\t中关村\t海淀区\t110108\t展览路\t西城区\t110102\t\\N\t\\N"), JobTest.lines(s"$out/gulfstream"))
    assertEquals(List(
      "g1\t交通枢纽\t0\t交通\t出行\t早间赶车\t工作日",
      "g2\t交通枢纽\t0\t交通\t出行\t早间赶车\t工作日",
      "g3\t餐饮\t3\t生活\t休闲\t就餐\t消费",
      "g4\t餐饮\t3\t生活\t休闲\t就餐\t消费",
      "g5\t回家\t1\t生活\t居家\t下班回家\t通勤"), JobTest.lines(s"$out/gulfstream_scene"))

    // Beatles: every order is its own need order.
    run("beatles")
    assertEquals(List(
      "b1\tb1\t国贸\t朝阳区\t110105\t西客站\t丰台区\t110106\t购物:商场\t交通设施:火车站",
      "b2\tb2\t国贸\t朝阳区\t110105\t西客站\t丰台区\t110106\t购物:商场\t交通设施:火车站",
      "b3\tb3\t中关村\t海淀区\t110108\t国贸\t朝阳区\t110105\t\\N\t购物:商场",
      "b4\tb4\t西客站\t丰台区\t110106\t\\N\t\\N\t\\N\t交通设施:火车站\t\\N"), JobTest.lines(s"$out/beatles"))
    assertEquals(List(
      "b1\t交通枢纽\t0\t交通\t出行\t早间赶车\t工作日",
      "b2\t交通枢纽\t0\t交通\t出行\t早间赶车\t工作日",
      "b3\t购物\t0\t生活\t休闲\t午间购物\t工作日",
      "b4\t其他\t0\t其他\t其他\t其他\t\\N"), JobTest.lines(s"$out/beatles_scene"))
  }

  @Test
  def unknownProductRegistersNoJobAndSavesNothing(): Unit = {
    // "bus" is not a known product, so no output directory may be created.
    run("bus")
    assertFalse(new File(s"$out/bus").exists())
  }
}
