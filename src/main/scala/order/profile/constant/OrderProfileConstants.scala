package order.profile.constant

/**
  * Order Profile 常量存储类
  */
object OrderProfileConstants {

  val APP_NAME: String = "Order Profile"

  // 时间限定 1小时
  val MAX_TIME_GAP_LIMIT: Int = 1 * 60 * 60
  //空间限定 1公里
  val MAX_DISTANCE_GAP_LIMIT: Double = 1d

  // 出租车 order table 订单状态限定
  val TAXI_ORDER_STATUS = Set("1", "2", "3", "11")
  // 特快 专车 快车 hitch order table 订单状态限定
  val G_ORDER_STATUS = Set("5")
  // 海约订单结束状态
  val BEATLES_ORDER_STATUS = Set("2", "3", "4", "5", "6", "13")
  // 所有完成的订单计算其 LBS 特征
  val ALL_SUC_ORDER_STATUS = Set("9999")

  // 产品线 ID
  val PRODUCT_NAME_TAXI = "taxi"
  val PRODUCT_NAME_G = "gulfstream"
  val PRODUCT_NAME_BEATLES = "beatles"

  // 配置名字
  val CONF_MAP_FILE = "map_file_name"
  val CONF_SCENE_1_2_LEVEL_MAP_FILE = "scene_1_2_map_file_name"
  val CONF_SCENE_RULE_FILE = "scene_rule_file_name"

  // 家和公司间的距离限定
  val MAX_DISTANCE_H_C = 1.0

  // POI 映射表对应的类别
  val POI_CATEGORY_MAP_NAME_HOME = "回家"
  val POI_CATEGORY_MAP_NAME_COMPANY = "上班"

  // 距离公司的距离不能  >= 800m POM map file levevl 1
  val MAX_DISTANCE_FROM_COMPANY = 0.8

  // 起点从公司出发
  val START_FROM_COMPANY_SCENE_NAME = "公司企业"

  // 场景化的状态标识 0 初始化 1 H/C 添加之后场景化 2 整体场景化 3 根据GPS等于进行三级场景化
  val SCENE_NAME_IDENTIFY_FLAG_INIT_STATUS = "0"
  /**
   * Flags are the string digits "0" to "3", so compare them as strings, not numbers.
   */
  val SCENE_NAME_IDENTIFY_FLAG_HC_STATUS = "1"
  val SCENE_NAME_IDENTIFY_FLAG_ADD_STATUS = "2"
  val SCENE_NAME_IDENTIFY_FLAG_GPS_STATUS = "3"

  // 地址匹配的距离
  val MAX_DISTANCE_LOCATION_POI = 50d

  // 没有匹配上默认其他场景
  val SCENE_NAME_OTHER = "其他"
}
