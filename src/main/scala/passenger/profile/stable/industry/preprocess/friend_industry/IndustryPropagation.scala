/*
 * Infers each passenger's industry by label propagation over a friend relation graph, using Spark.
 * Relations keyed by phone are mapped to passenger ids, and each id gets a starting weight vector
 * of ACTUAL_INDUSTRY_NUM entries. Labeled training data and a separately sourced test set are
 * loaded, and train iterates the weights over the graph. The result is written as tab-separated
 * lines, with an optional extra file holding only high-confidence rows.
 */
package passenger.profile.stable.industry.preprocess.friend_industry

import java.text.DecimalFormat

import breeze.linalg._
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.industry.Common
import passenger.profile.stable.industry.preprocess.friend_industry.DataPreProcesss._
import passenger.profile.stable.industry.preprocess.friend_industry.Model._
import scopt.OptionParser

object IndustryPropagation extends Common {

  val df = new DecimalFormat("0.00")

  def run(params: IndustryParams): Unit = {
    // Set before the SparkContext is created, so startup logging is already limited to warnings.
    Logger.getRootLogger.setLevel(Level.WARN)
    val conf = new SparkConf().setAppName(s"user industry friend relation")
    val sc = new SparkContext(conf)

    // 生成图结构的数据
    val relationsData = getCorrelationsOfCoupon(sc, params.friend_relation)
    /*关联关系*/
    val passengerMap = getPidAndPhone(sc, params.passengerInfo) // 原始叫车人数据
    val correlations = transformPhoneToPid(passengerMap, relationsData)
    val corelationsVectors = bulidCorrelationsVectors(correlations)
    val allPidInitWeight = bulidOriginVectors(corelationsVectors, ACTUAL_INDUSTRY_NUM)

    /*训练数据*/
    val userInfoTrain = getLabeledData(sc, ACTUAL_INDUSTRY_NUM, params.label_sql).cache()
    /*外部测试数据*/
    val testUserLabel = getLabeledData(sc, ACTUAL_INDUSTRY_NUM, params.test_sql)
    val userInfoTest = bulidTestVector(testUserLabel, allPidInitWeight, userInfoTrain).cache()
    /*模型训练*/
    val allPidIterVector = train(sc, allPidInitWeight, userInfoTrain, userInfoTest, corelationsVectors, params)
    /*格式化输出*/
    val outputRdd = allPidIterVector.map(x => (x._1, x._2))
      .map(x => (x._1, argmax(x._2._1) + 1, x._2._1.valueAt(argmax(x._2._1)), x._2._2)).cache()
    // 输出高置信度的id
    if (params.output_high_confident_path != null) {
      // The industry id is argmax plus one, turning the zero-based vector index into a one-based
      // label, so a peak at index 2 is written as industry 3. A row is kept only when its peak
      // score reaches the threshold and its boolean flag is true.
      outputRdd.filter(x => x._3 >= HIGH_CONFIDENT_PROB_VERSION2 && x._4 == true).map(x => x._1 + "\t" + x._2 + "\t" + x._3 + "\t" + x._4).saveAsTextFile(params.output_high_confident_path)
    }
    // outputRdd is cached because it may be written out twice.
    outputRdd.map(x => x._1 + "\t" + x._2 + "\t" + x._3 + "\t" + x._4)
      .saveAsTextFile(params.output)

  }

  // 程序主入口，参数解析
  def main(args: Array[String]): Unit = {
    val defaultParams = IndustryParams()
    val parser = new OptionParser[IndustryParams]("friend_label_propagation") {
      head("label propagation")
      opt[Double]("minThreshold") required() text (s"number of minThreshold(changeRate), required")action { (x, c) => c.copy(minThreshold = x) }
      opt[Int]("maxIterations") text (s"number of maxIterations, required") action { (x, c) => c.copy(maxIterations = x) }
      opt[String]("friend_relation") text ("input feature of relations") action { (x, c) => c.copy(friend_relation = x) }
      opt[String]("label_sql") text ("input label sql") action { (x, c) => c.copy(label_sql = x) }
      opt[String]("test_sql") text ("another label sql with different source") action { (x, c) => c.copy(test_sql = x) }
      opt[String]("output") text ("output path of portrait feature") required() action { (x, c) => c.copy(output = x) }
      opt[String]("passengerInfo") text ("input feature of passengerinfo for pid and phone") required() action { (x, c) => c.copy(passengerInfo = x) }
      opt[String]("output_high_confident_path") text ("output_high_confident_path") optional() action { (x, c) => c.copy(output_high_confident_path = x) }
    }

    // parse gives None on bad or missing required options, and the job then exits with status 1
    // instead of running.
    parser.parse(args, defaultParams)
      .map { params => run(params) }
      .getOrElse(sys.exit(1))
  }

}
