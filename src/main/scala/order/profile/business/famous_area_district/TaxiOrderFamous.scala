/*
 * Supplies the taxi order query for one date and overrides row conversion so that the start and
 * destination coordinate pairs pass through DataProcessUtility.bdGPS2TX before the base class
 * matches them to areas and districts.
 */
package order.profile.business.famous_area_district

import gardano.HiveNullDataUtility
import order.profile.business.famous_area_district.bean.OrderFamousDistrictBean
import order.profile.tools.DataProcessUtility
import org.apache.spark.sql.Row
class TaxiOrderFamous extends IOrderFamous {
	override def getJobTitle(): String = "出租车订单商圈行政区"

	/**
	 * dataDate is substituted with format and compared with year, month and day concatenated as
	 * text, so it must be in that joined form.
	 */
	override def getSQL(dataDate: String): String = {
		val sql = """
              |select
              |    orderid,
              |    lng,
              |    lat,
              |    destlng,
              |    destlat
              |from pdw.dw_order where concat(year,month,day)='%s'
            """.stripMargin
		sql.format(dataDate)
	}

	/**
	  * 将字段转化为bean，方便操作字段
	  *
	  * @param cols 表字段数组
	  * @return OrderFamousDistrictBean bean的实体
	  */
	override def colsToBean(cols: Row): OrderFamousDistrictBean = {
		val orderBean = new OrderFamousDistrictBean
		orderBean.orderID = HiveNullDataUtility.setValueWhenNull(cols(0))
		// Unlike the base version, each lng/lat pair is passed to bdGPS2TX together, and the
		// returned tuple is split back with the first value as lng and the second as lat.
		val startingLngLat = DataProcessUtility.bdGPS2TX(
			HiveNullDataUtility.setValueWhenNull(cols(1)),
			HiveNullDataUtility.setValueWhenNull(cols(2))
		)
		//经纬度
		orderBean.startingLng = startingLngLat._1
		orderBean.startingLat = startingLngLat._2
		val destLngLat = DataProcessUtility.bdGPS2TX(
			HiveNullDataUtility.setValueWhenNull(cols(3)),
			HiveNullDataUtility.setValueWhenNull(cols(4))
		)
		orderBean.destLng = destLngLat._1
		orderBean.destLat = destLngLat._2
		orderBean
	}
}
