package order.profile.business

import order.profile.tools.OrderContext
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext

/**
  * 画像作业接口
  *
  */
trait IJob {



    /**
      * 画像作业
      * @return
      */
    def fillData(sc : SparkContext, hiveContext: HiveContext, context: OrderContext):RDD[String]

    /**
      * 列名
      * @return
      */
    def getColNames():List[String]

    /**
      * 作业名称
      * @return
      */
    def getJobTitle():String
}
