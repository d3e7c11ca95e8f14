/*
 * Mutable record of a named place with coordinates, a poi value and a city id, written as one
 * tab-separated line with an optional leading pid.
 */
package passenger.profile.stable.passenger_resident_city.beans

/**
  * Fix Home Company Bean
  */
class FixHomeCompanyBean {

  var pid: String = ""
  var name: String = ""
  var lng: String = ""
  var lat: String = ""
  var poi: String = ""
  var cityID: String = ""

  // Tab-separated line; with pid when isHead, without otherwise
  def toDefString(isHead: Boolean): String = {
    if (isHead) {
      toStringWithPid
    } else {
      toStringWithoutPid
    }
  }

  private def toStringWithPid: String = {
    List(pid, name, lng, lat, poi, cityID).mkString("\t")
  }

  /**
   * Same column order minus pid, so the two forms differ only by their first column.
   */
  private def toStringWithoutPid: String = {
    List(name, lng, lat, poi, cityID).mkString("\t")
  }

}
