/*
 * Supplies the Hive query for the ride-share famous-area job: order id plus start and end
 * coordinates from beatles_ods.order_info for a single day.
 */
package order.profile.business.famous_area_district

/**
  * 顺风车订单商圈行政区
  *
  */
class BeatlesOrderFamous extends IOrderFamous{
    /**
      * 获取业务名称
      *
      * @return
      */
    override def getJobTitle(): String = {
        "顺风车订单商圈行政区"
    }

    /**
      * 获取业务Hql
      *
      * @return
      */
    override def getSQL(dataDate:String): String = {
        val sql = """
              |select
              |    order_id,
              |    from_lng,
              |    from_lat,
              |    to_lng,
              |    to_lat
              |from beatles_ods.order_info where concat(year,month,day)='%s'
            """.stripMargin
        // The %s is filled with dataDate as is, which must match the concatenated year, month and
        // day partition values.
        sql.format(dataDate)
    }
}
