/*
 * Mutable holder pairing a coordinate with its named area, district and city.
 */
package passenger.behavior.bean

/**
  * 学校，行政区，商圈，文化，交通，医疗，住宅， 以及最终的居住地，工作地
  */
class FamousDistrictBean {
  var lng = ""
  var lat = ""
  var famous = ""
  var districtCode = ""
  var cityID = ""
}
