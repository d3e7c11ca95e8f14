/*
 * Groups a passenger's location records into density-peak clusters and turns each cluster into a
 * numeric feature vector. preProcessLocations first clusters the start points of gulfStream and
 * taxi orders, then replaces each other record lying near one of those centers with the center's
 * record. clusterPassengerLocation then clusters the combined set with clusterLocation and keeps
 * the five densest clusters. collectClusterFeature counts a cluster's records by hour period,
 * month age, POI category, source, position type and weekday, then appends ratios of those counts.
 * formateFeatures prints a discretized vector using FeatureName as labels.
 */
package passenger.profile.stable.address

import java.text.SimpleDateFormat
import java.util.Calendar

import passenger.profile.stable.address.PositionType.PositionType
import passenger.profile.stable.address.RecordSourceType.RecordSourceType
import passenger.profile.stable.address.Util._

import scala.collection.mutable

object LocationCluster {

  /**
   * The 37 labels follow the order in which collectClusterFeature concatenates its counts:
   * density, then start, destination and other hour periods (six each), six two-month groups,
   * three POI categories, four sources, three position types, weekend and weekday.
   */
  val FeatureName = List("聚类中心密度", //数值型
    "时间段1作为出发地的订单", "时间段2作为出发地的订单", "时间段3作为出发的地订单", "时间段4作为出发地的订单", "时间段5作为出发地的订单", "时间段6作为出发地的订单", //数值型
    "时间段1作为目的地的订单", "时间段2作为目的地的订单", "时间段3作为目的的地订单", "时间段4作为目的地的订单", "时间段5作为目的地的订单", "时间段6作为目的地的订单", //数值型
    "时间段1打开APP的订单", "时间段2打开APP的订单", "时间段3打开APP的地订单", "时间段4打开APP的订单", "时间段5打开APP的订单", "时间段6打开APP的订单", //数值型
    "月份段1的订单", "月份段2的订单", "月份段3的订单", "月份段4的订单", "月份段5的订单", "月份段6的订单", //数值型
    "POI家", "POI公司", "POI基础设施", //数值型
    "来自专车", "来自出租车","自冒泡","来自乘客打开APP",//数值型
    "是目的地", "是出发地", "是打开APP", //数值型
    "周末订单数", "非周末订单数"
  ) //数值型
  val DiscreteInteval = 5 //离散化间隔
  val DiscreteNum = 5 //离散化向量的长度，超过length*innterval的数量算做最后一组
  /**
   * stayDuration uses these to turn its hour threshold into milliseconds and its total into whole
   * minutes.
   */
  val MilliSecondPerHour = 1000 * 60 * 60
  val MilliSecondPerMinute = 1000 * 60

  //聚类
  def clusterPassengerLocation(locations: Array[PassengerLocationRecord]): Array[Cluster[PassengerLocationRecord]] = {
    val newLocations = preProcessLocations(locations)
    // Sorting by center rho in descending order before slicing keeps the five densest clusters, or
    // all of them when there are fewer.
    clusterLocation(newLocations).sortWith(_.center.rho > _.center.rho).slice(0, 5)
  }

  def clusterLocation(locations: Array[PassengerLocationRecord]): Array[Cluster[PassengerLocationRecord]] = {
    val points = locations.map { record => Point[PassengerLocationRecord](record) }
    // dc and distanceThreshold go straight to DensityPeakCluster and are in whatever unit
    // Util.sphereDistance returns.
    val dc = 0.4
    val distanceThreshold = 1.0
    val clusterModel = new DensityPeakCluster[PassengerLocationRecord](dc, points, distanceFun(_, _), distanceThreshold)
    clusterModel.run()
  }

  def preProcessLocations(locations: Array[PassengerLocationRecord]): Array[PassengerLocationRecord] = {
    // The filter on the next line is the exact complement of this one, so every record lands in
    // exactly one of the two lists.
    val startLocations = locations.filter(loc => (loc.from == RecordSourceType.gulfStream || loc.from == RecordSourceType.taxi) && loc.cate == PositionType.start)
    val destLocations = locations.filter(loc => !(loc.from == RecordSourceType.gulfStream || loc.from == RecordSourceType.taxi) || loc.cate != PositionType.start)
    if (startLocations.length > 0) {
      val clusterList = clusterLocation(startLocations).sortWith(_.center.rho > _.center.rho)
      destLocations.map(location => {
        // clusterList is ordered densest first, so find returns the densest center within 0.5 of
        // the record.
        val nearCluster = clusterList.find(cluster => sphereDistance(cluster.center.data.lng, cluster.center.data.lat, location.lng, location.lat) < 0.5)
        nearCluster match {
          case Some(loc) => {
            // The whole center record is returned, so the replaced entry takes the center's time,
            // source and type and becomes another copy of that record in the output.
            loc.center.data
          }
          case None => {
            location
          }
        }
      }) ++ startLocations
    } else {
      // With no qualifying start points nothing is replaced and the input is returned unchanged.
      locations
    }
  }

  def distanceFun(point1: Point[PassengerLocationRecord], point2: Point[PassengerLocationRecord]): Double = {
    val lng1 = point1.data.lng
    val lat1 = point1.data.lat
    val lng2 = point2.data.lng
    val lat2 = point2.data.lat
    Util.sphereDistance(lng1, lat1, lng2, lat2)
  }

  /**
   * orderNums is the divisor for every ratio, and the division is on doubles, so passing 0 gives
   * Infinity or NaN instead of an exception.
   */
  def collectClusterFeature(cluster: Cluster[PassengerLocationRecord], orderNums: Int): List[Double] = {
    val rho = cluster.center.rho
    val total = orderNums.toDouble
    val hourNumsStart = new Array[Double](24)
    val hourNumsDest = new Array[Double](24)
    val hourNumsOther = new Array[Double](24)
    val monthNum = new Array[Double](12)
    val poiNums = new Array[Double](350)
    val orderFromNum = mutable.Map[RecordSourceType, Double]()
    val positionTypeNum = mutable.Map[PositionType, Double]()
    var weekend = 0.0
    var notWeekend = 0.0
    cluster.points.foreach(point => {
      val record = point.data
      val poi = record.poi
      val time = record.time
      val orderSource = record.from
      val positionType = record.cate
      val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      val calendar = Calendar.getInstance()
      // Each time must match yyyy-MM-dd HH:mm:ss or parse throws. The record's hour is then
      // counted only in the array for its position type.
      calendar.setTime(simpleDateFormat.parse(time))
      if (positionType == PositionType.start) {
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        hourNumsStart.update(hour, hourNumsStart(hour) + 1)
      }
      if (positionType == PositionType.dest) {
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        hourNumsDest.update(hour, hourNumsDest(hour) + 1)
      }
      if (positionType == PositionType.none) {
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        hourNumsOther.update(hour, hourNumsOther(hour) + 1)
      }

      val calendarNow = Calendar.getInstance()
      // The age is the difference in whole calendar months. If now is year Y, month index 2, and
      // the record is year Y-1, month index 10, the age is (12Y+2)-(12Y-12+10)=4. Future ages and
      // ages of 12 or more go into index 11.
      val monthBefore = calendarNow.get(Calendar.YEAR) * 12 + calendarNow.get(Calendar.MONTH) - (calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH))
      val monthIndex = if (monthBefore < 12 && monthBefore >= 0) {
        monthBefore
      } else {
        11
      }
      monthNum.update(monthIndex, monthNum(monthIndex) + 1)

      val weekday = calendar.get(Calendar.DAY_OF_WEEK)
      if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
        weekend += 1
      } else {
        notWeekend += 1
      }

      // POIs not in the mapping table are counted at index 0. Mapped indexes must be below 350.
      val poiIndex = Util.POIMappingTable.getOrElse(poi, 0)
      poiNums.update(poiIndex, poiNums(poiIndex) + 1)


      if (orderFromNum.contains(orderSource)) {
        orderFromNum.update(orderSource, orderFromNum(orderSource) + 1)
      } else {
        orderFromNum += (orderSource -> 1)
      }

      if (positionTypeNum.contains(positionType)) {
        positionTypeNum.update(positionType, positionTypeNum(positionType) + 1)
      } else {
        positionTypeNum += (positionType -> 1)
      }

    })

    // Hour periods are 0-5, 6-9, 10-12, 13-15, 16-20 and 21-23. Month groups pair ages 0-1 through
    // 10-11, with age 0 being the current month.
    val hourPartitionIndex = List((0 to 5).toList, (6 to 9).toList, (10 to 12).toList, (13 to 15).toList, (16 to 20).toList, (21 to 23).toList)
    val monthGroupIndex = List((0 to 1).toList, (2 to 3).toList, (4 to 5).toList, (6 to 7).toList, (8 to 9).toList, (10 to 11).toList)
    val poiGroupIndex = List(Util.POICateHome, Util.POICateCompany, Util.POICateFacility)
    // For records of type none, hours 21 to 23 are cleared before grouping, so the sixth "other"
    // period is always 0.
    hourNumsOther.update(21, 0)
    hourNumsOther.update(22, 0)
    hourNumsOther.update(23, 0)
    val discreteFun = discrete(DiscreteInteval, DiscreteNum, _: Double)
    val rhoNumGroup = List(rho)
    val hourNumStart = calculateGroupNum(hourPartitionIndex, hourNumsStart)
    val hourNumDest = calculateGroupNum(hourPartitionIndex, hourNumsDest)
    val hourNumOther = calculateGroupNum(hourPartitionIndex, hourNumsOther)
    val hourNumGroup = hourNumStart ::: hourNumDest ::: hourNumOther
    val monthNumGroup = calculateGroupNum(monthGroupIndex, monthNum)
    val poiNumGroup = calculateGroupNum(poiGroupIndex, poiNums)
    val orderFromNumGroup = List(orderFromNum.getOrElse(RecordSourceType.gulfStream, 0.0),
      orderFromNum.getOrElse(RecordSourceType.taxi, 0.0),
      orderFromNum.getOrElse(RecordSourceType.prefeeShow, 0.0),
      orderFromNum.getOrElse(RecordSourceType.passengerActive, 0.0))
    val positionTypeNumGroup = List(positionTypeNum.getOrElse(PositionType.dest, 0.0),
      positionTypeNum.getOrElse(PositionType.start, 0.0),
      positionTypeNum.getOrElse(PositionType.none, 0.0)
    )
    val weekNum = List(weekend, notWeekend)
    val featureNum = rhoNumGroup ::: hourNumGroup ::: monthNumGroup ::: poiNumGroup ::: orderFromNumGroup ::: positionTypeNumGroup ::: weekNum
    // Every count, rho included, is divided by orderNums.
    val featureRatio = featureNum.map(_ / total)
    val stayDurationMinute = stayDuration(cluster.points.map(point => point.data.time).toList, 12)
    // The result is 37 counts followed by their 37 ratios, 74 values in all.
    featureNum ::: featureRatio
  }

  /**
   * Each index list becomes the sum of the array entries it names; for example, group 6 to 9 adds
   * hours 6, 7, 8 and 9. An empty index list makes reduce throw.
   */
  def calculateGroupNum(groupIndex: List[List[Int]], numArr: Array[Double]): List[Double] = {
    groupIndex.map(indexes => {
      indexes.map(numArr(_)).reduce(_ + _)
    })
  }

  /**
   * Returns a one-hot list of the given length. With interval 5 and length 5, a value of 12 sets
   * index 2, and 20 and 21 both set the last index 4. Values below zero can fall outside the list.
   */
  def discrete(interval: Int, length: Int, value: Double): List[Double] = {
    val index = if (value > (length - 1) * interval) {
      length - 1
    } else {
      (value / interval).toInt
    }
    val arr = new Array[Double](length)
    arr.update(index, 1)
    arr.toList
  }

  def formateFeatures(featureName: List[String], feature: Array[Double]): String = {
    // The first featureName.length*DiscreteNum values are read as one block of DiscreteNum per
    // name, and the rest as ratios; with 37 names that is 185 discretized values.
    val featureNum = feature.slice(0, featureName.length * DiscreteNum).sliding(DiscreteNum, DiscreteNum).toList
    val featureRatio = feature.slice(featureName.length * DiscreteNum, feature.length)
    val featureNumKeyValue = featureName.zip(featureNum.map(_.map(_.toString).reduce(_ + "," + _)))
    // Each ratio is labelled with its name plus 占比. zip stops at the shorter list.
    val featureRatioKeyValue = featureName.map(_ + "占比").zip(featureRatio.map(_.toString).toList)
    val featureKeyValue = featureNumKeyValue.union(featureRatioKeyValue)
    featureKeyValue.map(v => v._1 + ": " + v._2).mkString("\n")
  }

  /**
   * Adds up the gaps between consecutive times that are shorter than continus hours and returns
   * the total in minutes. For 08:00, 09:30 and 23:00 with continus 12, the 810-minute gap is
   * skipped and the result is 90.
   */
  def stayDuration(timeList: List[String], continus: Double): Long = {
    // For this zero-padded pattern, string order is the same as time order.
    val timeSorted = timeList.sorted
    val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var milliSecond: Long = 0
    // reduce passes each timestamp on as pre. An empty list throws, and a single time gives 0.
    timeSorted.map(time => simpleDateFormat.parse(time).getTime).reduce((pre, now) => {
      val interval = now - pre
      if (interval < continus * MilliSecondPerHour) {
        milliSecond += interval
      }
      now
    })
    milliSecond / MilliSecondPerMinute
  }
}
