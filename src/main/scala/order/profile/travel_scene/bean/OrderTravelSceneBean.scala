/*
 * Mutable per-order record whose string fields start empty and are set one by one; toString and
 * toSceneString write different tab-separated lines from them.
 */
package order.profile.travel_scene.bean

class OrderTravelSceneBean {
  var orderID = ""
  //出发时间 周几
  var week = ""
  //出发时间 那个小时
  var hour = ""
  //城市ID
  var cityID = ""
  //出发经度
  var startingLng = ""
  var startingLat = ""
  var startingName = ""
  var destLng = ""
  var destLat = ""
  var destName = ""

  //抵达的城市ID
  var toCityID = ""
  var homeLng = ""
  var homeLat = ""

  var companyLng = ""
  var companyLat = ""

  var startingPOIType = ""
  var destPOIType = ""
  var startingSceneName = ""
  var destSceneName = ""
  var sceneFlag = ""
  var sceneLevel1Name = ""
  var sceneLevel2Name = ""
  var sceneLevel3Name = ""
  var sceneAttribute = ""

  override def toString: String = {
    // Writes only the order ID and the two POI types, so with POI types A and B the line is
    // "o1\tA\tB".
    List(orderID, startingPOIType, destPOIType).mkString("\t")
  }

  def toSceneString: String = {
    // Field order here fixes the column order of each scene line.
    List(orderID, destSceneName, sceneFlag, sceneLevel1Name, sceneLevel2Name, sceneLevel3Name, sceneAttribute).mkString("\t")
  }

  def copy(): Unit = {}
}
