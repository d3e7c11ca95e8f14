/*
 * Supplies the job title and the Hive query that reads one day of gulfstream_ods.g_order, keyed by
 * passenger, and adds that passenger's home and company coordinates.
 */
package order.profile.travel_scene

import datetime.DateTimeTool

class GOrderTravelScene extends IOrderTravelScene{
  /**
    * return Job Name
    *
    * @return
    */
  override def getJobTitle(): String = {
    "专快订单出行场景"
  }

  /**
    * get sql for extract data
    *
    * @param dataDate
    * @return
    */
  override def getSQL(dataDate: String): String = {
    // Both city_id and to_city_id come from the single area column, so they are always equal here.
    // week uses pmod, so it stays in 0..6: a datediff of 12 gives pmod(9, 7) = 2. The left outer
    // join keeps every order; without a residence row, or below the 0.1 home or 0.4 company
    // confidence, those coordinates are null.
    val sql =
      """
              |select
              |    order.order_id,
              |    order.week,
              |    order.hourtime,
              |    order.city_id,
              |    order.starting_lng,
              |    order.starting_lat,
              |    order.starting_name,
              |    order.dest_lng,
              |    order.dest_lat,
              |    order.dest_name,
              |    order.to_city_id,
              |    hc.home_lng,
              |    hc.home_lat,
              |    hc.company_lng,
              |    hc.company_lat
              |from
              |(
              |    select
              |        passenger_id as pid,
              |        order_id,
              |        pmod(datediff(a_create_time, '1920-01-01') - 3, 7) as week,
              |        a_create_time as hourtime,
              |        area as city_id,
              |        starting_lng,
              |        starting_lat,
              |        starting_name,
              |        dest_lng,
              |        dest_lat,
              |        dest_name,
              |        area as to_city_id
              |    from gulfstream_ods.g_order where concat(year,month,day)='%s'
              |)order
              |left outer join
              |(
              |    select
              |        pid,
              |        if(home_confidence>='0.1',split(home_lnglat,'#')[0],null) as home_lng,
              |        if(home_confidence>='0.1',split(home_lnglat,'#')[1],null) as home_lat,
              |        if(company_confidence>='0.4',split(company_lnglat,'#')[0],null) as company_lng,
              |        if(company_confidence>='0.4',split(company_lnglat,'#')[1],null) as company_lat
              |    from dm.passenger_home_company_residence_V2 where concat(year,month,day)='%s'
              |)hc on hc.pid=order.pid
            """.stripMargin
    // dataDate fills the first placeholder, the order partition; the computed previous day fills
    // the second, the residence partition.
    val beforeDate = DateTimeTool.getSpecifiedDayBefore(dataDate, 1)
    sql.format(dataDate, beforeDate) //读取T-1的划重点
  }
}
