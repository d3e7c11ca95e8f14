/*
 * Sets up the beatles_ods.order_info job. Unlike the base job, each order row becomes its own need
 * order, with no grouping by passenger and no merging by time or distance. The query reports
 * statuses 2, 3, 4, 5, 6 and 13 as '9999'.
 */
package order.profile.need_order

import gardano.HiveNullDataUtility
import log.SimpleLogger
import order.profile.constant.OrderProfileConstants
import order.profile.tools.OrderContext
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext

/**
  * 顺风车需求订单去重
  */
class BeatlesOrderUniq extends IOrderUniq {
  /**
    * 获取作业名称
    * @return
    */
  override def getJobTitle(): String = "顺风车订单去重"

  /**
    * 获取订单终止状态
    * @return
    */
  override def getOrderStatus(): Set[String] = OrderProfileConstants.ALL_SUC_ORDER_STATUS

  override def fillData(sc: SparkContext, hiveContext: HiveContext, context: OrderContext): RDD[String] = {
    val sql = getSQL(context.getParams.dataDate)
    SimpleLogger.info(sql)
    // Only column 1 (order_id) is read. Each output line is therefore the orderid, a tab, then the
    // same orderid, which matches the two names from getColNames.
    hiveContext.sql(sql).map {
      case cols =>
        val orderID = HiveNullDataUtility.setValueWhenNull(cols(1))
        List(
          orderID,orderID
        ).mkString("\t")
    }
  }

  override def getSQL(dataDate: String): String = {
    var sql =
      """
              |select
              |    passenger_id as pid,
              |    order_id,
              |    (case when status in (2,3,4,5,6,13) then '9999' else status end)as status,
              |    from_lng,
              |    from_lat,
              |    to_lng,
              |    to_lat,
              |    setup_time
              |from beatles_ods.order_info where concat(year,month,day)='%s'
            """.stripMargin
    sql.format(dataDate)
  }
}
