/*
 * Gathers fixed values for the passenger resident city job: a name string, the configuration key
 * that points to the phone-city SQL file, sets of two-letter POI label and scene codes grouped by
 * kind of place, and a list of product names.
 */
package passenger.profile.stable.passenger_resident_city.constant

/**
 * Every member is an immutable val, so these values stay fixed for the whole run.
 */
object TripPurposeConstants {

  val APP_NAME = "passenger resident city"

  // 配置文件中手机号归属城市SQL文件的key
  val PHONE_CITY_SQL_FILE_NAME = "phone_city_sql_file_name"

  // 住宅类型poi_label
  val SPECIAL_POI_HOUSE = Set("AH", "AI", "AJ", "AK", "AL", "AM", "AN", "AO")
  //酒店类型
  val SPECIAL_POI_HOTEL = Set("NS", "NT", "NW", "NX", "NY", "NZ")
  //机场类型
  val SPECIAL_POI_AIPORT = Set("CE", "CF")
  //火车站类型
  val SPECIAL_POI_REALWAY_STATION = Set("CG", "CH", "CF")
  //汽车站类型
  val SPECIAL_POI_BUS_STOP = Set("CJ")
  //景区类型
  val SPECIAL_POI_SCENIC_SPOT = Set("EY", "EZ", "FA", "FB", "FC", "FD", "FE", "FF", "FG", "FH", "FI", "FJ", "FK", "FL", "FM", "FN", "NU", "NV", "OA")
  //公司类型
  val SPECIAL_POI_COMPANY = Set("AF", "AG", "AA", "AB", "AC", "AD")
  //home
  val SPECIAL_SCENE_HOME = Set("AV")
  //work
  val SPECIAL_SCENE_WORK = Set("AW")
  // gsis company
  val SPECIAL_SCENE_COMPANY = Set("AA")
  //gsis house
  val SPECIAL_SCENE_HOUSE = Set("AH")

  // 产品列表
  val PRODUCT_LIST_NAME = List("fast", "gulf", "taxi")
}
