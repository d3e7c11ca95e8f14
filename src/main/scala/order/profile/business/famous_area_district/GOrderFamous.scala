/*
 * Supplies the Hive query for the express famous-area job: order id plus starting and destination
 * coordinates from gulfstream_ods.g_order for a single day.
 */
package order.profile.business.famous_area_district

/**
  * 专快订单商圈行政区
  *
  */
class GOrderFamous extends IOrderFamous{
    /**
      * 获取业务名称
      *
      * @return
      */
    override def getJobTitle(): String = {
        "专快订单商圈行政区"
    }

    /**
      * 获取业务Hql
      *
      * @return
      */
    override def getSQL(dataDate:String): String = {
        val sql =
            """
              |select
              |    order_id,
              |    starting_lng,
              |    starting_lat,
              |    dest_lng,
              |    dest_lat
              |from gulfstream_ods.g_order where concat(year,month,day)='%s'
            """.stripMargin

        // The dataDate value is inserted unquoted into the %s slot and compared to the year, month
        // and day partitions joined together.
        sql.format(dataDate)
    }
}
