/*
 * Supplies the job title and the Hive query that reads one day of beatles_ods.order_info and
 * attaches each passenger's home and company coordinates.
 */
package order.profile.travel_scene

import datetime.DateTimeTool

class BeatlesOrderTravelScene extends IOrderTravelScene{
  /**
    * return Job Name
    *
    * @return
    */
  override def getJobTitle(): String = {
    "顺风车订单出行场景"
  }


  /**
    * get sql for extract data
    *
    * @param dataDate
    * @return
    */
  override def getSQL(dataDate: String): String = {
    // The order side reads the dataDate partition; week is pmod(datediff - 3, 7), always in 0..6,
    // e.g. a datediff of 10 gives pmod(7, 7) = 0. The left outer join keeps orders with no
    // residence row, leaving the four hc columns null; home coordinates survive only when
    // home_confidence >= '0.1', company ones when company_confidence >= '0.4', each split from its
    // 'lng#lat' string.
    val sql =
      """
              |select
              |    ord.order_id,
              |    ord.week,
              |    ord.hourtime,
              |    ord.city_id,
              |    ord.from_lng,
              |    ord.from_lat,
              |    ord.from_name,
              |    ord.to_lng,
              |    ord.to_lat,
              |    ord.to_name,
              |    ord.to_city_id,
              |    hc.home_lng,
              |    hc.home_lat,
              |    hc.company_lng,
              |    hc.company_lat
              |from
              |(
              |    select
              |        passenger_id as pid,
              |        order_id,
              |        pmod(datediff(setup_time, '1920-01-01') - 3, 7) as week,
              |        setup_time as hourtime,
              |        from_area_id as city_id,
              |        from_lng,
              |        from_lat,
              |        from_name,
              |        to_lng,
              |        to_lat,
              |        to_name,
              |        to_area_id as to_city_id
              |    from beatles_ods.order_info where concat(year,month,day)='%s'
              |) ord
              |left outer join
              |(
              |    select
              |        pid,
              |        if(home_confidence>='0.1',split(home_lnglat,'#')[0],null) as home_lng,
              |        if(home_confidence>='0.1',split(home_lnglat,'#')[1],null) as home_lat,
              |        if(company_confidence>='0.4',split(company_lnglat,'#')[0],null) as company_lng,
              |        if(company_confidence>='0.4',split(company_lnglat,'#')[1],null) as company_lat
              |    from dm.passenger_home_company_residence_V2 where concat(year,month,day)='%s'
              |)hc on hc.pid=ord.pid
            """.stripMargin
    // The two format arguments fill the placeholders in order: dataDate for the order partition,
    // then the day before it for the residence partition.
    val beforeDate = DateTimeTool.getSpecifiedDayBefore(dataDate, 1)
    sql.format(dataDate, beforeDate) //读取T-1的划重点
  }
}
