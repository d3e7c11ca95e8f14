/*
 * Groups one day of orders by passenger and gives each order a need order id, so that orders close
 * in time and place share one id. fillData runs the subclass query and turns rows into beans with
 * colsToBean. It then groups the beans by passenger, sorts each group by time and hands it to
 * genNeedOrderId. Subclasses supply getSQL and the set of terminal statuses.
 */
package order.profile.need_order

import datetime.DateTimeTool
import distance.GPSUtility
import gardano.HiveNullDataUtility
import global_constants.GlobalConstants
import log.SimpleLogger
import order.profile.business.IJob
import order.profile.constant.OrderProfileConstants
import order.profile.need_order.bean.OrderUniqBean
import order.profile.tools.OrderContext
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable.ArrayBuffer

abstract class IOrderUniq extends Serializable with IJob {
  /**
    * 获取订单终止状态
    * @return
    */
  protected def getOrderStatus(): Set[String]

  protected def getSQL(dataDate: String): String

  override def getColNames(): List[String] = {
    List(
      "orderid","need_orderid"
    )
  }

  override def fillData(sc: SparkContext, hiveContext: HiveContext, context: OrderContext): RDD[String] = {
    val sql = getSQL(context.getParams.dataDate)
    SimpleLogger.info(sql)
    //分组后，每组内部排序，最后flat出来
    hiveContext.sql(sql).map {
      case cols =>
        val bean = colsToBean(cols)
        // An order without pid is a group of its own, not merged with other passengers' orders.
        (if (bean.pid == GlobalConstants.HIVE_NULL_STRING) bean.pid + "#" + bean.orderid else bean.pid, bean)
      }.groupByKey().map {
      case (pid,beans) =>
        // Sorting compares setuptime strings, which end in '_' plus the status, so orders with
        // equal times are ordered by their status text.
        genNeedOrderId(beans.toList.sortWith(_.setuptime < _.setuptime),getOrderStatus())
    }.filter(beanBuf => beanBuf != null).flatMap(beanBuf => beanBuf).map(order => order.toString())
  }

  /**
    * 只支持同pid订单去重
    * @param orderBeans
    * @return
    */
  def genNeedOrderId(orderBeans: List[OrderUniqBean], orderStatus: Set[String]): List[OrderUniqBean] = {
    // Needs a non-empty list; every group from groupByKey holds at least one bean. Beans are
    // changed in place, and each input bean appears in the result exactly once.
    var preBean = orderBeans(0)
    val lastBeanBuf = ArrayBuffer[OrderUniqBean]()
    var tmpBeanBuf = ArrayBuffer[OrderUniqBean]()
    orderBeans.foreach {
      case bean =>
        val timeGap = DateTimeTool.getDistanceTimes(preBean.setuptime,bean.setuptime)
        val distanceGap = GPSUtility.calDistance(preBean.lat,preBean.lng,bean.lat,bean.lng)
        // A jump in time or distance from the previous order closes the pending run, and those
        // pending orders take the previous order's id.
        if(timeGap > OrderProfileConstants.MAX_TIME_GAP_LIMIT || distanceGap > OrderProfileConstants.MAX_DISTANCE_GAP_LIMIT) {
          val needOrderID = preBean.orderid
          tmpBeanBuf.foreach {
            case tmpBean =>
              tmpBean.needOrderid = needOrderID
              lastBeanBuf.append(tmpBean)
          }
          tmpBeanBuf = ArrayBuffer[OrderUniqBean]()
        }

        // A terminal status closes the run at this order. For example, a non-terminal A followed
        // closely by a terminal B gives both A and B the need id B.
        if(orderStatus.contains(bean.status)) {
          tmpBeanBuf.append(bean)

          val needOrderID = bean.orderid
          tmpBeanBuf.foreach {
            case tmpBean =>
              tmpBean.needOrderid = needOrderID
              lastBeanBuf.append(tmpBean)
          }
          tmpBeanBuf = ArrayBuffer[OrderUniqBean]()
        } else {
          tmpBeanBuf.append(bean)
        }
        preBean = bean
    }
    // Orders still pending after the last terminal one take the id of the last order in the list.
    if(tmpBeanBuf.size > 0) {
      val needOrderID = preBean.orderid
      tmpBeanBuf.foreach {
        case tmpBean =>
          tmpBean.needOrderid = needOrderID
          lastBeanBuf.append(tmpBean)
      }
    }
    lastBeanBuf.toList
  }

  /**
   * Reads columns by position: 0 pid, 1 order id, 2 status, 3 longitude, 4 latitude, 5 time. Nulls
   * pass through setValueWhenNull.
   */
  def colsToBean(cols: Row): OrderUniqBean = {
    val bean = new OrderUniqBean
    bean.pid = HiveNullDataUtility.setValueWhenNull(cols(0))
    bean.orderid = HiveNullDataUtility.setValueWhenNull(cols(1))
    bean.status = HiveNullDataUtility.setValueWhenNull(cols(2))
    bean.lng = HiveNullDataUtility.setValueWhenNull(cols(3))
    bean.lat = HiveNullDataUtility.setValueWhenNull(cols(4))
    bean.setuptime = HiveNullDataUtility.setValueWhenNull(cols(5)) + "_" + HiveNullDataUtility.setValueWhenNull(cols(2))
    bean
  }
}
