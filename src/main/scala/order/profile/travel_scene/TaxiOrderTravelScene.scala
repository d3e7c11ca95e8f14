/*
 * Defines the taxi-order scene: the Hive query over pdw.dw_order for one day joined to passenger
 * residence, and colsToBean, which turns each result Row into an OrderTravelSceneBean. colsToBean
 * reads columns by position in the SELECT order, replaces nulls through HiveNullDataUtility,
 * converts start and destination coordinates with bdGPS2TX, and trims addresses with
 * formatAddress.
 */
package order.profile.travel_scene

import datetime.DateTimeTool
import gardano.HiveNullDataUtility
import order.profile.tools.DataProcessUtility
import order.profile.travel_scene.bean.OrderTravelSceneBean
import org.apache.spark.sql.Row

class TaxiOrderTravelScene extends IOrderTravelScene {

  /**
    * return Job Name
    */
  override def getJobTitle(): String = {
    "出租车订单出行场景"
  }

  /**
    * get sql for extract data
    *
    * @param dataDate
    * @return
    */
  override def getSQL(dataDate: String): String = {
    // Same shape as the other scenes, but column order here must match the indexes used in
    // colsToBean, since cols(0) to cols(14) follow it one to one.
    val sql =
      """
              |select
              |    ord.order_id,
              |    ord.week,
              |    ord.hourtime,
              |    ord.city_id,
              |    ord.lng,
              |    ord.lat,
              |    ord.address,
              |    ord.destlng,
              |    ord.destlat,
              |    ord.destination,
              |    ord.to_city_id,
              |    hc.home_lng,
              |    hc.home_lat,
              |    hc.company_lng,
              |    hc.company_lat
              |from
              |(
              |    select
              |        passengerid as pid,
              |        orderid as order_id,
              |        pmod(datediff(createtime, '1920-01-01') - 3, 7) as week,
              |        createtime as hourtime,
              |        area as city_id,
              |        lng,
              |        lat,
              |        address,
              |        destlng,
              |        destlat,
              |        destination,
              |        area as to_city_id
              |    from pdw.dw_order where concat(year,month,day)='%s'
              |)ord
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
    // dataDate fills the order partition, the day before it fills the residence partition.
    val beforeDate = DateTimeTool.getSpecifiedDayBefore(dataDate, 1)
    sql.format(dataDate, beforeDate) //读取T-1的划重点
  }

  /**
    * translate columns to table bean
    *
    * @param cols
    * @return
    */
  override def colsToBean(cols: Row): OrderTravelSceneBean = {
    val orderBean = new OrderTravelSceneBean()

    //set table values
    orderBean.orderID = HiveNullDataUtility.setValueWhenNull(cols(0))
    orderBean.week = HiveNullDataUtility.setValueWhenNull(cols(1))
    // Unlike the other fields, the raw create time goes through toString rather than the null
    // replacement before getHourFromStr.
    orderBean.hour = getHourFromStr(cols(2).toString)
    orderBean.cityID = HiveNullDataUtility.setValueWhenNull(cols(3))

    //baidu gps to TX gps
    val startingLngLat = DataProcessUtility.bdGPS2TX(HiveNullDataUtility.setValueWhenNull(cols(4)), HiveNullDataUtility.setValueWhenNull(cols(5)))
    orderBean.startingLng = startingLngLat._1
    orderBean.startingLat = startingLngLat._2
    // formatAddress trims and splits on '|', keeping the second part when there is one: 'a|b|c'
    // gives 'b', while 'a' stays 'a'.
    orderBean.startingName = DataProcessUtility.formatAddress(HiveNullDataUtility.setValueWhenNull(cols(6)))

    //baidu gps to TX gps
    val destLngLat = DataProcessUtility.bdGPS2TX(HiveNullDataUtility.setValueWhenNull(cols(7)), HiveNullDataUtility.setValueWhenNull(cols(8)))
    orderBean.destLng = destLngLat._1
    orderBean.destLat = destLngLat._2
    orderBean.destName = DataProcessUtility.formatAddress(HiveNullDataUtility.setValueWhenNull(cols(9)))

    // Home and company values pass through without bdGPS2TX and hold the null replacement whenever
    // the residence join found nothing or a confidence threshold failed.
    orderBean.toCityID = HiveNullDataUtility.setValueWhenNull(cols(10))
    orderBean.homeLng = HiveNullDataUtility.setValueWhenNull(cols(11))
    orderBean.homeLat = HiveNullDataUtility.setValueWhenNull(cols(12))
    orderBean.companyLng = HiveNullDataUtility.setValueWhenNull(cols(13))
    orderBean.companyLat = HiveNullDataUtility.setValueWhenNull(cols(14))
    orderBean
  }
}
