/*
 * Builds one POI preference row per passenger for one day. calTripPurpose reads a set of text
 * files for each product, turns each line into a TripPurposeBean keyed by pid through colsToBean,
 * and unions the results. It then groups by pid, merges six count maps across all of that
 * passenger's beans, and joins them into one separator-delimited string.
 */
package passenger.profile.stable.passenger_resident_city.trip_purpose

import datetime.DateTimeTool
import global_constants.GlobalConstants._
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import passenger.profile.stable.passenger_resident_city.beans.TripPurposeBean
import passenger.profile.stable.passenger_resident_city.constant.TripPurposeConstants
import brabetra.PoiHashUtility._

import scala.collection.mutable.HashMap

class PassengerTripPOI extends Serializable{

  /**
    * 功能：读取各产品线的行程POI文件并按乘客汇总
    * 输入：SparkContext、日期(yyyyMMdd)
    * 输出：RDD[(pid,poiStr)] --- key-value
    */
  def calTripPurpose(sc: SparkContext,vdate: String): RDD[(String, String)] = {

    val products = TripPurposeConstants.PRODUCT_LIST_NAME

    // Null means no product has been read yet, so the first RDD is taken as is and each later one
    // is unioned onto it.
    var rddDatas:RDD[(String,TripPurposeBean)] = null

    // The yyyyMMdd input becomes a yyyy/MM/dd directory suffix, e.g. 20190105 becomes 2019/01/05.
    val hiveDate = DateTimeTool.getPartitionDate(vdate,"yyyyMMdd","yyyy/MM/dd")

    for (name <- products) {
      //数据源
      val filePath=s"/user/rd/dm/ods/passenger/trip_poi/${name}/${hiveDate}"
      val tmpRDD = sc.textFile(filePath).map(obj => {
        val bean = colsToBean(obj.split(HIVE_COL_SPLIT_CHAR))
        (bean.pid,bean)
      })
      if(rddDatas == null){
        rddDatas = tmpRDD
      }else{
        rddDatas = rddDatas.union(tmpRDD)
      }
    }

    // groupByKey collects every bean for a pid from all products before the maps are merged.
    rddDatas.groupByKey().map{
      case(pid,beans) =>
        //合并该乘客所有记录的POI偏好
        var allSHash = new HashMap[String, Int]()
        var allDHash = new HashMap[String, Int]()
        var allSceneHash = new HashMap[String, Int]()
        var sHash = new HashMap[String, Int]()
        var dHash = new HashMap[String, Int]()
        var sceneHash = new HashMap[String, Int]()
        for(bean <- beans){
          allSHash = hashADD(allSHash,strToHash(bean.allSMap))
          allDHash = hashADD(allDHash,strToHash(bean.allDMap))
          allSceneHash = hashADD(allSceneHash,strToHash(bean.allSceneMap))
          sHash = hashADD(sHash,strToHash(bean.sMap))
          dHash = hashADD(dHash,strToHash(bean.dMap))
          sceneHash = hashADD(sceneHash,strToHash(bean.sceneMap))
        }
        // Output columns follow the order allS, allD, allScene, s, d, scene, each rendered with a
        // limit argument of 10.
        val poiStr = List(hashToStrWithSort(allSHash,10)
          ,hashToStrWithSort(allDHash,10)
          ,hashToStrWithSort(allSceneHash,10)
          ,hashToStrWithSort(sHash,10)
          ,hashToStrWithSort(dHash,10)
          ,hashToStrWithSort(sceneHash,10)
        ).mkString(HIVE_COL_SPLIT_CHAR)

        (pid,poiStr)
    }
  }

  /**
   * Only columns 0, 3, 4, 5, 7, 8 and 9 are read, so columns 1, 2 and 6 are ignored; a row with
   * fewer than ten fields throws ArrayIndexOutOfBoundsException.
   */
  def colsToBean(cols:Array[String]):TripPurposeBean = {
    val bean = new TripPurposeBean()
    bean.pid = cols(0)
    bean.allSMap = cols(3)
    bean.allDMap = cols(4)
    bean.allSceneMap = cols(5)
    bean.sMap = cols(7)
    bean.dMap = cols(8)
    bean.sceneMap = cols(9)
    bean
  }

}
