/*
 * Mutable POI record; every field is a string defaulting to empty.
 */
package order.profile.travel_scene.bean

class POIBean {
  var cityID = ""
  var title = ""
  var poiType = ""
  var lng = ""
  var lat = ""
  var rePOIType = ""
}
