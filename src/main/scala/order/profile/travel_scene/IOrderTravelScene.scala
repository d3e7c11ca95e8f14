package order.profile.travel_scene

import java.util.regex.Pattern

import distance.GPSUtility
import file.FileTool
import global_constants.GlobalConstants
import gardano.HiveNullDataUtility
import log.SimpleLogger
import order.profile.business.IJob
import order.profile.constant.OrderProfileConstants
import order.profile.tools.{DataProcessUtility, OrderContext}
import order.profile.travel_scene.bean.{OrderTravelSceneBean, POIBean}
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable.{ArrayBuffer, HashMap}

/**
  * Used for business of travel scene
  */
abstract class IOrderTravelScene extends Serializable with IJob{
  private var scPOITypeSceneHash = HashMap[String,String]()
  private var scSceneLvele1to2Hash = HashMap[String,String]()
  private var scSceneRuleHash = HashMap[String,HashMap[String,String]]()

  /**
    * return the sql for accessing to hive
    * @param dataDate
    * @return
    */
  protected def getSQL(dataDate:String):String

  /**
    * return table column names
    * @return
    */
  override def getColNames(): List[String] = {
    //return the column names by select sql(hive)
    List[String]("orderID", "startingPOIType", "destPOIType")
  }

  /**
    * deal with data source from hive, including the steps from data formatting, business implementation to
    * processing result output
    * @param sc
    * @param hiveContext
    * @param context
    * @return  the string to be written back to HIVE
    */
  override def fillData(sc:SparkContext, hiveContext:HiveContext, context: OrderContext):RDD[String]={
    /**
      *
      * Step 1. load POI type to Scene map file
      *
      */
    SimpleLogger.info("加载POI类型到场景名称的映射")
    initSceneMap(sc, context)
    // initSceneMap must run before any matching; an empty POI map would leave every scene
    // unidentified.
    assert(scPOITypeSceneHash.size>0, "Please input POI type map Config file")

    /**
      *
      * Step 2. load poi data
      *
      */
    SimpleLogger.info("加载POI数据")
    val poiRDD = loadPOI(sc, context.getProp.getProperty("poi_bank_hdfs_path"))

    /**
      *
      * Step 3. Preparing order data from HIVE table
      *
      */
    SimpleLogger.info("取订单数据")
    val sql = getSQL(context.getParams().dataDate)
    SimpleLogger.info(sql)

    var orderDataRDD = hiveContext.sql(sql).map(cols => colsToBean(cols))
    // Orders without a week are dropped, because setSceneByRule calls week.toInt.
    orderDataRDD = orderDataRDD.filter(order => !order.week.equals(GlobalConstants.HIVE_NULL_STRING))

    /**
      *
      * Step 4. Match POI type for starting point
      *
      */
    SimpleLogger.info("为起点设置POI类型和出行场景")
    val startMatchPOI = orderDataRDD.map(orderBean => {
      // generate the key for order table
      val cityID = orderBean.cityID
      // Order names pass through the same titleFormat as POI titles, so both sides build the key
      // "<cityID>_<title>" the same way.
      val startingName = titleFormat(orderBean.startingName)
      val key = (cityID+"_"+startingName).trim()
      (key, orderBean)
    }).leftOuterJoin(poiRDD).map(orderKV => {
      val orderBean = orderKV._2._1
      val poiBeans = orderKV._2._2
      matchPOIType(orderBean, poiBeans, true)
    })

    /**
      *
      * Step 5. Match POI type for destination
      *
      */
    SimpleLogger.info("为终点设置POI类型和出行场景")
    val orderMatchPOIRDD = startMatchPOI.map(orderBean => {
      // The destination key uses toCityID, not cityID, since the destination may lie in another
      // city.
      val cityID = orderBean.toCityID
      val destName = titleFormat(orderBean.destName)
      val key = (cityID+"_"+destName).trim()
      (key, orderBean)
    }).leftOuterJoin(poiRDD).map(orderKV => {
      val orderBean = orderKV._2._1
      val poiBeans = orderKV._2._2
      matchPOIType(orderBean, poiBeans, false)
    })

    // statistics the POI identification
    val totalNumm = orderMatchPOIRDD.count()
    SimpleLogger.info("总订单数:"+totalNumm)
    var nullNum = orderMatchPOIRDD.filter(orderBean => orderBean.startingPOIType.equals(GlobalConstants.HIVE_NULL_STRING)).count()
    // If there are no orders, totalNumm is 0 and the logged rate is NaN.
    SimpleLogger.info("起点POI类型未识别出:"+nullNum+",未识别率:"+nullNum*1.0/totalNumm)

    nullNum = orderMatchPOIRDD.filter(orderBean => orderBean.destPOIType.equals(GlobalConstants.HIVE_NULL_STRING)).count()
    SimpleLogger.info("终点POI类型未识别出:"+nullNum+",未识别率:"+nullNum*1.0/totalNumm)

    val startSceneNameNULLRDD = orderMatchPOIRDD.filter(orderBean => orderBean.startingSceneName.equals(GlobalConstants.HIVE_NULL_STRING)).
      map( orderBean => {
        // This key must use the same 4-place form as the "lng#lat" keys of the lbs file, or no
        // join row matches.
        val lng = GPSUtility.subLngLat(orderBean.startingLng, 4)
        val lat = GPSUtility.subLngLat(orderBean.startingLat, 4)
        (lng + "#" + lat , orderBean )
      })
    SimpleLogger.info("需要进一步根据起点的坐标识别起点的POI类型的订单数是:"+ startSceneNameNULLRDD.count())

    val destSceneNameNULLRDD = orderMatchPOIRDD.filter(orderBean => orderBean.destSceneName.equals(GlobalConstants.HIVE_NULL_STRING)).
      map(orderBean => {
        val lng = GPSUtility.subLngLat(orderBean.destLng, 4)
        val lat = GPSUtility.subLngLat(orderBean.destLat, 4)
        (lng + "#" + lat , orderBean)
      })
    SimpleLogger.info("需要进一步根据目的地坐标识别终点的POI类型的订单数是:"+destSceneNameNULLRDD.count())

    /**
      *
      * Step 6. load the lbs data (lng#lat \t POI type)
      *
      */
    val lbsDataPath = context.getProp().getProperty("poi_lbs_hdfs_path")
    SimpleLogger.info("加载抓取的lbs数据: "+lbsDataPath)
    val addPOIRDD = sc.textFile(lbsDataPath).map(info =>{
      val strs = info.split("\t")
      (strs(0), strs(1))
    })

    // GPS keys of the orders whose scene is still unknown
    val startLngLatRDD = startSceneNameNULLRDD.map( paird => (paird._1, 1))
    val destLngLatRDD = destSceneNameNULLRDD.map( paird => (paird._1, 1))
    // Only the GPS keys matter here, used as a set; the map values are unused. Filtering the lbs
    // data to these keys keeps the next two joins small.
    val scGPS = sc.broadcast(startLngLatRDD.union(destLngLatRDD).collectAsMap())
    // keep only the lbs data of those GPS keys
    val validAddPOIRDD = addPOIRDD.filter( addPOI => scGPS.value.contains(addPOI._1)).cache()


    /**
      *
      * Step 7. Set scene type for the remaining starting points without scene type
      *
      */
    SimpleLogger.info("进一步设置起点的场景")
    val startGPSRDD = orderMatchPOIRDD.map(order =>{
      val lng = GPSUtility.subLngLat(order.startingLng, 4)
      val lat = GPSUtility.subLngLat(order.startingLat, 4)
      (lng+"#"+lat, order)
    })

    val startAddPOISceneRDD = startGPSRDD.leftOuterJoin(validAddPOIRDD).map(dataPair  =>{
      val orderBean = dataPair._2._1
      val poiInfo = dataPair._2._2
      // only process the order which can not get scene name
      if(orderBean.startingSceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
        var tmpPOITypeName = GlobalConstants.HIVE_NULL_STRING
        var tmpSceneName = GlobalConstants.HIVE_NULL_STRING
        poiInfo match {
          case Some(poiType) => {
            tmpSceneName = scPOITypeSceneHash.getOrElse(poiType, GlobalConstants.HIVE_NULL_STRING)
            tmpPOITypeName = poiType

          }
          case None => None
        }
        // The lbs type is applied only if it maps to a scene. Otherwise the earlier (null) POI
        // type is kept.
        if(!tmpSceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
          orderBean.startingPOIType = tmpPOITypeName
          orderBean.startingSceneName = tmpSceneName
        }
      }
      orderBean
    })

    /**
      *
      * Step 8. Set scene type for the remaining destination points without scene type
      *
      */
    SimpleLogger.info("进一步设置目的地场景")
    val destGPSRDD = startAddPOISceneRDD.map(order =>{
      val lng = GPSUtility.subLngLat(order.destLng, 4)
      val lat = GPSUtility.subLngLat(order.destLat, 4)
      (lng+"#"+lat, order)
    })
    val mergedDataRDD = destGPSRDD.leftOuterJoin(validAddPOIRDD).map(dataPair =>{
      val orderBean = dataPair._2._1
      val poiInfo = dataPair._2._2
      // only process the order which can not get scene name
      if(orderBean.destSceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
        var tmpPOITypeName = GlobalConstants.HIVE_NULL_STRING
        var tmpSceneName = GlobalConstants.HIVE_NULL_STRING
        poiInfo match {
          case Some(poiType) => {
            tmpSceneName = scPOITypeSceneHash.getOrElse(poiType, GlobalConstants.HIVE_NULL_STRING)
            tmpPOITypeName = poiType

          }
          case None => None
        }
        if(!tmpSceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
          orderBean.destPOIType = tmpPOITypeName
          orderBean.destSceneName = tmpSceneName
          // Only destinations filled from lbs data get the GPS flag; starting points have no flag.
          orderBean.sceneFlag =  OrderProfileConstants.SCENE_NAME_IDENTIFY_FLAG_GPS_STATUS
        }
      }
      orderBean
    })

    /**
      *
      * Step 9. Statistics
      *
      */
    val mergedSize = mergedDataRDD.count()
    SimpleLogger.info("Total RDD num:"+totalNumm+",total num after merged:"+mergedSize)
    // A GPS key with several lbs lines makes the joins above duplicate orders. Any size change
    // aborts the job, and the caller gets null instead of an RDD.
    if(mergedSize != totalNumm){
      return null
    }

    nullNum = mergedDataRDD.filter(orderBean => orderBean.startingSceneName.equals(GlobalConstants.HIVE_NULL_STRING)).count()
    SimpleLogger.info("最终起点未识别出场景的订单数:"+nullNum+",未识别率:"+nullNum*1.0/totalNumm)

    nullNum = mergedDataRDD.filter(orderBean => orderBean.destSceneName.equals(GlobalConstants.HIVE_NULL_STRING)).count()
    SimpleLogger.info("最终终点未识别出场景的订单数:"+nullNum+",未识别率:"+nullNum*1.0/totalNumm)

    val sceneRDD = mergedDataRDD.map(orderBean => setSceneByRule(orderBean))

    // Store the scene result
    SimpleLogger.info("正在计算出行场景")
    SimpleLogger.info("Saving scene to : " + context.getParams().sceneHdfsPath)
    // This writes 48 output files regardless of input size.
    sceneRDD.map(order => order.toSceneString).repartition(48).saveAsTextFile(context.getParams().sceneHdfsPath)

    sceneRDD.map(order => order.toString())
  }

  /**
    * set the scene level names of the order by the scene rules of its destination scene
    * @param order
    * @return
    */
  def setSceneByRule(order:OrderTravelSceneBean):OrderTravelSceneBean ={
    val scName = order.destSceneName
    // Destinations with no scene or "other" get "other" at every level and a null attribute.
    if(scName.equals(GlobalConstants.HIVE_NULL_STRING) ||scName.equals((OrderProfileConstants.SCENE_NAME_OTHER))){
      order.destSceneName = OrderProfileConstants.SCENE_NAME_OTHER
      order.sceneLevel1Name = OrderProfileConstants.SCENE_NAME_OTHER
      order.sceneLevel2Name = OrderProfileConstants.SCENE_NAME_OTHER
      order.sceneLevel3Name = OrderProfileConstants.SCENE_NAME_OTHER
      order.sceneAttribute = GlobalConstants.HIVE_NULL_STRING
    }else {
      // empty rules if this scene is not defined in the config file
      val rules = scSceneRuleHash.getOrElse( scName, new HashMap[String, String]())
      // get time frame keys from rules
      val sortedTimeFrame = parseTimeFromKey(rules.keySet.toList)
      val startingSceneName = order.startingSceneName
      var sceneLevelStr = ""
      var keyWt = ""
      // Lookup order is "all#all", then "<startScene>#all", then "other#all". Time-frame rules are
      // tried only when none of these exists.
      if(rules.contains("all#all")) {
        sceneLevelStr = rules.getOrElse("all#all","")
      }else if(rules.contains(startingSceneName+ "#all")){
        sceneLevelStr = rules.getOrElse(startingSceneName+ "#all", "")
      }else if(rules.contains("other#all")){
        sceneLevelStr = rules.getOrElse("other#all","")
      }
      if(sceneLevelStr.trim().length <= 0){
        val weekValue = order.week.toInt
        val timeValue = order.hour.toInt

        sortedTimeFrame.foreach(key =>{
          val p = key.split(",")
          val weeks = p(0).split("-")
          val times = p(1).split("-")
          // Week bounds are inclusive at both ends and hour bounds exclude the end; hour is the
          // HHMM integer from getHourFromStr, so "1-5,700-930" matches week 3 at "0830" (830) but
          // not at "0930". When several frames match, the one visited last in the Set wins, and
          // that order is unspecified.
          if(weekValue>=weeks(0).toInt && weekValue<=weeks(1).toInt && timeValue>=times(0).toInt && timeValue<times(1).toInt){
            keyWt = "["+key+"]"
          }

          if(keyWt.trim.length>0 && rules.contains(startingSceneName+"#"+keyWt)){
            sceneLevelStr = rules.getOrElse(startingSceneName+"#"+keyWt,"")
          }
        })
        if(sceneLevelStr.trim().length<=0 && rules.contains(startingSceneName+"#other")){
          sceneLevelStr = rules.getOrElse(startingSceneName+"#other","")
        }
        if(sceneLevelStr.trim().length<=0 && keyWt.trim.length>0 && rules.contains("other"+"#"+keyWt)){
          sceneLevelStr = rules.getOrElse("other"+"#"+keyWt,"")
        }
        if(sceneLevelStr.trim.length<=0){
          sceneLevelStr = rules.getOrElse("other#other","")
        }
      }

      // The rule reached here must hold at least three tab-separated fields (level 2, level 3,
      // attribute). If none was found and there is no "other#other" rule, the split yields one
      // empty element and levelNames(1) throws.
      val levelNames = sceneLevelStr.split("\t")
      // The 1-to-2 map file is "level1\tlevel2", so it is keyed by level 2 and gives back level 1.
      // An unknown level 2 yields an empty string.
      order.sceneLevel1Name = scSceneLvele1to2Hash.getOrElse(levelNames(0), "")
      order.sceneLevel2Name = levelNames(0)
      order.sceneLevel3Name = levelNames(1)
      order.sceneAttribute = levelNames(2)
    }
    order
  }

  /**
    * get formatted time frame from the keys
    * @param keys the key is like "scene_name#[week_begin-week_end,hour_begin-hour_end]"
    * @return set of time frame
    */
  def parseTimeFromKey(keys:List[String]):Set[String] = {
    val buf = ArrayBuffer[String]()
    for(key <- keys){
      val p = key.split("#")
      val timeFrame = p(1)
      if(timeFrame.startsWith("[")){
        // This strips the brackets: "Mall#[6-7,1000-2200]" gives "6-7,1000-2200". Every key must
        // contain "#"; all keys built by loadSceneRuleConfig do.
        buf.append(timeFrame.substring(1,timeFrame.length-1))
      }
    }
    // Being a Set, equal frames from different starting scenes collapse into one, and iteration
    // order is not the file order.
    buf.toSet
  }
  /**
    * set the maps which used for scene identification
    * @param sc  Spark Context
    * @param context  context parameters
    */
  def initSceneMap(sc:SparkContext, context: OrderContext): Unit = {

    val mapConfigName = context.getProp().getProperty(OrderProfileConstants.CONF_MAP_FILE)
    assert(mapConfigName!=null && mapConfigName.trim.length>0)

    val configHash = loadMapFileConifg(mapConfigName)
    // On the driver, value returns the map itself. It reaches executors as a field of this
    // Serializable object, captured by the closures that call these methods.
    scPOITypeSceneHash =  sc.broadcast(configHash).value

    // scene name 1 level to 2 level
    val sceneOneToTwoLevelConfigName = context.getProp().getProperty(OrderProfileConstants.CONF_SCENE_1_2_LEVEL_MAP_FILE)
    assert(sceneOneToTwoLevelConfigName!=null && sceneOneToTwoLevelConfigName.trim.length>0)
    val sceneLevelOneToTwoHash = loadMapFileConifg(sceneOneToTwoLevelConfigName)
    scSceneLvele1to2Hash = sc.broadcast(sceneLevelOneToTwoHash).value

    // scene rule
    val sceneRuleFile = context.getProp.getProperty(OrderProfileConstants.CONF_SCENE_RULE_FILE)
    assert(sceneRuleFile!=null && sceneRuleFile.trim.length>0)
    val ruleHash = loadSceneRuleConfig(sceneRuleFile)
    scSceneRuleHash = sc.broadcast(ruleHash).value
  }

  /**
    * convert  a row (select from hive) into a OrderTravelSceneBean with some necessary data formatting
    * @param cols one row selected from hive
    * @return
    */
  def colsToBean(cols:Row):OrderTravelSceneBean={
    val orderBean = new OrderTravelSceneBean()
    orderBean.orderID = HiveNullDataUtility.setValueWhenNull(cols(0))
    orderBean.week = HiveNullDataUtility.setValueWhenNull(cols(1))
    // The time column is not null-checked like the others, so a null here throws. Column positions
    // 0 to 14 must match the select order in getSQL.
    orderBean.hour = getHourFromStr(cols(2).toString)
    orderBean.cityID = HiveNullDataUtility.setValueWhenNull(cols(3))
    orderBean.startingLng = HiveNullDataUtility.setValueWhenNull(cols(4))
    orderBean.startingLat = HiveNullDataUtility.setValueWhenNull(cols(5))
    orderBean.startingName = DataProcessUtility.formatAddress(HiveNullDataUtility.setValueWhenNull(cols(6)))
    orderBean.destLng = HiveNullDataUtility.setValueWhenNull(cols(7))
    orderBean.destLat = HiveNullDataUtility.setValueWhenNull(cols(8))
    orderBean.destName = DataProcessUtility.formatAddress(HiveNullDataUtility.setValueWhenNull(cols(9)))
    orderBean.toCityID = HiveNullDataUtility.setValueWhenNull(cols(10))
    orderBean.homeLng = HiveNullDataUtility.setValueWhenNull(cols(11))
    orderBean.homeLat = HiveNullDataUtility.setValueWhenNull(cols(12))
    orderBean.companyLng = HiveNullDataUtility.setValueWhenNull(cols(13))
    orderBean.companyLat = HiveNullDataUtility.setValueWhenNull(cols(14))

    orderBean
  }

  /**
    * get hour and minute part from time
    * @param ts the format is like '2011-11-11 11:11:11'
    * @return the hour and minute parts joined, 1111 in the example above
    */
  def getHourFromStr(ts:String):String ={
    // "2011-11-11 11:11:11" gives "1111". A value without a space throws at index 1.
    val timePart = ts.split(" ")(1).split(":")
    timePart.slice(0,2).mkString("")
  }

  /**
    * identify the POI type of the order.
    * @param orderBean order info
    * @param poiBeans POI collection which have the same name value.
    * @param isStart whether to match the starting point, else the destination.
    * @return  OrderTravelSceneBean with POI type
    */
  def matchPOIType(orderBean:OrderTravelSceneBean, poiBeans:Option[Iterable[POIBean]],  isStart:Boolean):OrderTravelSceneBean = {
    // match the minimum distance POI in one batch
    var poiType = GlobalConstants.HIVE_NULL_STRING
    poiBeans match {
      case Some(value) => {
        var minDistance = 9999.0
        var lat1 = ""
        var lng1 = ""
        // distinguish starting point or destination
        if (isStart) {
          lat1 = orderBean.startingLat
          lng1 = orderBean.startingLng
        } else {
          lat1 = orderBean.destLat
          lng1 = orderBean.destLng
        }
        value.foreach(poiBean => {
          val lat2 = poiBean.lat
          val lng2 = poiBean.lng
          val d = GPSUtility.calDistance(lat1, lng1, lat2, lng2)
          // Negative distances are skipped, and a POI 9999 or more away is never chosen. Among
          // POIs sharing a city and title, the nearest one wins.
          if (d < minDistance && d >= 0.0) {
            minDistance = d
            // use the type after reclassification firstly.
            poiType = if(HiveNullDataUtility.checkIsNull(poiBean.rePOIType)) poiBean.poiType else poiBean.rePOIType
          }
        })
      }
      case None => None
    }
    // Set back to bean
    if(isStart){
      orderBean.startingPOIType = poiType
      orderBean.startingSceneName = matchStartingSceneName(orderBean)
    }else{
      orderBean.destPOIType = poiType
      val scene = matchDestSceneName(orderBean)
      orderBean.destSceneName = scene._1
      orderBean.sceneFlag = scene._2
    }
    orderBean
  }

  /**
    * identify the scene name of the starting point
    * @param orderBean
    * @return
    */
  def matchStartingSceneName(orderBean:OrderTravelSceneBean):String={
    var sceneName = GlobalConstants.HIVE_NULL_STRING
    // classify company
    val companyDistance = GPSUtility.calDistance(orderBean.startingLat,orderBean.startingLng,orderBean.companyLat,orderBean.companyLng)
    // Company proximity takes precedence over any POI type match.
    if(companyDistance <= OrderProfileConstants.MAX_DISTANCE_FROM_COMPANY && companyDistance >= 0.0){
      sceneName = OrderProfileConstants.START_FROM_COMPANY_SCENE_NAME
    }
    // you can add other rules in there

    if(sceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
      // trim() is necessary
      val tmpPoiType = orderBean.startingPOIType.trim()
      sceneName = scPOITypeSceneHash.getOrElse(tmpPoiType, GlobalConstants.HIVE_NULL_STRING)
    }
    sceneName
  }

  /**
    * identify the scene name and the identify flag of the destination
    * @param orderBean
    * @return
    */
  def matchDestSceneName(orderBean:OrderTravelSceneBean):(String, String)={
    var sceneName = GlobalConstants.HIVE_NULL_STRING
    var flag = OrderProfileConstants.SCENE_NAME_IDENTIFY_FLAG_INIT_STATUS
    // classify home
    val homeDistance = GPSUtility.calDistance(orderBean.destLat,orderBean.destLng, orderBean.homeLat, orderBean.homeLng)
    // Home is checked before company, so a destination within range of both counts as home.
    if(homeDistance <= OrderProfileConstants.MAX_DISTANCE_H_C && homeDistance >= 0.0){
      sceneName = OrderProfileConstants.POI_CATEGORY_MAP_NAME_HOME
      flag = OrderProfileConstants.SCENE_NAME_IDENTIFY_FLAG_HC_STATUS
    }

    //classify company
    if(sceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
      val companyDistance = GPSUtility.calDistance(orderBean.destLat,orderBean.destLng,orderBean.companyLat,orderBean.companyLng)
      if(companyDistance <= OrderProfileConstants.MAX_DISTANCE_H_C && companyDistance >= 0.0){
        sceneName = OrderProfileConstants.POI_CATEGORY_MAP_NAME_COMPANY
        flag = OrderProfileConstants.SCENE_NAME_IDENTIFY_FLAG_HC_STATUS
      }
    }

    if(sceneName.equals(GlobalConstants.HIVE_NULL_STRING)){
      // trim() is necessary
      val tmpPoiType = orderBean.destPOIType.trim
      sceneName = scPOITypeSceneHash.getOrElse(tmpPoiType, GlobalConstants.HIVE_NULL_STRING)
      // The flag is reset to INIT whenever the scene comes from the POI type mapping.
      flag = OrderProfileConstants.SCENE_NAME_IDENTIFY_FLAG_INIT_STATUS
    }
    (sceneName, flag)
  }

  /**
    * Load the POI bank data into memory(add title process).
    * The file format: CITY_ID	LAT	LNG	NAME	ADDRESS	TYPE_ID	TYPE	WEIGHT	TAG
    * @param sc  spark context
    * @param poiBankDataHDFSPath  the poi data from map
    * @return  RDD of POI data
    */
  def loadPOI(sc:SparkContext, poiBankDataHDFSPath:String):RDD[(String, Iterable[POIBean])]={
    // Only lines with exactly 14 tab fields, empty ones included, are kept. Field 1 is latitude
    // and field 2 is longitude.
    val poiRDD = sc.textFile(poiBankDataHDFSPath).filter(line => line.split("\t", -1).length == 14)
    poiRDD.map(line=>{
      var bean = new POIBean
      val parts = line.split("\t", -1)
      bean.cityID = parts(0)
      // title format
      bean.title = titleFormat(parts(3))
      bean.poiType = parts(5)
      bean.lng = parts(2)
      bean.lat = parts(1)
      bean.rePOIType = parts(12)
      val key = (bean.cityID+"_"+bean.title).trim
      (key,bean)
    }).groupByKey().repartition(sc.defaultParallelism)
  }

  /**
    * remove the characters up to the last character "|" and inside bracket "()".
    * @param title
    * @return
    */
  def titleFormat(title: String):String={
    var result: String = ""
    // 1. remove data up to the last character "|"
    val verticalRe = Pattern.compile("(.*)\\|")
    // 2. remove data inside bracket
    val bracketRe = Pattern.compile("([(]+.*?[)]+)")
    // The greedy pattern removes everything through the last "|", and the second pattern removes
    // parenthesised parts. "A|B|C(East)" becomes "C".
    result = verticalRe.matcher(title).replaceAll("")
    result = bracketRe.matcher(result).replaceAll("")
    result
  }

  /**
    * load a tab separated map file, each line is "value	key"
    * @param fileName
    * @return
    */
  def loadMapFileConifg(fileName:String):HashMap[String,String]={
    val contents = new FileTool().readFileByLine(fileName)
    val configHash = new HashMap[String,String]()
    if(contents.size()>0){
      import scala.collection.JavaConversions._
      for(line <- contents){
        // the second column is the key, the first one the value
        val parts = line.split("\t")
        // Lines need at least two tab fields, or parts(1) throws. A repeated key keeps the later
        // line's value.
        configHash.put(parts(1).trim, parts(0).trim)
      }
    }
    configHash
  }

  def loadSceneRuleConfig(fileName:String):HashMap[String,HashMap[String,String]]={
    val contents = new FileTool().readFileByLine(fileName)
    val ruleHash = new HashMap[String,HashMap[String,String]]()
    if(contents.size()>0){
      import scala.collection.JavaConversions._
      for(line <- contents){
        val parts = line.split("\t")
        // top key
        val topKey = parts(0)
        // secondLevelKey = startingSceneName#[weekValue-weekValue,timeValue-timeValue]
        val secondLevelKey = parts(1)+"#"+parts(2)
        val lastContentStr = parts.slice(3,parts.length).mkString("\t")
        // check if the top key exist
        val innerHash = ruleHash.getOrElse(topKey, new HashMap[String,String]())
        innerHash.put(secondLevelKey,lastContentStr)
        ruleHash.put(topKey,innerHash)
      }
    }
    ruleHash
  }
}
