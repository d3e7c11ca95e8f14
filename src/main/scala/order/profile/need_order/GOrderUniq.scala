/*
 * Supplies the gulfstream_ods.g_order query to the base deduplication job. The columns must stay
 * in the order pid, order id, status, longitude, latitude, time, because colsToBean reads them by
 * position.
 */
package order.profile.need_order

import order.profile.constant.OrderProfileConstants

/**
  * 专快需求订单去重
  */
class GOrderUniq extends IOrderUniq {
  /**
    * 获取作业名称
    * @return
    */
  override def getJobTitle(): String = "专快订单去重"

  /**
    * 获取订单终止状态
    * @return
    */
  override def getOrderStatus(): Set[String] = OrderProfileConstants.ALL_SUC_ORDER_STATUS

  override def getSQL(dataDate: String): String = {
    // Collapses status 5 into '9999'; other statuses pass through unchanged.
    var sql =
              """
              |select
              |    passenger_id as pid,
              |    order_id,
              |    (case when order_status=5 then '9999' else order_status end)as order_status,
              |    current_lng,
              |    current_lat,
              |    departure_time
              |from gulfstream_ods.g_order where concat(year,month,day)='%s'
            """.stripMargin
    // dataDate replaces %s and must equal, as a string, the year, month and day partition values
    // joined together.
    sql.format(dataDate)
  }
}
