/*
 * Adds business-area and district names and codes to each order's start and destination by joining
 * cut coordinates against two lookup files, a fine one and a coarse one, whose HDFS paths come
 * from the job properties. fillData loads both lookups and maps the rows of the subclass's getSQL
 * query through colsToBean. It then runs four left outer joins in a fixed order: start fine, start
 * coarse, destination fine, destination coarse. matchFamousValue writes each result into the same
 * mutable bean; a fine pass sets fields outright, while a coarse pass only fills fields that still
 * hold the Hive null string, so fine matches win.
 */
package order.profile.business.famous_area_district

import distance.GPSUtility
import global_constants.GlobalConstants
import gardano.HiveNullDataUtility
import log.SimpleLogger
import order.profile.business.IJob
import order.profile.business.famous_area_district.bean.{FamousAndDistrictBean, OrderFamousDistrictBean}
import order.profile.tools.OrderContext
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
abstract class IOrderFamous extends Serializable with IJob{
	/**
	  * 获取表头
	  *
	  * @return
	  */
	override def getColNames(): List[String] = {
		// The header lists the order id, then area, district name and district code for the start
		// and then for the destination.
		List("orderid",
			"startingFamousArea", "startingDistrictName", "startingDistrictCode",
			"destFamousArea", "destDistrictName", "destDistrictCode")
	}

	/**
	  * 填充字段
	  *
	  * @param sc          sc
	  * @param hiveContext sql上下文
	  */
	override def fillData(sc: SparkContext, hiveContext: HiveContext, context: OrderContext): RDD[String] = {
		//加载细粒度的商圈

		SimpleLogger.info("加载细粒度的商圈和行政区")
		val famousRefineFile = context.getProp.getProperty("famous_area_hdfs_path_refine")
		val refineFDRDD = loadFamousAndDistrict(sc, famousRefineFile)
		//加载粗粒度的商圈
		SimpleLogger.info("加载粗粒度的商圈和行政区")
		val famousRough = context.getProp.getProperty("famous_area_hdfs_path_rough")
		val roughFDRDD = loadFamousAndDistrict(sc, famousRough)

		SimpleLogger.info("取订单数据")
		val sql = getSQL(context.getParams.dataDate)
		SimpleLogger.info(sql)
		// colsToBean reads columns by position, so the select list of getSQL must keep the order:
		// id, start lng, start lat, dest lng, dest lat.
		val orderDataRDD = hiveContext.sql(sql).map{
			row => colsToBean(row)
		}

		//为起点匹配商圈和行政区
		SimpleLogger.info("为起点设置细粒度的商圈和行政区")
		// The key is the two cut coordinates joined by "#", the same shape loadFamousAndDistrict
		// builds; the left outer join keeps unmatched orders, which arrive with None.
		val startRefinedRDD = orderDataRDD.map{
			//按照起点坐标截取
			bean =>{
				val lng = GPSUtility.subLngLat(bean.startingLng, 3)
				val lat = GPSUtility.subLngLat(bean.startingLat, 3)
				(lng + "#" + lat, bean)
			}
		}.leftOuterJoin(refineFDRDD).map{
			case (_, (orderBean, famousBean)) =>
				matchFamousValue(orderBean, famousBean, true, true)
		}
		SimpleLogger.info("为起点设置粗粒度的商圈和行政区")
		// The coarse pass builds its key with subLngLatRough and must run after the fine pass,
		// because it only fills what the fine pass left as the Hive null string.
		val startMatchedRDD = startRefinedRDD.map{
			//为起点匹配数据
			//按照起点坐标截取
			bean =>{
				val lng = GPSUtility.subLngLatRough(bean.startingLng, 3)
				val lat = GPSUtility.subLngLatRough(bean.startingLat, 3)
				(lng + "#" + lat, bean)
			}
		}.leftOuterJoin(roughFDRDD)
		.map{
			case (_, (orderBean, famousBean)) =>
				matchFamousValue(orderBean, famousBean, isStart = true, isRefine = false)
		}
		//为终点匹配数据
		SimpleLogger.info("为终点设置细粒度的商圈和行政区")
		// The destination passes repeat the start passes on destLng and destLat, reusing the beans
		// already filled for the start.
		val destRefinedRDD = startMatchedRDD.map{
			//按照终点坐标截取
			bean =>{
				val lng = GPSUtility.subLngLat(bean.destLng, 3)
				val lat = GPSUtility.subLngLat(bean.destLat, 3)
				(lng + "#" + lat, bean)
			}
		}.leftOuterJoin(refineFDRDD)
			.map{
				case (_, (orderBean, famousBean)) =>
					matchFamousValue(orderBean, famousBean, isStart = false, isRefine = true)
			}
		SimpleLogger.info("为终点设置粗粒度的商圈和行政区")
		val destMatchedRDD = destRefinedRDD.map{
			//为终点匹配数据
			//按照终点坐标截取
			bean =>{
				val lng = GPSUtility.subLngLatRough(bean.destLng, 3)
				val lat = GPSUtility.subLngLatRough(bean.destLat, 3)
				(lng + "#" + lat, bean)
			}
		}.leftOuterJoin(roughFDRDD)
		.map{
			case (_, (orderBean, famousBean)) =>
				matchFamousValue(orderBean, famousBean, isStart = false, isRefine = false)
		}
		// Each output line is the bean's own toString, so the bean defines the field layout.
		destMatchedRDD.map{
			order => order.toString
		}
	}
	/**
	  * 数据匹配
	  * @param orderBean
	  * @param famousBean
	  * @param isStart
	  * @return
	  */
	def matchFamousValue(orderBean: OrderFamousDistrictBean,
	                              famousBean: Option[FamousAndDistrictBean],
	                              isStart: Boolean,
	                              isRefine: Boolean): OrderFamousDistrictBean = {
		// Defaults are the Hive null string, so a None match writes null markers in a fine pass
		// and changes nothing in a coarse pass.
		var famous = GlobalConstants.HIVE_NULL_STRING
		var district = GlobalConstants.HIVE_NULL_STRING
		var districtCode = GlobalConstants.HIVE_NULL_STRING
		famousBean match {
			case Some(tmpFamousBean) =>{
				famous = tmpFamousBean.famous
				district = tmpFamousBean.districtName
				districtCode = tmpFamousBean.districtCode
			}
			case None =>
		}

		if (isStart && isRefine){
			orderBean.startingFamousArea = famous
			orderBean.startingDistrictName = district
			orderBean.startingDistrictCode = districtCode
		} else if (isStart && !isRefine){
			// Each field is checked separately; for example, if the fine pass found an area but
			// the lookup line had a null district name, the coarse pass fills only the name and
			// code slots still null.
			if (orderBean.startingFamousArea.equals(GlobalConstants.HIVE_NULL_STRING)){
				orderBean.startingFamousArea = famous
			}
			if (orderBean.startingDistrictName.equals(GlobalConstants.HIVE_NULL_STRING)){
				orderBean.startingDistrictName = district
			}
			if (orderBean.startingDistrictCode.equals(GlobalConstants.HIVE_NULL_STRING)){
				orderBean.startingDistrictCode = districtCode
			}
		} else if (!isStart && isRefine){
			orderBean.destFamousArea = famous
			orderBean.destDistrictName = district
			orderBean.destDistrictCode = districtCode
		} else if (!isStart && !isRefine) {
			if (orderBean.destFamousArea.equals(GlobalConstants.HIVE_NULL_STRING)) {
				orderBean.destFamousArea = famous
			}
			if (orderBean.destDistrictName.equals(GlobalConstants.HIVE_NULL_STRING)) {
				orderBean.destDistrictName = district
			}
			if (orderBean.destDistrictCode.equals(GlobalConstants.HIVE_NULL_STRING)) {
				orderBean.destDistrictCode = districtCode
			}
		}
		orderBean
	}
	/**
	  * 将字段转化为bean，方便操作字段
	  *
	  * @param cols 表字段数组
	  * @return OrderFamousDistrictBean bean的实体
	  */
	def colsToBean(cols: Row): OrderFamousDistrictBean = {
		// Null cells are replaced through HiveNullDataUtility.setValueWhenNull before being
		// stored.
		val orderBean = new OrderFamousDistrictBean
		orderBean.orderID = HiveNullDataUtility.setValueWhenNull(cols(0))
		orderBean.startingLng = HiveNullDataUtility.setValueWhenNull(cols(1))
		orderBean.startingLat = HiveNullDataUtility.setValueWhenNull(cols(2))
		orderBean.destLng = HiveNullDataUtility.setValueWhenNull(cols(3))
		orderBean.destLat = HiveNullDataUtility.setValueWhenNull(cols(4))
		orderBean
	}

	/**
	  * 获取订单数据的查询语句
	  *
	  * @param dataDate
	  * @return
	  */
	protected def getSQL(dataDate: String): String

	/**
	  * 加载商圈和行政区文件
	  * @param sc
	  * @param path
	  * @return
	  */
	def loadFamousAndDistrict(sc: SparkContext, path: String): RDD[(String, FamousAndDistrictBean)] = {
		// Lines with fewer than seven fields are dropped so fdArr(6) stays in range; field 0 is
		// lat, 1 is lng, 2 the area, 5 the district name and 6 the district code.
		val fdRDD = sc.textFile(path).filter {
			line => {
				line.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).length >= 7
			}
		}.map {
			line => {
				val bean = new FamousAndDistrictBean()
				val fdArr = line.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
				val lng = HiveNullDataUtility.setValueWhenNull(fdArr(1))
				val lat = HiveNullDataUtility.setValueWhenNull(fdArr(0))
				bean.lng = lng
				bean.lat = lat
				bean.famous = HiveNullDataUtility.setValueWhenNull(fdArr(2))
				bean.districtName = HiveNullDataUtility.setValueWhenNull(fdArr(5))
				bean.districtCode = HiveNullDataUtility.setValueWhenNull(fdArr(6))
				(GPSUtility.subLngLat(lng, 3) + "#" + GPSUtility.subLngLat(lat, 3), bean)
			}
		}.groupByKey().map {
			//每个经纬度取一个商圈
			case (key, beans) => {
				(key, beans.iterator.next())
			}
		}
		// groupByKey keeps only the first bean its iterator yields per key, making keys unique;
		// without that, an order matching several lookup lines would be repeated by each join in
		// fillData.
		fdRDD
	}
}
