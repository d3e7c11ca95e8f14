/*
 * Provides helpers for jobs that work on longitude/latitude points and point-of-interest
 * categories. Two pure functions do the geometry: one shifts and slightly warps a coordinate pair,
 * and one computes great-circle distance. A scopt parser builds a Config from command-line
 * options, starting from defaultParams. A fixed table maps category path strings to integer ids,
 * and three id lists pick out home, company and facility subsets. All members are immutable vals
 * or pure defs, so callers share them without coordination.
 */
package passenger.profile.stable.address

import scopt.OptionParser

/**
 * A singleton, so its vals, including the parser and the category table, are built once when the
 * object is first accessed.
 */
object Util {
  /*
   * convert BD coordinate to TX coordinate
   */
  def bd2tx(lng: Double, lat: Double): (Double, Double) = {
    // Equals about 52.36; it scales the coordinates inside the sin/cos corrections so they
    // oscillate quickly over degree-sized inputs.
    val bdPi: Double = math.Pi * 3000 / 180.0
    // Longitude is treated as x and latitude as y, each shifted by a fixed offset before
    // converting to polar form.
    val x = lng - 0.0065
    val y = lat - 0.006;
    // The polar radius is reduced by a sine term whose magnitude never exceeds 0.00002.
    val z = math.sqrt(x * x + y * y) - 0.00002 * math.sin(y * bdPi)
    // atan2 keeps the angle in the right quadrant, and the cosine term changes it by at most
    // 0.000003 rad. For example, input (0.0065, 0.006) gives x = y = 0, so z = 0 and the result is
    // the origin.
    val theta = math.atan2(y, x) - 0.000003 * math.cos(x * bdPi)
    (z * math.cos(theta), z * math.sin(theta))
  }

  /**
   * Haversine great-circle distance between two points given in degrees, with longitude before
   * latitude for each point. The result is in kilometres because the radius is. Example: (0,0) to
   * (1,0) gives a = 0, b ≈ 0.017453, asin(sin(b/2)) ≈ 0.0087266, times 2 × 6378.137 ≈ 111.32 km.
   */
  def sphereDistance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double = {
    // Equatorial radius in kilometres; it alone fixes the unit of the returned distance.
    val earthRadius = 6378.137
    val radLat1 = math.toRadians(lat1)
    val radLat2 = math.toRadians(lat2)
    // Latitude difference in radians; its sign does not matter because only squared sines of it
    // are used.
    val a = radLat1 - radLat2;
    val b = math.toRadians(lng1) - math.toRadians(lng2)
    // Identical points give 0, and swapping the two points gives the same value.
    2 * earthRadius * math.asin(math.sqrt(math.pow(math.sin(a/2),2) + math.cos(radLat1) *
                                math.cos(radLat2) *math.pow(math.sin(b/2),2)))

  }

  /**
   * Each action returns a copy of the incoming Config with one field replaced, so scopt threads an
   * immutable Config through the options as it reads them. The name given here appears in the
   * usage header.
   */
  val parser: OptionParser[Config] = new OptionParser[Config]("home and company") {
    head("home and company")
    // Every option marked required() must be present. scopt reports an error for each missing one,
    // and parse then yields None instead of a Config.
    opt[String]("gulfStreamOrderSql")
      .required()
      .text("sql")
      .action((x, c) => c.copy(gulfStreamOrderSql = x))
    // The SQL text is stored verbatim in taxiOrderSql; the parser does no validation of its
    // content.
    opt[String]("taxiOrderSql")
      .required()
      .text("sql")
      .action((x, c) => c.copy(taxiOrderSql = x))
    opt[String]("passengerAddrFilled")
      .required()
      .text("passenger filled addr")
      .action((x, c) => c.copy(passengerAddrFilled = x))
    // Stored in outPutDir as given; no path checks happen during parsing.
    opt[String]("outPutDir")
      .required()
      .text("the path of the result")
      .action((x, c) => c.copy(outPutDir = x))
    opt[String]("passengerAddrFilledPast")
      .required()
      .text("passenger filled addr past")
      .action((x, c) => c.copy(passengerAddrFilledPast = x))
    opt[String]("passengerAddrFilledSql")
      .required()
      .text("passenger filled addr sql")
      .action((x, c) => c.copy(passengerAddrFilledSql = x))
    // Options from here on have help text in Chinese, which scopt prints unchanged in the usage
    // output.
    opt[String]("passengerInfo")
      .required()
      .text("获取乘客信息的sql语句")
      .action((x, c) => c.copy(passengerInfo = x))
    opt[String]("passengerActiveSql")
      .required()
      .text("获取乘客打开APP数据的sql语句")
      .action((x, c) => c.copy(passengerActiveSql = x))
    opt[String]("prefeeShowSql")
      .required()
      .text("获取乘客冒泡数据的sql语句")
      .action((x, c) => c.copy(prefeeShowSql = x))
    // The sample-data paths for the home and company models go to separate Config fields, so the
    // two can point at different locations.
    opt[String]("passengerInfoSampleHome")
      .required()
      .text("用来训练家的模型的样本数据路径")
      .action((x, c) => c.copy(passengerInfoSampleHome = x))
    opt[String]("passengerInfoSampleCompany")
      .required()
      .text("用来训练公司的模型的样本数据路径")
      .action((x, c) => c.copy(passengerInfoSampleCompany = x))
    // Stored in modelDir with no check that the path exists.
    opt[String]("modelDir")
      .required()
      .text("保存模型的路径")
      .action((x, c) => c.copy(modelDir = x))
    opt[String]("coordinateDictionarySql")
      .required()
      .text("用来求解坐标到明文的字典的Sql语句")
      .action((x, c) => c.copy(coordinateDictionarySql = x))
    // The only option without required(). When it is absent, areaDictSql keeps whatever value
    // Config() assigns. The flag is spelled --area_dictionary_sql, unlike the camelCase field it
    // fills.
    opt[String]("area_dictionary_sql")
      .text("获取dm.area数据的sql语句")
      .action((x, c) => c.copy(areaDictSql = x))
  }

  /**
   * A Config built with all constructor defaults, which fits as the initial value handed to the
   * parser.
   */
  val defaultParams: Config = Config()

  /*
   * 产生一个解析器
   */
  def getOptPaser(): OptionParser[Config] = {
    // Returns the single shared parser instance, not a new one per call.
    parser
  }

  /*
   * POI category ids (values of POIMappingTable) grouped as home, company and facility
   */
  val POICateHome = (82 to 86).toList ::: List(89, 92, 95, 96)
  /**
   * Company ids are 1–4 (公司企业 keys), 81, 88–96 and 121–130, 24 entries in all. The home list holds
   * 82–86 (the 住宅区 keys) plus 89, 92, 95 and 96. Those last four also fall in 88–96, so a category
   * can count as both home and company.
   */
  val POICateCompany = (1 to 4).toList ::: List(81) ::: (88 to 96).toList ::: (121 to 130).toList
  /**
   * The 19 ids 37–55 cover exactly the keys that start with 基础设施.
   */
  val POICateFacility = (37 to 55).toList

  import scala.collection.immutable.{Map => iMap}
  /**
   * Keys are colon-separated category paths with two or three levels, mapped to unique consecutive
   * ids from 1 to 327. Matching is by exact string, not by prefix: both 生活服务:摄影冲印 and its child
   * path have their own ids. apply throws NoSuchElementException for an unknown key, while get
   * returns None.
   */
  val POIMappingTable = iMap(
    "公司企业:企业/工厂" -> 1,
    "公司企业:公司企业" -> 2,
    "公司企业:其它公司企业" -> 3,
    "公司企业:农林牧渔基地" -> 4,
    "其它" -> 5,
    "医疗保健:专科医院:传染病医院" -> 6,
    "医疗保健:专科医院:儿科" -> 7,
    "医疗保健:专科医院:其它专科医院" -> 8,
    "医疗保健:专科医院:妇产科" -> 9,
    "医疗保健:专科医院:整形" -> 10,
    "医疗保健:专科医院:眼科" -> 11,
    "医疗保健:专科医院:精神病医院" -> 12,
    "医疗保健:专科医院:耳鼻喉" -> 13,
    "医疗保健:专科医院:肿瘤" -> 14,
    "医疗保健:专科医院:胸科" -> 15,
    "医疗保健:专科医院:脑科" -> 16,
    "医疗保健:专科医院:骨科" -> 17,
    "医疗保健:专科医院:齿科" -> 18,
    "医疗保健:其它医疗保健" -> 19,
    "医疗保健:急救中心" -> 20,
    "医疗保健:疾病预防" -> 21,
    "医疗保健:综合医院" -> 22,
    "医疗保健:药房药店" -> 23,
    "医疗保健:诊所" -> 24,
    "地名地址:交通地名" -> 25,
    "地名地址:其它地名地址" -> 26,
    "地名地址:地名地址信息" -> 27,
    "地名地址:自然地名:其它自然地名" -> 28,
    "地名地址:自然地名:山" -> 29,
    "地名地址:自然地名:岛屿" -> 30,
    "地名地址:自然地名:河流" -> 31,
    "地名地址:自然地名:海湾海峡" -> 32,
    "地名地址:自然地名:湖泊" -> 33,
    "地名地址:行政地名" -> 34,
    "地名地址:道路名" -> 35,
    "地名地址:门牌信息" -> 36,
    "基础设施:交通设施:交通服务相关" -> 37,
    "基础设施:交通设施:公交线路" -> 38,
    "基础设施:交通设施:公交车站" -> 39,
    "基础设施:交通设施:其它交通设施" -> 40,
    "基础设施:交通设施:地铁站" -> 41,
    "基础设施:交通设施:地铁线路" -> 42,
    "基础设施:交通设施:港口码头" -> 43,
    "基础设施:交通设施:火车站" -> 44,
    "基础设施:交通设施:过境口岸" -> 45,
    "基础设施:交通设施:长途汽车站" -> 46,
    "基础设施:交通设施:飞机场" -> 47,
    "基础设施:公共设施:公共厕所" -> 48,
    "基础设施:公共设施:公用电话" -> 49,
    "基础设施:公共设施:其它公共设施" -> 50,
    "基础设施:公共设施:紧急避难场所" -> 51,
    "基础设施:其它基础设施" -> 52,
    "基础设施:道路附属:其它道路附属" -> 53,
    "基础设施:道路附属:收费站" -> 54,
    "基础设施:道路附属:服务区" -> 55,
    "娱乐休闲:KTV" -> 56,
    "娱乐休闲:其它娱乐休闲" -> 57,
    "娱乐休闲:剧场音乐厅:剧场" -> 58,
    "娱乐休闲:剧场音乐厅:音乐厅" -> 59,
    "娱乐休闲:咖啡厅" -> 60,
    "娱乐休闲:夜总会" -> 61,
    "娱乐休闲:度假疗养" -> 62,
    "娱乐休闲:户外活动:其它户外活动" -> 63,
    "娱乐休闲:户外活动:垂钓园" -> 64,
    "娱乐休闲:户外活动:拓展培训" -> 65,
    "娱乐休闲:户外活动:水上活动中心" -> 66,
    "娱乐休闲:户外活动:游乐场" -> 67,
    "娱乐休闲:户外活动:采摘园" -> 68,
    "娱乐休闲:户外活动:露营地" -> 69,
    "娱乐休闲:洗浴推拿足疗" -> 70,
    "娱乐休闲:游戏棋牌:其它游戏棋牌" -> 71,
    "娱乐休闲:游戏棋牌:博彩中心" -> 72,
    "娱乐休闲:游戏棋牌:桌面游戏" -> 73,
    "娱乐休闲:游戏棋牌:棋牌室" -> 74,
    "娱乐休闲:游戏棋牌:游戏厅" -> 75,
    "娱乐休闲:电影院" -> 76,
    "娱乐休闲:网吧" -> 77,
    "娱乐休闲:茶馆" -> 78,
    "娱乐休闲:迪厅" -> 79,
    "娱乐休闲:酒吧" -> 80,
    "房产小区:产业园区" -> 81,
    "房产小区:住宅区:住宅小区" -> 82,
    "房产小区:住宅区:其它住宅区" -> 83,
    "房产小区:住宅区:别墅" -> 84,
    "房产小区:住宅区:宿舍" -> 85,
    "房产小区:住宅区:社区中心" -> 86,
    "房产小区:其它房产小区" -> 87,
    "房产小区:商务楼宇" -> 88,
    "教育学校:中学" -> 89,
    "教育学校:其它教育学校" -> 90,
    "教育学校:培训" -> 91,
    "教育学校:大学" -> 92,
    "教育学校:小学" -> 93,
    "教育学校:幼儿园" -> 94,
    "教育学校:成人教育" -> 95,
    "教育学校:职业技术学校" -> 96,
    "文化场馆:会展中心" -> 97,
    "文化场馆:其它文化场馆" -> 98,
    "文化场馆:博物馆" -> 99,
    "文化场馆:图书馆" -> 100,
    "文化场馆:天文馆" -> 101,
    "文化场馆:展览馆" -> 102,
    "文化场馆:文化宫" -> 103,
    "文化场馆:档案馆" -> 104,
    "文化场馆:科技馆" -> 105,
    "文化场馆:美术馆" -> 106,
    "旅游景点:世界遗产" -> 107,
    "旅游景点:公园" -> 108,
    "旅游景点:其它旅游景点" -> 109,
    "旅游景点:动物园" -> 110,
    "旅游景点:国家级景点" -> 111,
    "旅游景点:城市广场" -> 112,
    "旅游景点:寺庙道观" -> 113,
    "旅游景点:教堂" -> 114,
    "旅游景点:植物园" -> 115,
    "旅游景点:水族馆" -> 116,
    "旅游景点:海滩" -> 117,
    "旅游景点:省级景点" -> 118,
    "旅游景点:纪念馆" -> 119,
    "旅游景点:风景名胜" -> 120,
    "机构团体:传媒机构" -> 121,
    "机构团体:公检法机构" -> 122,
    "机构团体:其它机构团体" -> 123,
    "机构团体:外国机构" -> 124,
    "机构团体:工商税务机构" -> 125,
    "机构团体:政府机关" -> 126,
    "机构团体:文艺团体" -> 127,
    "机构团体:民主党派" -> 128,
    "机构团体:社会团体" -> 129,
    "机构团体:科研机构" -> 130,
    "汽车:二手车交易市场" -> 131,
    "汽车:停车场" -> 132,
    "汽车:其它汽车" -> 133,
    "汽车:加油站:中石化" -> 134,
    "汽车:加油站:中石油" -> 135,
    "汽车:加油站:其它加油加气站" -> 136,
    "汽车:加油站:加气站" -> 137,
    "汽车:加油站:加油加气站" -> 138,
    "汽车:摩托车:其它摩托车" -> 139,
    "汽车:摩托车:摩托车服务相关" -> 140,
    "汽车:摩托车:维修" -> 141,
    "汽车:摩托车:销售" -> 142,
    "汽车:汽车俱乐部" -> 143,
    "汽车:汽车养护" -> 144,
    "汽车:汽车救援" -> 145,
    "汽车:汽车租赁" -> 146,
    "汽车:汽车维修" -> 147,
    "汽车:汽车配件销售" -> 148,
    "汽车:汽车销售" -> 149,
    "汽车:洗车场" -> 150,
    "汽车:车辆管理机构" -> 151,
    "汽车:驾校" -> 152,
    "生活服务:丧葬" -> 153,
    "生活服务:中介机构" -> 154,
    "生活服务:事务所" -> 155,
    "生活服务:信息咨询中心" -> 156,
    "生活服务:其它生活服务" -> 157,
    "生活服务:婚庆服务" -> 158,
    "生活服务:宠物服务:其它宠物服务" -> 159,
    "生活服务:宠物服务:宠物医院" -> 160,
    "生活服务:宠物服务:宠物商店" -> 161,
    "生活服务:宠物服务:宠物市场" -> 162,
    "生活服务:家政:保洁钟点工" -> 163,
    "生活服务:家政:其它家政" -> 164,
    "生活服务:家政:家电维修" -> 165,
    "生活服务:家政:开锁" -> 166,
    "生活服务:家政:搬家" -> 167,
    "生活服务:家政:月嫂保姆" -> 168,
    "生活服务:家政:管道疏通打孔" -> 169,
    "生活服务:家政:送水" -> 170,
    "生活服务:废品收购站" -> 171,
    "生活服务:彩票:彩票彩券销售点" -> 172,
    "生活服务:报刊亭" -> 173,
    "生活服务:招聘求职" -> 174,
    "生活服务:摄影冲印" -> 175,
    "生活服务:摄影冲印:个性写真" -> 176,
    "生活服务:旅行社" -> 177,
    "生活服务:洗衣店" -> 178,
    "生活服务:测字风水" -> 179,
    "生活服务:生活服务场所" -> 180,
    "生活服务:电力营业厅" -> 181,
    "生活服务:票务代售" -> 182,
    "生活服务:票务代售:公交及IC卡" -> 183,
    "生活服务:票务代售:其它票务代售" -> 184,
    "生活服务:票务代售:景点售票" -> 185,
    "生活服务:票务代售:汽车票代售" -> 186,
    "生活服务:票务代售:火车票代售" -> 187,
    "生活服务:票务代售:飞机票代售" -> 188,
    "生活服务:福利院养老院" -> 189,
    "生活服务:美容美发:其它美容美发" -> 190,
    "生活服务:美容美发:瘦身纤体" -> 191,
    "生活服务:美容美发:美发" -> 192,
    "生活服务:美容美发:美容SPA" -> 193,
    "生活服务:美容美发:美甲" -> 194,
    "生活服务:自来水营业厅" -> 195,
    "生活服务:通讯服务:中国电信营业厅" -> 196,
    "生活服务:通讯服务:中国移动营业厅" -> 197,
    "生活服务:通讯服务:中国网通营业厅" -> 198,
    "生活服务:通讯服务:中国联通营业厅" -> 199,
    "生活服务:通讯服务:中国铁通营业厅" -> 200,
    "生活服务:通讯服务:其它通讯服务" -> 201,
    "生活服务:邮局速递:速递" -> 202,
    "生活服务:邮局速递:邮局" -> 203,
    "美食:东南亚菜:其它东南亚菜" -> 204,
    "美食:东南亚菜:印度菜" -> 205,
    "美食:东南亚菜:泰国菜" -> 206,
    "美食:东南亚菜:越南菜" -> 207,
    "美食:中餐厅:上海菜" -> 208,
    "美食:中餐厅:东北菜" -> 209,
    "美食:中餐厅:云贵菜" -> 210,
    "美食:中餐厅:其它中餐厅" -> 211,
    "美食:中餐厅:北京菜" -> 212,
    "美食:中餐厅:南京菜" -> 213,
    "美食:中餐厅:台湾菜" -> 214,
    "美食:中餐厅:天津菜" -> 215,
    "美食:中餐厅:安徽菜" -> 216,
    "美食:中餐厅:山西菜" -> 217,
    "美食:中餐厅:川菜" -> 218,
    "美食:中餐厅:新疆菜" -> 219,
    "美食:中餐厅:民族菜" -> 220,
    "美食:中餐厅:江苏菜" -> 221,
    "美食:中餐厅:河南菜" -> 222,
    "美食:中餐厅:浙江菜" -> 223,
    "美食:中餐厅:淮扬菜" -> 224,
    "美食:中餐厅:湖北菜" -> 225,
    "美食:中餐厅:湘菜" -> 226,
    "美食:中餐厅:福建菜" -> 227,
    "美食:中餐厅:粤菜" -> 228,
    "美食:中餐厅:西北菜" -> 229,
    "美食:中餐厅:酒楼" -> 230,
    "美食:中餐厅:鲁菜" -> 231,
    "美食:其它美食" -> 232,
    "美食:农家菜" -> 233,
    "美食:冷饮店" -> 234,
    "美食:官府菜" -> 235,
    "美食:家常菜" -> 236,
    "美食:小吃快餐" -> 237,
    "美食:日韩菜:其它日韩菜" -> 238,
    "美食:日韩菜:日本料理" -> 239,
    "美食:日韩菜:韩国料理" -> 240,
    "美食:海鲜" -> 241,
    "美食:清真" -> 242,
    "美食:火锅" -> 243,
    "美食:烧烤" -> 244,
    "美食:特色中餐" -> 245,
    "美食:私家菜" -> 246,
    "美食:素食" -> 247,
    "美食:自助餐" -> 248,
    "美食:茶餐厅" -> 249,
    "美食:西餐:俄罗斯菜" -> 250,
    "美食:西餐:其它西餐" -> 251,
    "美食:西餐:地中海菜" -> 252,
    "美食:西餐:墨西哥菜" -> 253,
    "美食:西餐:巴西菜" -> 254,
    "美食:西餐:德国菜" -> 255,
    "美食:西餐:意大利菜" -> 256,
    "美食:西餐:拉美烧烤" -> 257,
    "美食:西餐:比萨" -> 258,
    "美食:西餐:法国菜" -> 259,
    "美食:西餐:牛排" -> 260,
    "美食:西餐:美国菜" -> 261,
    "美食:西餐:英国菜" -> 262,
    "美食:西餐:葡国菜" -> 263,
    "美食:面包甜点" -> 264,
    "购物:体育户外" -> 265,
    "购物:便利店" -> 266,
    "购物:其它购物" -> 267,
    "购物:农贸市场" -> 268,
    "购物:化妆品" -> 269,
    "购物:古玩字画" -> 270,
    "购物:商业步行街" -> 271,
    "购物:图书音像" -> 272,
    "购物:家具家居建材" -> 273,
    "购物:小商品市场" -> 274,
    "购物:拍卖典当行" -> 275,
    "购物:摄影器材" -> 276,
    "购物:数码家电" -> 277,
    "购物:文化用品" -> 278,
    "购物:旧货市场" -> 279,
    "购物:服饰鞋包" -> 280,
    "购物:母婴儿童" -> 281,
    "购物:烟酒专卖" -> 282,
    "购物:珠宝饰品" -> 283,
    "购物:眼镜店" -> 284,
    "购物:礼品" -> 285,
    "购物:综合商场" -> 286,
    "购物:自行车专卖" -> 287,
    "购物:花鸟鱼虫" -> 288,
    "购物:超市" -> 289,
    "购物:钟表店" -> 290,
    "运动健身:乒乓球馆" -> 291,
    "运动健身:保龄球馆" -> 292,
    "运动健身:健身中心" -> 293,
    "运动健身:其它运动健身" -> 294,
    "运动健身:台球馆" -> 295,
    "运动健身:壁球场" -> 296,
    "运动健身:橄榄球" -> 297,
    "运动健身:海滨浴场" -> 298,
    "运动健身:游泳馆" -> 299,
    "运动健身:溜冰" -> 300,
    "运动健身:滑雪" -> 301,
    "运动健身:瑜伽" -> 302,
    "运动健身:篮球场" -> 303,
    "运动健身:综合体育场馆" -> 304,
    "运动健身:网球场" -> 305,
    "运动健身:羽毛球馆" -> 306,
    "运动健身:舞蹈" -> 307,
    "运动健身:赛马场" -> 308,
    "运动健身:足球场" -> 309,
    "运动健身:跆拳道" -> 310,
    "运动健身:马术" -> 311,
    "运动健身:高尔夫场" -> 312,
    "酒店宾馆:公寓式酒店" -> 313,
    "酒店宾馆:其它酒店宾馆" -> 314,
    "酒店宾馆:农家院" -> 315,
    "酒店宾馆:度假村" -> 316,
    "酒店宾馆:旅馆招待所" -> 317,
    "酒店宾馆:星级酒店" -> 318,
    "酒店宾馆:经济型酒店" -> 319,
    "酒店宾馆:酒店宾馆" -> 320,
    "酒店宾馆:青年旅社" -> 321,
    "银行金融:保险公司" -> 322,
    "银行金融:其它银行金融" -> 323,
    "银行金融:自动提款机" -> 324,
    "银行金融:证券公司" -> 325,
    "银行金融:财务公司" -> 326,
    "银行金融:银行" -> 327
  )
}
