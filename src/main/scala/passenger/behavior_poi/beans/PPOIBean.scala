/*
 * Mutable record with five string fields, all starting empty and set after construction.
 */
package passenger.behavior_poi.beans

/**
  *
  * POI处理bean
  *
  */
class PPOIBean {

  var pid:String = ""
  var cityID:String = ""
  var sPOI:String = ""
  var dPOI:String = ""
  var sceneName:String = ""

}
