/*
 * Mutable per-pid record of city ids, order, house and hotel counts, a sort score and a predicted
 * and labelled city.
 */
package passenger.profile.stable.passenger_resident_city.beans

/**
  * Resident City Stat Info
  */
class ResidentCityBean {

  var pid: String = ""
  var cityID: String = ""
  var phoneCityID: String = ""
  var orderNum: Int = 0
  var houseNum: Int = 0
  var hotelNum: Int = 0
  var sortVar: Double = 0.0
  var preCityID: String = ""
  var labelCityID: String = ""

  /**
   * The "--" columns split ids, counts and results; sortVar is never printed.
   */
  override def toString(): String = {
    List(pid, cityID, phoneCityID, "--", orderNum, houseNum, hotelNum, "--", preCityID, labelCityID).mkString("\t")
  }

}
