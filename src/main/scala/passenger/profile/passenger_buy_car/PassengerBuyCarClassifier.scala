/*
 * Runs a Spark job that trains and applies a two-class logistic-regression model over per-user,
 * tab-separated records. main parses the arguments into Params, and run reads the properties file
 * and picks a step from the action code: 1 exports a Hive query to text, 2 trains, 3 scores, 23
 * trains then scores. Training and scoring communicate only through the model and dataset paths in
 * the properties. The mutable threshold is set in run before any step uses it.
 */
package passenger.profile.passenger_buy_car

import java.util.Properties

import file.ConfigReader
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.classification.{LogisticRegressionModel, LogisticRegressionWithLBFGS}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.passenger_buy_car.PassengerBuyCarClassifierConstants._

object PassengerBuyCarClassifier {

  /**
   * Decision threshold handed to evaluation. run replaces it when the properties file sets one.
   */
  var thread = DEFAULT_THREASHOLD

  /**
   * Size of every feature vector, used for both training and scoring. File indices are 1-based, so
   * they can run up to 123.
   */
  val feature_length = 123

  def main(args: Array[String]) {

    val parse = new ParseParams
    val default_params = Params()
    val parser = parse.parseParams()

    // parse yields None on bad arguments, which ends the process with status 1 before any Spark
    // work starts.
    parser.parse(args, default_params).map {
      params => run(params)
    }.getOrElse {
      sys.exit(1)
    }

  }

  def run(params: Params) {
    val conf = new SparkConf().setAppName(APP_NAME)

    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    assert(params.action != null)

    // 读取配置文件
    val confName = CONFIGURE_FILE_PATH
    val prop = ConfigReader.getInstance().readProperties(confName)

    // 配置文件中有阈值时覆盖默认阈值
    if (!prop.getProperty(CONF_NAME_THREASHOLD, "").equals("")) {
      // A non-numeric threshold value throws NumberFormatException here and aborts the run.
      thread = prop.getProperty(CONF_NAME_THREASHOLD).toDouble
    }

    printParams(params, prop)

    // toInt throws on a non-numeric action. An unknown number falls to the empty case and does
    // nothing. In case 23, scoring loads the model that training has just saved.
    params.action.toInt match {
      case 1 => prepareData(params, prop, sc)
      case 2 => trainModel(params, prop, sc)
      case 3 => predictWork(params, prop, sc)
      case 23 => {
        trainModel(params, prop, sc)
        predictWork(params, prop, sc)
      }
      case _ =>
    }
  }

  def printParams(params: Params, prop: Properties): Unit = {
    SimpleLogger.info(s"action:${params.action}")
    SimpleLogger.info(s"three_month_ago_date:${params.three_month_ago_date}")
    SimpleLogger.info(s"six_month_ago_date:${params.six_month_ago_date}")
    SimpleLogger.info(s"two_days_ago_date:${params.two_days_ago_date}")
    SimpleLogger.info(s"vdata:${params.vdate}")
    SimpleLogger.info(s"rate:${prop.getProperty(CONF_NAME_RATE)}")
    SimpleLogger.info(s"origin_data_path:${prop.getProperty(CONF_NAME_ORIGIN_DATA_PATH)}")
    SimpleLogger.info(s"ds_path:${prop.getProperty(CONF_NAME_DS_PATH)}")
    SimpleLogger.info(s"train_ds_path:${prop.getProperty(CONF_NAME_TRAIN_DS_PATH)}")
    SimpleLogger.info(s"model_output:${prop.getProperty(CONF_NAME_MODEL_PATH)}")
    SimpleLogger.info(s"predict_output:${prop.getProperty(CONF_NAME_PREDICT_PATH)}")
    SimpleLogger.info(s"iterations:${prop.getProperty(CONF_NAME_ITERRATIONS)}")
    SimpleLogger.info(s"threashold:${prop.getProperty(CONF_NAME_THREASHOLD)}")
  }

  def predictWork(params: Params, prop: Properties, sc: SparkContext): Unit = {
    val model = LogisticRegressionModel
      .load(sc, prop.getProperty(CONF_NAME_MODEL_PATH))
    // Each line is phone, a flag, then "label idx:val idx:val". Empty tokens from doubled spaces
    // are dropped, and indices shift to 0-based, so "0 1:0.5 7:2" gives indices [0,6] and values
    // [0.5,2.0].
    val parsedData = sc.textFile(prop.getProperty(CONF_NAME_DS_PATH)).map { x =>
      // usernumber，label，features
      val parts = x.split("\t")
      val phone = parts(0)
      val lableAndFeatures = parts(2).split(" ")
      val label = lableAndFeatures.head
      val (indices, values) = lableAndFeatures.tail.filter(_.nonEmpty).map { item =>
        val indexAndValue = item.split(':')
        val index = indexAndValue(0).toInt - 1
        val value = indexAndValue(1).toDouble
        (index, value)
      }.unzip

      (phone, label, indices.toArray, values.toArray)
    }.filter(x => x._2.equals("0"))

    // Only label-"0" rows reach this point, so every point here carries label 0.
    val predict_rdds = parsedData.map {
      case (phone, label, indices, values) =>
        (phone, new LabeledPoint(label.toInt, Vectors.sparse(feature_length, indices, values)))
    }

    predictAndSave(model, predict_rdds, prop.getProperty(CONF_NAME_PREDICT_PATH))
  }

  def predictAndSave(model: LogisticRegressionModel,
                     data: RDD[(String, LabeledPoint)],
                     path: String): Unit = {
    // The output is "phone\tscore" lines, and repartition(4) writes four part files.
    // saveAsTextFile fails if the path already exists.
    data.map {
      case (phone, point) =>
        (phone, new ModelEvaluationTool().predict(model, point.features))
    }.map((x) => s"${x._1}\t${x._2}").repartition(4).saveAsTextFile(path)
  }

  def trainModel(params: Params, prop: Properties, sc: SparkContext): Unit = {
    val data = loadData(params, prop, sc).repartition(120)
    // The fixed seed gives a repeatable 90/10 split for the same input partitions.
    val splits = data.randomSplit(Array(0.9, 0.1), seed = 11L)
    // The training set is cached because the counts and the LBFGS iterations each pass over it.
    val training = splits(0).cache()
    val test = splits(1)

    val timeStart = System.currentTimeMillis()
    SimpleLogger.info(s"start training model....")
    SimpleLogger.info(s"training size:${training.count()}")
    SimpleLogger.info(s"testing size:${test.count()}")
    val originModel = new LogisticRegressionWithLBFGS()
      .setNumClasses(2)
      .run(training)
    // 清除阈值,预测结果为原始结果
    originModel.clearThreshold()
    val cost = System.currentTimeMillis() - timeStart

    // The model is saved before evaluation, so a failure during evaluation still leaves a model
    // for action 3.
    originModel.save(sc, prop.getProperty(CONF_NAME_MODEL_PATH))
    new ModelEvaluationTool().modelEvaluation(originModel, test, training, params, cost, thread)
  }

  def loadData(params: Params, prop: Properties, sc: SparkContext): RDD[LabeledPoint] = {
    new FeaturesPreprocess().preProcessing(params, prop, sc)
    val datas = sc.textFile(prop.getProperty(CONF_NAME_DS_PATH))

    SimpleLogger.info("Start Filtering positive data")
    // Only rows whose second column is "1" are used for training, and the leading label token
    // splits them into positives and negatives.
    val positiveData = datas.map(x => x.split("\t"))
      .filter(x => x(1).equals("1")).map(_(2)).filter(_.split(" ")(0).equals("1"))

    SimpleLogger.info("Start Filtering negative data")
    val originNegativeData = datas.map(x => x.split("\t"))
      .filter(x => x(1).equals("1")).map(_(2)).filter(_.split(" ")(0).equals("0"))

    val rate = prop.getProperty(CONF_NAME_RATE).toDouble
    // 负样本按 1/p 的比例随机抽样
    val negativeData = if (rate > 0) {
      // p is the keep-one-in-p ratio. For example, 10000 negatives, 500 positives and rate 2 give
      // p=10. ceil(random*10) lies in 1..10, so about one row in ten survives, roughly 1000 rows,
      // twice the positives. When p is below 1, p.toInt is 0 and every row is kept.
      val p = (originNegativeData.count) / (positiveData.count * rate)
      originNegativeData.filter(x => p.toInt == 0 || (Math.ceil(math.random * p).toInt) % (p.toInt) == 0)
    } else originNegativeData

    SimpleLogger.info(s"positivedata:${positiveData.count()}")
    SimpleLogger.info(s"negativedata:${negativeData.count()}")

    // Merging into one partition writes a single training file. Its lines are already LibSVM text,
    // which loadLibSVMFile reads back with 1-based indices.
    val unionRDD = positiveData.union(negativeData).repartition(1)
    unionRDD.saveAsTextFile(prop.getProperty(CONF_NAME_TRAIN_DS_PATH))
    MLUtils.loadLibSVMFile(sc, prop.getProperty(CONF_NAME_TRAIN_DS_PATH), feature_length, 240)
  }

  //准备数据，从hive表中获取数据，根据日期宏定义转换。
  def prepareData(params: Params, prop: Properties, sc: SparkContext): Unit = {
    val hiveContext = new HiveContext(sc)

    val month: String = params.vdate.substring(0, 4)
    //获取SQL
    val sqlFileName = prop.getProperty(CONF_NAME_CONFIGURE_SQL_FILE_PATH)
    SimpleLogger.info(sqlFileName)
    // readSQL fills the date parameters into the query read from the configured SQL file.
    val sqls = new SQLReader()
      .readSQL(sqlFileName, params.vdate, params.two_days_ago_date, params.three_month_ago_date, params.six_month_ago_date)

    SimpleLogger.info(sqls)
    SimpleLogger.info("Start loading datas...")
    val origin_datas = hiveContext.sql(sqls)
    // The column order of each exported line is set by the SELECT. The export is written as 120
    // part files.
    origin_datas.map(p => p.mkString("\t")).repartition(120).saveAsTextFile(prop.getProperty(CONF_NAME_ORIGIN_DATA_PATH))
  }

}
