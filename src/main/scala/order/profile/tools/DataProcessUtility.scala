package order.profile.tools

import distance.GPSUtility._
import global_constants.GlobalConstants._

object DataProcessUtility {

  /**
    * baidu GPS to TX GPS
    *
    * @param lng
    * @param lat
    * @return
    */
  def bdGPS2TX(lng: String, lat: String): (String, String) = {
    if (checkLatLng(lat, lng)) {
      val decrypted = bdGPSDecrypt(lng.toDouble, lat.toDouble)
      (decrypted._1.toString, decrypted._2.toString)
    } else {
      (HIVE_NULL_STRING, HIVE_NULL_STRING)
    }
  }

  /**
    * format address
    *
    * @param address
    * @return
    */
  def formatAddress(address: String): String = {
    val addressParts = address.trim.split("\\|")

    // With no '|' the whole trimmed string is kept; otherwise only the second segment, e.g.
    // "a|b|c" gives "b".
    if (addressParts.size > 1) {
      addressParts(1)
    } else {
      addressParts(0)
    }
  }

}
