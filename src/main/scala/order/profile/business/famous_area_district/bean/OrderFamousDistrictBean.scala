/*
 * Mutable per-order record of both ends' coordinates and the famous area and district found for
 * each.
 */
package order.profile.business.famous_area_district.bean

class OrderFamousDistrictBean {

  var orderID = ""

  var startingLng = ""

  var startingLat = ""

  var destLng = ""

  var destLat = ""

  var startingFamousArea = ""

  var startingDistrictName = ""

  var startingDistrictCode = ""

  var destFamousArea = ""

  var destDistrictName = ""

  var destDistrictCode = ""

  /**
   * Tab-joined line of order ID and area fields, start before destination; coordinates are
   * omitted.
   */
  override def toString(): String = {
    List(orderID, startingFamousArea, startingDistrictName, startingDistrictCode, destFamousArea,
      destDistrictName, destDistrictCode).mkString("\t")
  }

}
