package json_tool

import org.json4s._
import org.json4s.native.JsonMethods

import scala.collection.JavaConversions._
import scala.util.Try

/** One POI of a reverse-geocoder answer. */
class TXGPSPoi extends Serializable {
  var title: String = _
  var category: String = _
  /** The distance as the answer gives it; reading _distance throws when it is missing or no number. */
  var distanceText: String = _

  def _distance: Double = distanceText.toDouble
}

class TXGPSResult extends Serializable {
  var pois: java.util.List[TXGPSPoi] = _
}

class TXGPSJsonBean extends Serializable {
  var result: TXGPSResult = _
}

/**
  * Parses a reverse-geocoder answer {"result":{"pois":[{"title":..,"category":..,"_distance":..}]}}.
  */
class TXGPSJsonParseTool extends Serializable {

  /** The answer as a bean, or null when the text does not parse. */
  def parseJson(json: String): TXGPSJsonBean = Try(JsonMethods.parse(json)).toOption.map { root =>
    val bean = new TXGPSJsonBean
    root \ "result" match {
      case result: JObject =>
        bean.result = new TXGPSResult
        result \ "pois" match {
          case JArray(items) => bean.result.pois = new java.util.ArrayList(items.map(toPoi))
          case _ =>
        }
      case _ =>
    }
    bean
  }.orNull

  private def toPoi(item: JValue): TXGPSPoi = {
    val poi = new TXGPSPoi
    poi.title = stringOf(item \ "title")
    poi.category = stringOf(item \ "category")
    poi.distanceText = stringOf(item \ "_distance")
    poi
  }

  private def stringOf(value: JValue): String = value match {
    case JString(s) => s
    case JNothing | JNull => null
    case other => other.values.toString
  }
}
