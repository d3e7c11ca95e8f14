/*
 * Mutable record linking a lng/lat string pair to a famous area and district.
 */
package order.profile.business.famous_area_district.bean

class FamousAndDistrictBean {

  var lng = ""

  var lat = ""

  var famous = ""

  var districtName = ""

  var districtCode = ""

}
