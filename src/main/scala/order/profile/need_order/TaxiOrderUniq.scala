/*
 * Supplies the pdw.dw_order query to the base deduplication job, with statuses '1', '2', '3' and
 * '11' reported as '9999'. The six columns follow the position order that colsToBean expects.
 */
package order.profile.need_order

import order.profile.constant.OrderProfileConstants

/**
  * 出租车需求订单去重
  */
class TaxiOrderUniq extends IOrderUniq {
  /**
    * 获取作业名称
    * @return
    */
  override def getJobTitle(): String = "出租车订单去重"

  /**
    * 获取订单终止状态
    * @return
    */
  override def getOrderStatus(): Set[String] = OrderProfileConstants.ALL_SUC_ORDER_STATUS

  override def getSQL(dataDate: String): String = {
    var sql =
              """
              |select
              |    passengerid as pid,
              |    orderid,
              |    (case when status in('1','2','3','11') then '9999' else status end)as status,
              |    lng,
              |    lat,
              |    setuptime
              |from pdw.dw_order where concat(year,month,day)='%s'
            """.stripMargin
    // dataDate fills %s and is matched as a string against the year, month and day partition
    // values joined together.
    sql.format(dataDate)
  }
}
