/*
 * Builds an RDD that maps each GPS point in a text file to a POI category taken from its attached
 * json. loadAllPOIs reads "lat,lng<TAB>json" lines, swaps the coordinates into "lng#lat", and asks
 * parseCategoryFromJson for the category of the nearest qualifying POI; malformed lines are
 * dropped.
 */
package order.profile.travel_scene

import global_constants.GlobalConstants
import json_tool.TXGPSJsonParseTool
import order.profile.constant.OrderProfileConstants
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

/**
  * Loads GPS points with their POI json and keeps the category of the nearest POI
  */
class BaseGPSPOI extends Serializable {

  /**
    * each line is "gps\tjson"; the result is "swapped gps joined by #\tcategory"
    *
    * @param sc
    */
  def loadAllPOIs(sc: SparkContext, lbsDataPath: String): RDD[String] = {
    val gpsRDD = sc.textFile(lbsDataPath).map(line => {
      val parts = line.trim.split("\t")
      // Lines without exactly two tab-separated fields become empty strings so the filter below
      // removes them.
      if (parts.size == 2) {
        val latLng = parts(0).split(",")
        val lnglat = s"${latLng(1)}#${latLng(0)}"
        val jsonInfo = parts(1)

        val category = parseCategoryFromJson(jsonInfo)
        s"${lnglat}\t${category}"
      } else {
        ""
      }
    })
    gpsRDD.filter(strInfo => strInfo.trim.length > 0)
  }

  /**
    * parse JSON
    *
    * @param json
    */
  def parseCategoryFromJson(json: String): String = {
    val jsonBean = new TXGPSJsonParseTool().parseJson(json)
    var category = GlobalConstants.HIVE_NULL_STRING
    if (jsonBean != null && jsonBean.result != null) {
      val pois = jsonBean.result.pois
      if (pois != null && pois.size() > 0) {
        // Starts above any accepted distance so the first qualifying POI wins; strict less-than
        // keeps the earlier POI on ties, and blank categories never update it.
        var minDistance = 9999.0
        import scala.collection.JavaConversions._
        for (poi <- pois) {
          // If reading _distance throws, the POI is judged at 1000.0.
          var distance = 1000.0
          try {
            distance = poi._distance
          } catch {
            case e: Exception => {
              e.printStackTrace()
            }
          }

          val tmpCategory = poi.category
          if (distance <= OrderProfileConstants.MAX_DISTANCE_LOCATION_POI) {
            if (distance < minDistance) {
              if (tmpCategory != null && tmpCategory.trim.length > 0) {
                category = tmpCategory.replaceAll(";", ":")
                minDistance = distance
              }
            }
          }
        }
      }
    }
    category
  }

}
