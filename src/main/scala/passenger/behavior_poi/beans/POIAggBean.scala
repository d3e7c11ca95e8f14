/*
 * Mutable holder for aggregated POI data. All fields are strings that start empty, so counts and
 * map-like values are carried as text.
 */
package passenger.behavior_poi.beans

/**
  * POI预处理聚合后数据bean
  *
  */
class POIAggBean {

  var pid:String = ""
  var cityID:String = ""
  var allOrderNum:String = ""
  var allStartPoiMap:String = ""
  var allDestPoiMap:String = ""
  var allSceneMap:String = ""
  var orderNum:String = ""
  var startPoiMap:String = ""
  var destPoiMap:String = ""
  var sceneMap:String = ""

}
