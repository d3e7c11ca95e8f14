/*
 * Mutable holder for one row: coordinates, area name, city ID.
 */
package lbs.famous_area

class FamousAreaBean {
  var lng: String = ""
  var lat: String = ""
  var famousArea: String = ""
  var cityID: String = ""
}
