/*
 * Collects one passenger's home, company and residence places and renders them as one Hive text
 * row. Callers fill the public vars, then call toString. Only the area, district and city fields
 * reach the output; the coordinate fields are held but never written. Keys are fixed short codes
 * in a fixed order.
 */
package passenger.behavior.bean

import global_constants.GlobalConstants
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.JobWithFunctions._

import scala.collection.mutable

class HomeCompanyBean {
  var pid = ""
  var homeLng = ""
  var homeLat = ""
  var companyLng = ""
  var companyLat = ""
  var residenceLng = ""
  var residenceLat = ""
  var homeFamousArea = ""
  var homeDistrict = ""
  var homeCityID = ""

  var companyFamousArea = ""
  var companyDistrict = ""
  var companyCityID = ""

  var residenceFamousArea = ""
  var residenceDistrict = ""
  var residenceCityID = ""

  /**
   * Output is pid, the column separator, then the non-blank pairs joined by the collection
   * separator. For example, with only homeCityID set, the result is pid, the separator and the
   * single hci pair.
   */
  override def toString(): String = {
    val paramBuf = mutable.ArrayBuffer[String]()
    val homeFAKV = buildKeyValueStr("hfa", homeFamousArea)
    // A pair that is blank after trimming is left out, so unset fields add no empty entry.
    if (homeFAKV.trim.length > 0) paramBuf.append(homeFAKV)
    val homeDistrictKV = buildKeyValueStr("hdc", homeDistrict)
    if (homeDistrictKV.trim.length > 0) paramBuf.append(homeDistrictKV)
    val homeCityIDKV = buildKeyValueStr("hci", homeCityID)
    if (homeCityIDKV.trim.length > 0) paramBuf.append(homeCityIDKV)

    val companyFAKV = buildKeyValueStr("cfa", companyFamousArea)
    if (companyFAKV.trim.length > 0) paramBuf.append(companyFAKV)
    val companyDistrictKV = buildKeyValueStr("cdc", companyDistrict)
    if (companyDistrictKV.trim.length > 0) paramBuf.append(companyDistrictKV)
    val companyCityIDKV = buildKeyValueStr("cci", companyCityID)
    if (companyCityIDKV.trim.length > 0) paramBuf.append(companyCityIDKV)

    val residenceFAKV = buildKeyValueStr("rfa", residenceFamousArea)
    if (residenceFAKV.trim.length>0) paramBuf.append(residenceFAKV)
    val residenceDistrictKV = buildKeyValueStr("rdc", residenceDistrict)
    if(residenceDistrictKV.trim.length > 0 ) paramBuf.append(residenceDistrictKV)
    val residenceCityIDKV=buildKeyValueStr("rci",residenceCityID)
    if(residenceCityIDKV.trim.length > 0 ) paramBuf.append(residenceCityIDKV)
    // When no pair survives, the result is empty even if pid is set, so the row drops out.
    if (paramBuf.size > 0) List(pid, paramBuf.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
    else ""
  }

}
