/*
 * Computes great-circle distances in kilometres between coordinate pairs, and converts or
 * truncates coordinates. The string distance overload first rejects blank or Hive-null text, then
 * parses the values and delegates to the numeric overload. The numeric overload checks ranges
 * again, and both overloads return -1.0 when a check fails. The object keeps no mutable state, so
 * calls need no order.
 */
package distance

import global_constants.GlobalConstants

import scala.collection.mutable.ArrayBuffer

object GPSUtility {
  /**
    * 使用半正矢公式计算经纬度的距离
    * 地球半径
    */
  private val PI = 3.1415926
  private val EARTH_RADIUS = 6378.137

  def calDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double) = {
    // Sentinel -1.0 survives only when either point fails checkLatLng.
    var distane1 = -1.00
    if (GPSUtility.checkLatLng(lat1, lng1) && GPSUtility.checkLatLng(lat2, lng2)) {
      val radlat1 = GPSUtility.rad(lat1)
      val radlat2 = GPSUtility.rad(lat2)
      val radLatDiff = radlat1 - radlat2
      val radLngDiff = GPSUtility.rad(lng1) - GPSUtility.rad(lng2)
      // Haversine central angle in radians; for (0,0) to (0,1) it is about 0.017453, and
      // multiplied by EARTH_RADIUS this gives 111.319 km.
      val value = 2 * math.asin(math.sqrt(math.pow(math.sin(radLatDiff / 2), 2) +
        math.cos(radlat1) * math.cos(radlat2) * math.pow(math.sin(radLngDiff / 2), 2)))
      // DecimalFormat rounds to three decimals (half-even by default) before parsing back to
      // Double.
      val formatValue = new java.text.DecimalFormat("#.000").format(value * EARTH_RADIUS).toDouble
      distane1 = if (formatValue < 0) -formatValue else formatValue
    }
    distane1
  }

  def calDistance(lat1: String, lng1: String, lat2: String, lng2: String): Double = {
    var distane = -1.00
    if (GPSUtility.checkLatLng(lat1, lng1) && GPSUtility.checkLatLng(lat2, lng2)) {
      distane = GPSUtility.calDistance(lat1.toDouble, lng1.toDouble, lat2.toDouble, lng2.toDouble)
    }
    distane
  }

  /**
    * 检查经纬度是否合法
    */
  def checkLatLng(lat: Double, lng: Double) = {
    var status = true
    // Both bounds are inclusive and non-negative, so southern or western coordinates make the
    // check false.
    if (lat < 0.0 || lat > 90.0) status = false
    if (lng < 0.0 || lng > 180.0) status = false
    status
  }

  /**
    * 检查经纬度是否合法
    */
  def checkLatLng(lat: String, lng: String): Boolean = {
    var status = true
    if (lat == null || lat.trim.length <= 0) status = false
    if (lng == null || lng.trim.length <= 0) status = false
    if (!status) status
    else if (lat.trim.equals(GlobalConstants.HIVE_NULL_STRING) || lng.trim.equals(GlobalConstants.HIVE_NULL_STRING)) false
    else checkLatLng(lat.toDouble, lng.toDouble)
  }

  /**
   * Converts degrees to radians using the truncated PI field, not math.Pi.
   */
  private def rad(d: Double) = d * GPSUtility.PI / 180.0

  private val bdConvertPi = 52.35987755982988
  /**
    * 根据百度SDK计算出来的经纬度 解析成 国测局的经纬度
    * @param lng 经度
    * @param lat 纬度
    * @return (gglng, gglat) 解析之后国测局的经度和纬度, 第1个元素是经度,第2个元素是纬度
    */
  def bdGPSDecrypt(lng: Double, lat: Double): (Double,Double) ={
    // Subtracts fixed offsets, then perturbs the polar radius and angle, returning longitude
    // first.
    val x = lng - 0.0065
    val y = lat - 0.006
    val z = math.sqrt(x * x + y * y) - 0.00002 * math.sin(y * bdConvertPi)
    val theta = math.atan2(y, x) - 0.000003 * math.cos(x * bdConvertPi)
    val ggLng = z * math.cos(theta)
    val ggLat = z * math.sin(theta)
    (ggLng, ggLat)
  }

  /**
    * 根据精度截取经纬度
    *
    * @param lnglat     经度 或者纬度
    * @param decimalNum 保留小数位
    */
  def subLngLat(lnglat: String, decimalNum: Int): String = {
    // Keeps the integer part and truncates the decimals without rounding, or pads them with zeros:
    // "116.34567" with 3 gives "116.345", and "116.3" gives "116.300".
    val parts = lnglat.split("\\.")
    val reStr = if (parts.length > 1) {
      val decimalPart = parts(1)
      if (decimalPart.length >= decimalNum) {
        decimalPart.substring(0, decimalNum)
      } else {
        val fillValue = new ArrayBuffer[String]()
        for (i <- 0 until (decimalNum - decimalPart.length)) fillValue.append("0")
        decimalPart + fillValue.mkString("")
      }
    } else {
      val fillValue = new ArrayBuffer[String]()
      for (i <- 0 until decimalNum) fillValue.append("0")
      fillValue.mkString("")
    }
    parts(0) + "." + reStr
  }

  /**
    * 根据精度截取经纬度, 最后一位小数取 5 (>= 5) 或 0
    *
    * @param lnglat     经度 或者纬度
    * @param decimalNum 保留小数位
    */
  def subLngLatRough(lnglat: String, decimalNum: Int): String = {
    val parts = lnglat.split("\\.")
    val reStr = if (parts.length > 1) {
      val decimalPart = parts(1)
      if (decimalPart.length >= decimalNum) {
        decimalPart.substring(0, decimalNum)
      } else {
        val fillValue = new ArrayBuffer[String]()
        for (i <- 0 until (decimalNum - decimalPart.length)) fillValue.append("0")
        decimalPart + fillValue.mkString("")
      }
    } else {
      val fillValue = new ArrayBuffer[String]()
      for (i <- 0 until decimalNum) fillValue.append("0")
      fillValue.mkString("")
    }
    // Snaps the last kept digit: "39.9876" with 3 gives "987", and tail 7 ≥ 5 yields "39.985";
    // decimalNum must be at least 1, since an empty tail fails toInt.
    val head = reStr.slice(0, reStr.length - 1)
    val tail = reStr.slice(reStr.length - 1, reStr.length)
    val changValue = if (tail.toInt >= 5) "5" else "0"
    val reStr1 = head + changValue
    parts(0) + "." + reStr1
  }
}
