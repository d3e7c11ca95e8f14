package passenger.behavior_poi.constants

/**
  * 乘客出行POI偏好程序常量
  *
  */
object POIConstants {

  val APP_NAME = "passenger poi agg"

  val POI_FILE_NAME = "poi_file_name"

  val SCENE_FILE_NAME = "scene_file_name"

  // hive里Map 的K、V分隔符为一不可见字符
  val HIVE_MAP_K_V_SPLIT_CHAR = "\u0003"

  // hive中array、Map集合的分隔符为一不可见字符
  val HIVE_COLLECTION_SPLIT_CHAR = "\u0004"

  val PRODUCT_FLAG_TAXI="t"

  val PRODUCT_FLAG_GULF="g"

}
