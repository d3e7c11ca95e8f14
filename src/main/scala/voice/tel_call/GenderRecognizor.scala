/*
 * Turns tab-separated phone and gender-code lines into one Hive-delimited row per phone, holding
 * the majority code and HIVE_NULL_STRING. main parses two required options with scopt and hands
 * them to run, which maps, groups by phone, votes, filters and saves. The two count() calls each
 * run an extra Spark job just to log sizes.
 */
package voice.tel_call

import org.apache.spark.{SparkContext, SparkConf}
import log.SimpleLogger
import global_constants.GlobalConstants

import scopt.OptionParser

case class GenderRecogParams(inputRecogMergeFile: String = null,
                             outputHdfsPath: String = null)

object GenderRecognizor {

  def main(args: Array[String]): Unit = {
    val params = GenderRecogParams()
    val parser = new OptionParser[GenderRecogParams]("gender recog to hive ") {
      head("gender recog to hive")
      opt[String]("output_hdfs_path") required() text("the path of the result") action {
        (x, c) => c.copy(outputHdfsPath = x)
      }
      opt[String]("input_gender_merged_file") required() text("the path the recog merged file") action {
        (x, c) => c.copy(inputRecogMergeFile = x)
      }
    }
    // run is called only when parsing succeeds; a missing option makes parse return None, so
    // nothing runs.
    parser.parse(args, params) map {
      run(_)
    }
  }

  def run(params: GenderRecogParams): Unit = {
    val conf = new SparkConf().setAppName("GenderRecogniser")
    val sc = new SparkContext(conf)
    val rddData = sc.textFile(params.inputRecogMergeFile)
      .map{
        phone_gender_date =>
          val arr_phone_gender_date = phone_gender_date.split("\t")
          val phone = arr_phone_gender_date(0)
          val gender = arr_phone_gender_date(1)
          (phone, gender)
      }.filter(x => x._1.trim.length > 0 && x._2.trim.length > 0)
    SimpleLogger.info("RDD after map ##### " + rddData.count().toString)
    val rddPGender = rddData.groupByKey().map{
        case(phone, gender_list) =>
          var genderMale = 0
          var genderFemale = 0
          gender_list.toList.foreach( x=>
          if (x.trim.length > 0 && x.toInt <= 2) {
            if (x.toInt == 1) genderMale += 1
            else if (x.toInt == 2) genderFemale += 1
          })
          // Ties go to code 1, so two 1s and two 2s give "1". A phone with no 1 or 2 yields "",
          // which the filter below removes.
          if (genderFemale + genderMale > 0) {
            if (genderMale >= genderFemale) List(phone, "1", GlobalConstants.HIVE_NULL_STRING).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
            else List(phone, "2", GlobalConstants.HIVE_NULL_STRING).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
          }
          else ""
      }.filter(phoneGender => phoneGender.trim.length > 0)
    SimpleLogger.info("#####rddPGender " + rddPGender.count().toString)

    rddPGender.repartition(8).saveAsTextFile(params.outputHdfsPath)
    SimpleLogger.info("用户性别数据成功处理")
  }
}
