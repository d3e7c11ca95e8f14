/*
 * Overrides home and company locations in passenger addresses with user-filled entries that the
 * given query loads from Hive. process keys both datasets by pid and left-joins them, so an
 * address with no filled entry passes through unchanged. For a match, mergeHome then mergeCompany
 * each replace their five fields only when the filled POI category fits its pattern and the filled
 * point is near the inferred one or the inferred confidence is low. Replaced locations get
 * confidence 1.0.
 */
package passenger.profile.stable.address
import org.apache.spark.SparkContext._
import org.apache.spark.rdd.RDD
import distance.GPSUtility._

class MergeFilledInfoPipeline(filledInfoSql:String) extends AddressPipeline {

  override def process(rdd:RDD[PassengerAddress]):RDD[PassengerAddress] = {
    val sc = rdd.sparkContext
    val rddFilled = FilledHomeCompany.fromHive(sc, filledInfoSql)
    // leftOuterJoin keeps every address; filledInfoOption is None when the query returned no row
    // for that pid.
    rdd.map(info => (info.pid, info)).leftOuterJoin(rddFilled.map(info => (info.pid, info))).map{
      case(pid, (address, filledInfoOption)) =>
        filledInfoOption match {
          case Some(filledInfo) => {
            mergeCompany(mergeHome(address, filledInfo), filledInfo)
          }
          case None => address
       }
    }
  }

  private def mergeHome(address:PassengerAddress,
    filledInfo:PassengerFilledHomeCompany):PassengerAddress = {
    filledInfo match {
  		// All four filled home fields must be present; any None falls to the default case and
  		// leaves the address unchanged.
  		case PassengerFilledHomeCompany(_, Some(homeLng), Some(homeLat), Some(homeName), Some(homePoi), _, _, _, _) => {
        // Being lazy, the distance is computed only when the POI matches; a missing inferred point
        // is measured as 0.0, 0.0.
        lazy val distance = calDistance(homeLat, homeLng, address.homeLat.getOrElse(0.0),
          address.homeLng.getOrElse(0.0))
        // A missing confidence reads as -1.0, below 0.2, so the filled home wins; e.g. confidence
        // 0.5 keeps the inferred home unless the points are under 1.0 apart.
        if(poiMatcheHome(homePoi) && (distance < MergeFilledInfoPipeline.MergeDistanceThreshold ||
          address.homeConfidence.getOrElse(-1.0) < MergeFilledInfoPipeline.MergeHomeConfidenceThreshold)) {
          address.copy(
          homeLng = Some(homeLng),
          homeLat = Some(homeLat),
          homeConfidence = Some(MergeFilledInfoPipeline.FilledInfoConfidence),
          homePoi = Some(homePoi),
          homeName = Some(homeName)
        )
        }else address
  		}
  		case _ => address
  	}
  }

  /**
   * String.matches needs the whole POI string to fit the pattern, not just a prefix.
   */
  private def poiMatcheHome(poi:String) = poi.matches(MergeFilledInfoPipeline.RegexPoiMatchHome)

  private def poiMatcheCompany(poi:String) =
    poi.matches(MergeFilledInfoPipeline.RegexpoiMatchCompany)
  private def mergeCompany(address:PassengerAddress, filledInfo:PassengerFilledHomeCompany):PassengerAddress = {
    filledInfo match {
  		// Same rule as mergeHome, applied to the company fields with confidence threshold 0.3.
  		case PassengerFilledHomeCompany(_, _, _, _, _, Some(companyLng), Some(companyLat), Some(companyName), Some(companyPoi)) => {
        lazy val distance = calDistance(companyLat, companyLng, address.companyLat.getOrElse(0.0),
          address.companyLng.getOrElse(0.0))
        if(poiMatcheCompany(companyPoi) && (distance < MergeFilledInfoPipeline.MergeDistanceThreshold ||
          address.companyConfidence.getOrElse(-1.0) < MergeFilledInfoPipeline.MergeCompanyConficdenceThreshold)) {
          address.copy(
          companyLng = Some(companyLng),
          companyLat = Some(companyLat),
          companyConfidence = Some(MergeFilledInfoPipeline.FilledInfoConfidence),
          companyPoi = Some(companyPoi),
          companyName = Some(companyName)
        )
      }else address
  		}
  		case _ => address
  	}
  }
}

object MergeFilledInfoPipeline extends Serializable {
  val RegexPoiMatchHome =  "房产小区:住宅区:.*"
  /**
   * The first alternative takes those two categories with or without their deeper levels.
   */
  val RegexpoiMatchCompany = "(房产小区:(商务楼宇|产业园区)(:.*)?)|(公司企业:.*)|(机构团体:.*)|(医疗保健:.*)|(教育学校:.*)|(银行金融:.*)|(汽车:.*)"
  val MergeDistanceThreshold = 1.0
  val MergeHomeConfidenceThreshold = 0.2
  val MergeCompanyConficdenceThreshold = 0.3
  val FilledInfoConfidence = 1.0
  def apply(filledInfoSql:String) = new MergeFilledInfoPipeline(filledInfoSql)
}
