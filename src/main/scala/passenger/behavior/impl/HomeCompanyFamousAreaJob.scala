/*
 * Adds the famous area, district code and city id to each passenger's home, company and residence
 * coordinates read from Hive. It snaps every coordinate with GPSUtility.subLngLat(…, 3) and joins
 * on a "lng#lat" key against a reference text file. getBehaviorData runs the flow:
 * loadFamousAndDistrict builds the keyed reference RDD, getHomeCompanyResidenceSqL fills the SQL
 * template, and colsToBean maps rows to beans. Three left outer joins then call matchFamousValue
 * with "h", "c" and "r". Each pass works on the beans emitted by the previous one, so the fields
 * set earlier survive to the final toString.
 */
package passenger.behavior.impl

import datetime.DateTimeTool
import distance.GPSUtility
import global_constants.GlobalConstants
import gardano.HiveNullDataUtility
import log.SimpleLogger
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row
import org.apache.spark.SparkContext
import passenger.behavior.bean.{FamousDistrictBean, HomeCompanyBean}
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWithFunctions}
import passenger.behavior.tools.BehaviorContext

/**
  * @description: 乘客的家、公司的商圈、行政区、城市信息
  */
class HomeCompanyFamousAreaJob extends Job {
  /**
    * 获取乘客的家、公司、常驻地的商圈、行政区信息、城市id
    *
    * @param context
    * @param sc
    * @return
    */
  override def getBehaviorData(context: BehaviorContext, sc: SparkContext): RDD[String] = {

    try {
      SimpleLogger.info("开始处理乘客家、公司商圈数据")
      // 加载商圈数据
      SimpleLogger.info("加载商圈和行政区")
      val famousRefineFile: String = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_FAMOUS_AREA_FILE)
      // Cached because this RDD is joined three times below; without it, each join would reread
      // and regroup the text file.
      val famousRDD: RDD[(String, FamousDistrictBean)] = loadFamousAndDistrict(sc, famousRefineFile).cache()

      val hiveContext = new HiveContext(sc)
      // 获取家、公司、常驻地 经纬度数据
      SimpleLogger.info("映射乘客家、公司 商圈数据")
      val sqlFileName: String = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_SQL_FILE_NAME_HOME_COMPANY_RESIDENCE)
      val sql: String = getHomeCompanyResidenceSqL(sqlFileName, context.getParams.dataDate)
      SimpleLogger.info(sql)
      val frameData = hiveContext.sql(sql)
      // The query's select list must supply pid and then the home, company and residence lng/lat
      // pairs in the order colsToBean reads them.
      val rddData: RDD[HomeCompanyBean] = frameData.map(cols => colsToBean(cols)) // 数据转化为rdd

      SimpleLogger.info("设置家的商圈,行政区,城市id")

      // The key must be built exactly as in loadFamousAndDistrict: three-place snap, longitude
      // first, "#" separator. Otherwise no key matches. leftOuterJoin keeps passengers without a
      // match, and they get None.
      val rddH: RDD[HomeCompanyBean] = rddData.map(bean => {
        val lng = GPSUtility.subLngLat(bean.homeLng, 3)
        val lat = GPSUtility.subLngLat(bean.homeLat, 3)
        (lng + "#" + lat, bean)
      })
        .leftOuterJoin(famousRDD)
        .map{case (key, (homeBean, famousBean)) => matchFamousValue(homeBean, famousBean, "h")}

      SimpleLogger.info("设置公司的商圈,行政区,城市id")
      // Reads the beans produced by the home pass, so the home fields are already filled when the
      // company fields are added.
      val rddHC: RDD[HomeCompanyBean] = rddH.map(bean => {
        val lng = GPSUtility.subLngLat(bean.companyLng, 3)
        val lat = GPSUtility.subLngLat(bean.companyLat, 3)
        (lng + "#" + lat, bean)
      })
        .leftOuterJoin(famousRDD)
        .map{case (key, (homeBean, famousBean)) => matchFamousValue(homeBean, famousBean, "c")}

      SimpleLogger.info("设置常驻地的商圈,行政区,城市id")
      val rddHCR: RDD[HomeCompanyBean] = rddHC.map(bean => {
        val lng = GPSUtility.subLngLat(bean.residenceLng, 3)
        val lat = GPSUtility.subLngLat(bean.residenceLat, 3)
        (lng + "#" + lat, bean)
      })
        .leftOuterJoin(famousRDD)
        .map{case (key, (homeBean, famousBean)) => matchFamousValue(homeBean, famousBean, "r")}

      // Drops any bean whose string form is blank after trimming.
      val rdd: RDD[String] = rddHCR.map(bean => bean.toString).filter(infoStr => infoStr.trim.length > 0)

      // 设置调试程序
      if (context.getProp.getProperty(PassengerBehaviorConstants.IS_DEBUG_NAME).equals("1")) {
        // Runs only when the debug property equals "1". It writes a copy of the result as eight
        // part files to the configured debug path.
        rdd.repartition(8).saveAsTextFile(context.getProp.getProperty("job_homecompany_debug_hdfs_path"))
      }

      SimpleLogger.info("乘客家、公司商圈数据成功处理")

      rdd
    }
    catch {
      // Any exception is printed and null is returned instead of an RDD. Errors inside the map
      // functions surface only when an action runs, so most of them are not caught here.
      case ex: Exception => {
        ex.printStackTrace()
        null
      }
    }
  }

  /**
    * 将商圈和行政区值插入到bean中
    *
    * @param hcrBean
    * @param famousBean
    * @param flag
    * @return
    */
  def matchFamousValue(hcrBean: HomeCompanyBean, famousBean: Option[FamousDistrictBean], flag: String): HomeCompanyBean = {
    // These start as the Hive null marker, so a None match writes the marker into all three fields
    // of the chosen location.
    var famous: String = GlobalConstants.HIVE_NULL_STRING // 商圈
    var districtCode: String = GlobalConstants.HIVE_NULL_STRING // 行政区
    var cityId: String = GlobalConstants.HIVE_NULL_STRING // 城市

    famousBean match {
      case Some(tmpFamousBean) => {
        famous = tmpFamousBean.famous
        districtCode = tmpFamousBean.districtCode
        cityId = tmpFamousBean.cityID
      }
      case None => {
      }
    }

    // The flag picks which trio is written; for example, "c" with Some(bean) fills the company
    // fields. Any other flag leaves the bean unchanged but still returns it.
    if (flag.equals("h")) {
      hcrBean.homeFamousArea = famous
      hcrBean.homeDistrict = districtCode
      hcrBean.homeCityID = cityId
    }
    else if (flag.equals("c")) {
      hcrBean.companyFamousArea = famous
      hcrBean.companyDistrict = districtCode
      hcrBean.companyCityID = cityId
    }
    else if (flag.equals("r")) {
      hcrBean.residenceFamousArea = famous
      hcrBean.residenceDistrict = districtCode
      hcrBean.residenceCityID = cityId
    }

    hcrBean
  }

  /**
    * 将读取出来的每行数据转换为bean格式
    *
    * @param cols
    * @return
    */
  def colsToBean(cols: Row): HomeCompanyBean = {
    val bean = new HomeCompanyBean()

    // Positions 0–6 follow the query's select order. setValueWhenNull is applied to each value to
    // cover Hive nulls.
    bean.pid = HiveNullDataUtility.setValueWhenNull(cols(0))
    bean.homeLng = HiveNullDataUtility.setValueWhenNull(cols(1))
    bean.homeLat = HiveNullDataUtility.setValueWhenNull(cols(2))
    bean.companyLng = HiveNullDataUtility.setValueWhenNull(cols(3))
    bean.companyLat = HiveNullDataUtility.setValueWhenNull(cols(4))
    bean.residenceLng = HiveNullDataUtility.setValueWhenNull(cols(5))
    bean.residenceLat = HiveNullDataUtility.setValueWhenNull(cols(6))

    bean
  }

  /**
    * 获取基础数据的sql
    *
    * @param fileName
    * @param strDate
    * @return
    */
  def getHomeCompanyResidenceSqL(fileName: String, strDate: String): String = {
    var sql: String = JobWithFunctions.readSQLContent(fileName)
    // The template's first %s receives the date DAYS_PER_WEEK days before strDate, and the second
    // receives strDate itself.
    val pastDate: String = DateTimeTool.getSpecifiedDayBefore(strDate, PassengerBehaviorConstants.DAYS_PER_WEEK)

    sql = sql.format(pastDate, strDate)

    sql
  }

  /**
    * 获取作业的名称
    *
    * @return
    */
  override def getJobName: String = {
    "乘客家、公司、常驻地所属于商圈、行政区、城市"
  }

  /**
    * 返回数据的列数，用于验证数据格式是否正确
    *
    * @return
    */
  override def getColNums: Int = {
    2
  }

  /**
    * 加载商圈和行政区数据
    *
    * @param sc
    * @param path
    * @return
    */
  def loadFamousAndDistrict(sc: SparkContext, path: String): RDD[(String, FamousDistrictBean)] = {
    // 行中需要有城市id所在的第8列
    val fdRDD: RDD[(String, FamousDistrictBean)] = sc.textFile(path)
      .filter(_.split(GlobalConstants.HIVE_COL_SPLIT_CHAR).length >= 8)
      .map(line => {
        // Only lines with at least eight fields reach here, so parts(7) always exists.
        val bean = new FamousDistrictBean

        val parts: Array[String] = line.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)

        // The reference file holds latitude in column 0 and longitude in column 1. The key is
        // still built longitude first to match the passenger side.
        val lng: String = HiveNullDataUtility.setValueWhenNull(parts(1))
        val lat: String = HiveNullDataUtility.setValueWhenNull(parts(0))

        bean.lng = lng
        bean.lat = lat
        bean.famous = HiveNullDataUtility.setValueWhenNull(parts(2))
        bean.districtCode = HiveNullDataUtility.setValueWhenNull(parts(6))
        bean.cityID = HiveNullDataUtility.setValueWhenNull(parts(7))

        (GPSUtility.subLngLat(lng, 3) + "#" + GPSUtility.subLngLat(lat, 3), bean)
      })
      .groupByKey()
      .map { case (key, beans) =>
        (key, beans.iterator.next())
      }

    // After groupByKey, each snapped cell keeps only the first bean its iterator yields, so
    // duplicate cells collapse to one entry. The result is then spread over the default
    // parallelism.
    fdRDD.repartition(sc.defaultParallelism)
  }

}
