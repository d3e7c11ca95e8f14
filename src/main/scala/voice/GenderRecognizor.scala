package voice

import org.apache.spark.{SparkContext, SparkConf}
import log.SimpleLogger
import global_constants.GlobalConstants

object GenderRecognizor {

  def main(args: Array[String]): Unit = {
    run()
  }

  def run(): Unit = {
    val conf = new SparkConf().setAppName("GenderRecogniser")
    val sc = new SparkContext(conf)
    val rddData = sc.textFile("/user/rd/dm/passenger_gender_voice/2016/07/28/gender_recog_merge_20160728")
      .map{
        phone_gender_date =>
          val arr_phone_gender_date = phone_gender_date.split("\t")
          val phone = arr_phone_gender_date(0)
          val gender = arr_phone_gender_date(1).toInt
          val date = arr_phone_gender_date(2)
          (phone, gender)
      }
      .groupByKey()
      .map{
        case(phone, gender_list) =>
          // count each gender code and keep the most frequent one
          val genderArray = new Array[Int](3)
          gender_list.toList.foreach(x => genderArray(x) += 1)
          // On a tie, indexOf returns the first maximum, so the lowest gender code wins; counts
          // [0,2,2] give 1.
          List(phone, genderArray.indexOf(genderArray.max)).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }
    // Eight partitions give eight part files, in a folder of their own beside the input file.
    rddData.
      repartition(8)
      .saveAsTextFile(s"/user/rd/dm/passenger_gender_voice/2016/07/28/gender_recog_20160728")
    SimpleLogger.info("用户性别数据成功处理")
  }
}
