/*
 * Turns tab-separated passenger records into sparse index:value lines and writes them out as a
 * training set. Each line is read through a running column cursor, colIdx. A running index offset,
 * featureNums, moves forward by the fixed width of each feature group, so every feature keeps the
 * same index on every row. Rows that fail to parse become empty strings, and these are dropped
 * before the write.
 */
package passenger.profile.passenger_buy_car

import java.util.Properties

import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * 特征预处理
 */
class FeaturesPreprocess extends Serializable {

  /**
   * 特征处理, 并生成训练集合
   * @param params 参数对象
   * @param prop 资源文件
   * @param sc SparkContext
   */
  def preProcessing(params: Params, prop: Properties, sc: SparkContext) = {
    // The input path and the output path both come from the Properties object.
    val originDatas = sc.textFile(prop.getProperty(PassengerBuyCarClassifierConstants.CONF_NAME_ORIGIN_DATA_PATH))
    val datas: RDD[String] = originDatas.map {
      x =>
        // Columns are positional: phone, label and active come first, and every later column is
        // read by moving colIdx forward one step at a time.
        val p = x.split("\t")
        try {
          var phone: String = ""
          var colIdx = 0
          phone = p(colIdx) // phone
          colIdx += 1
          val lable = p(colIdx) // lable
          colIdx += 1
          val active = p(colIdx) // active
          // Each line starts with three tab-separated fields, phone, active and label, and the
          // indexed features follow after spaces.
          val sb = new mutable.StringBuilder(phone + "\t" + active + "\t" + lable)

          /************************************1 用户维度的特征：性别、年龄 ************************************************/
          var featureNums = 0 // 此变量作为特征的偏移量
          // (1)性别
          colIdx += 1
          val gender = p(colIdx)  // gender
          if (!gender.equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) {
            // A value of 1 sets index 1 and -1 sets index 2, while any other number adds nothing;
            // a value that is not a number throws, and the row is dropped.
            if (gender.toInt == 1) sb.append(" " + (featureNums + 1) + ":1")  // 性别 男
            else if (gender.toInt == -1) sb.append(" " + (featureNums + 2) + ":1") // 性别 女
          }
          featureNums += 2

          //（2）年龄
          colIdx += 1
          val strAge = p(colIdx) // age
          // The age code is added straight to the offset of 2, so a code of 3 gives "5:1".
          if (!strAge.equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) sb.append(" " + (featureNums + strAge.toInt) + ":1")
          featureNums += 5

          /******************************* 2 乘客消费维度的特征： 消费档次、业务消费、商务消费、周末消费、
           * 各个时间段消费、乘坐目的地****************************************************************/
          // （3） 消费档次
          colIdx += 1
          val consumeTypeOrder = p(colIdx).toInt
          // The offset here is 7, so level 2 gives index 9, and a level of 0 or below is skipped.
          if (consumeTypeOrder > 0) sb.append(" " + (featureNums + consumeTypeOrder) + ":1")
          featureNums += 5

          // （4）业务订单金额
          colIdx += 1
          val businessValueOrder = p(colIdx).toDouble
          // Amounts use the natural log at indices 13 and 14; an amount between 0 and 1 gives a
          // negative value.
          if (businessValueOrder > 0) sb.append(" " + (featureNums + 1) + ":" + Math.log(businessValueOrder))
          // (5) 商务出行订单金额
          colIdx += 1
          val tripValueOrder = p(colIdx).toDouble
          if (tripValueOrder > 0) sb.append(" " + (featureNums + 2) + ":" + Math.log(tripValueOrder))
          colIdx += 1
          featureNums += 2

          // （6）周末出行订单量
          val weekendOrderNum = p(colIdx).toInt
          // Counts use log(n+1) at indices 15 to 18, so a count of 1 becomes about 0.693.
          if (weekendOrderNum > 0) sb.append(" " + (featureNums + 1) + ":" + Math.log(weekendOrderNum + 1)) // 有周末出行为正值
          //（7）各个时间段出行订单量
          colIdx += 1
          val orderNum1 = p(colIdx).toInt
          if (orderNum1 > 0) sb.append(" " + (featureNums + 2) + ":" + Math.log(orderNum1 + 1))
          colIdx += 1
          val orderNum2 = p(colIdx).toInt
          if (orderNum2 > 0) sb.append(" " + (featureNums + 3) + ":" + Math.log(orderNum2 + 1))
          colIdx += 1
          val orderNum3 = p(colIdx).toInt
          if (orderNum3 > 0) sb.append(" " + (featureNums + 4) + ":" + Math.log(orderNum3 + 1))
          featureNums += 4
          // (8) 出行目的地
          //(8.1)医院
          colIdx += 1
          // Destination counts take indices 19 to 21.
          val toHospitalOrderNums = p(colIdx).toInt
          if (toHospitalOrderNums > 0) sb.append(" " + (featureNums + 1) + ":" + Math.log(toHospitalOrderNums + 1))
          //（8.2）去学校
          colIdx += 1
          val toSchoolOrderNums = p(colIdx).toInt
          if (toSchoolOrderNums > 0) sb.append(" " + (featureNums + 2) + ":" + Math.log(toSchoolOrderNums + 1))
          //（8.3）去驾校
          colIdx += 1
          val toDrivingSchoolOrderNums = p(colIdx).toInt
          if (toDrivingSchoolOrderNums > 0) sb.append(" " + (featureNums + 3) + ":" + Math.log(toDrivingSchoolOrderNums + 1))
          featureNums += 3
          //（8.4）去4s店
          colIdx += 1
          val to4sOrderNums = p(colIdx).toInt
          // Counts fall into buckets: 0, 1–3, 4–10 and above 10.
          val to4sLevel = if (to4sOrderNums == 0) PassengerBuyCarClassifierConstants.ONE
          else if (to4sOrderNums >= 1 && to4sOrderNums <= 3) PassengerBuyCarClassifierConstants.TWO
          else if (to4sOrderNums > 3 && to4sOrderNums <= 10) PassengerBuyCarClassifierConstants.THREE
          else PassengerBuyCarClassifierConstants.FOUR
          // This is the only feature that is written for every parsed row, including a count of 0.
          sb.append(" " + (featureNums + to4sLevel) + ":1")

          // 设备
          featureNums += 4
          colIdx += 1
          val apps = new ArrayBuffer[String]
          // The next five device columns are checked only when the first one is known. These
          // columns must exist, or the row throws and is dropped.
          if (!p(colIdx).equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)){
            var app = p(colIdx).split("_")
            // The number before "_" is shifted by the offset of 25, so "3_x" becomes "28:1".
            apps.append((app(0).toInt + featureNums).toString + ":1")
            if (!p(colIdx + 1).equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) {
              var app = p(colIdx + 1).split("_")
              apps.append((app(0).toInt + featureNums).toString + ":1")
            }
            if (!p(colIdx + 2).equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) {
              var app = p(colIdx + 2).split("_")
              apps.append((app(0).toInt + featureNums).toString + ":1")
            }
            if (!p(colIdx + 3).equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) {
              var app = p(colIdx + 3).split("_")
              apps.append((app(0).toInt + featureNums).toString + ":1")
            }
            if (!p(colIdx + 4).equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) {
              var app = p(colIdx + 4).split("_")
              apps.append((app(0).toInt + featureNums).toString + ":1")
            }
            if (!p(colIdx + 5).equals(PassengerBuyCarClassifierConstants.UNKONWN_STR_VALUE)) {
              var app = p(colIdx + 5).split("_")
              apps.append((app(0).toInt + featureNums).toString + ":1")
            }
            // 保持特征字段有序
            val appOrderFeatures = apps.sortBy(x => x.split(":")(0).toInt).reduce(_ + " " + _)
            sb.append(" " + appOrderFeatures)
          }
          sb.toString
        } catch {
          // Any error, such as a short row or a field that is not a number, turns the row into "".
          case ex: Throwable =>
            ex.printStackTrace()
            ""
        }
    }
    // The count includes the failed rows, which are still empty strings at this point.
    val count = datas.count()
    SimpleLogger.info("Total size:" + count)

    // This removes the empty strings left by failed rows.
    val libSVMDatas = datas
      .filter(_.length > 1)

    // The data set is written as 8 part files.
    libSVMDatas
      .repartition(8)
      .saveAsTextFile(prop.getProperty(PassengerBuyCarClassifierConstants.CONF_NAME_DS_PATH))
    SimpleLogger.info("The dataset are ready")
  }

}
