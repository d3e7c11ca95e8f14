/*
 * A Spark job that turns Hive tables into LibSVM-style samples, trains a gradient-boosted tree
 * binary classifier on them and scores new passengers; params.action picks which single step runs.
 * The steps hand data to each other through paths: prepare_data writes libsvmPath, sample_data
 * reads it and writes trainPath, train reads trainPath and writes modelPath, and predict loads
 * modelPath and writes resultPath, so they must run in that order. Each step deletes its output
 * path before writing. The fields-list file is shared by all steps: its line order fixes the
 * selected columns, the feature indices and the vector size.
 */
package passenger.profile.stable.uber

import java.util

import file.FileTool
import log.SimpleLogger
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.tree.configuration.BoostingStrategy
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.sql.Row
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import passenger.profile.stable.uber.parameter.{Params, ParseParams}

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
 * 构建模型的类
 */
object UberClassifierBak extends Constants {

  /**
   * main方法（程序入口）
   */
  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = new ParseParams().parseParams()

    // parse yields None on bad arguments, and the job then exits with status 1 without creating a
    // SparkContext.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }

  }

  /**
   * 初始化sc 根据传入params参数的action值匹配调用方法（数据处理/训练模型/预测）
   */
  def run(params: Params) {
    //初始化sc
    val conf = new SparkConf().setAppName(APP_NAME)
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    //根据params中的action参数匹配执行方法
    params.action match {
      case "prepare_data" => prepareDatas(sc,params)
      case "sample_data" => sampleData(sc,params)
      case "train" => trainModel(sc, params)
      case "predict" => predictSamples(sc, params)
      // An unknown action does nothing, but the context is still created and stopped.
      case _ =>
    }
    sc.stop()
  }

  /**
   * 训练模型
   */
  def trainModel(sc: SparkContext, params: Params): Unit = {

    // row2Line numbers features from 1 up to the number of fields, so the field count is the
    // largest index and gives the vector size; 240 is the minimum number of partitions to read
    // into.
    val fieldsSize = this.getFieldsList(params.fieldsList).size //特征数量
    val data = MLUtils.loadLibSVMFile(sc, params.trainPath, fieldsSize, 240) //加载LIBSVM数据
    // The fixed seed makes the 90/10 split repeat across runs on the same input.
    val trainAndTestData = data.randomSplit(Array(0.9, 0.1), seed = 11L) //分为测试和训练集
    // Boosting scans the training set once per iteration, so it is spread over 960 partitions and
    // cached; the counts below fill the cache before training starts.
    val trainingSet = trainAndTestData(0).repartition(960).cache() //训练集
    val testingSet = trainAndTestData(1).cache() //测试集
    SimpleLogger.info("Loading train and test datas....")

    SimpleLogger.info("training size:" + trainingSet.count())
    SimpleLogger.info("testing size:" + testingSet.count())
    SimpleLogger.info("Start training model....")

    val timeStart = System.currentTimeMillis()
    // Binary classification with 30 trees of depth at most 5; MLlib's GBT classification expects
    // labels 0 and 1, so the label constants written by row2Line must be those values.
    val boostingStrategy = BoostingStrategy.defaultParams("Classification") //GBDT分类策略
    boostingStrategy.setNumIterations(30)
    boostingStrategy.getTreeStrategy.setNumClasses(2)
    boostingStrategy.getTreeStrategy.setMaxDepth(5)
    val model = GradientBoostedTrees.train(trainingSet, boostingStrategy) //模型训练
    val cost = System.currentTimeMillis() - timeStart

    SimpleLogger.info(s"Finish train,cost:${cost.toDouble / 1000} seconds") //打印时间

    // The old model directory is removed first because model.save will not write into an existing
    // path.
    this.delHDFSPath(params.modelPath)
    SimpleLogger.info(s"Saving model to ${params.modelPath}")
    model.save(sc, params.modelPath)

    //模型评估
    SimpleLogger.info("")
    SimpleLogger.info("Evaluating train set")
    // The same evaluation runs on both splits so training and held-out results can be compared.
    new GBDTModelEvaluationTool().modelEvaluation(model, trainingSet)
    SimpleLogger.info("")
    SimpleLogger.info("Evaluating test set")
    new GBDTModelEvaluationTool().modelEvaluation(model, testingSet)
    
  }

  /**
   * 预测
   */
  def predictSamples(sc: SparkContext, params: Params): Unit = {
    val hiveContext = new HiveContext(sc)
    val fieldsSize = this.getFieldsList(params.fieldsList).size //特征数量
    
   //加载模型
    SimpleLogger.info("Loading model")
    val model = GradientBoostedTreesModel.load(sc, params.modelPath)
    
  //生成预测数据
    SimpleLogger.info("生成预测数据")
    // In the predict query the first column is the pid, so row2Line puts it where a label would be
    // and each line reads as pid followed by index:value pairs.
    val sql = this.getSQL4("predict", params.vdate, params.fieldsList)
    SimpleLogger.info(sql)
    val frameData = hiveContext.sql(sql)
    // Rows whose feature columns are all null or blank become empty strings and are dropped, so
    // those pids get no prediction.
    val rddData = frameData.map(row2Line).filter(_.trim.length > 0)
    val parseRdds = rddData.map {
      line =>
        val parts = line.split(" ")
        val pid = parts(0)
        // The label is never used in prediction; it only lets the tuples take LabeledPoint form.
        val label = "0" // 目的在于构建一个程序中的训练格式，其中的label在程序中是用不上的，为了代码的简洁性，故赋了默认值
        val features = parts.tail
        val (indices, values) = features.filter(_.nonEmpty).map{
          item =>
            val indexAndValue = item.split(':')
            // Training data went through loadLibSVMFile, which shifts indices from 1-based to
            // 0-based, so the same shift is done here to keep each column in the same vector slot;
            // "3:0.5" becomes index 2, value 0.5.
            val index = indexAndValue(0).toInt - 1
            val value = indexAndValue(1).toDouble
            (index, value)
        }.unzip
        (pid, label, indices.toArray, values.toArray)
    }

    // Vectors.sparse needs ascending indices, which row2Line gives; an index at or beyond
    // fieldsSize makes it fail.
    val predictRdds = parseRdds.map {
      case (pid, label, indices, values) =>
        (pid, LabeledPoint(label.toInt, Vectors.sparse(fieldsSize, indices, values)))
    }

    SimpleLogger.info("Predicting new samples")
    val predictLabel = predictRdds.map {
      // For a classification model predict returns 0.0 or 1.0, so each output line is pid, a tab,
      // and that class.
      case (pid, point) => (pid, model.predict(point.features))
      }.map{
        x=>
          x._1+"\t"+x._2
      }
    // Cached so the count and the later save do not rerun the Hive query and the predictions.
    predictLabel.cache()
    SimpleLogger.info(s"Predicted ${predictLabel.count()}samples")

    //获取训练模型的正样本集
    SimpleLogger.info("Loading train positive samples")
    val positivesql = this.getSQL4("positive", params.vdate, params.fieldsList)
    SimpleLogger.info(positivesql)
    val pframe = hiveContext.sql(positivesql)
    // The positive query's first column is taken as the pid and given the label 1.0 in the same
    // tab-separated form as the predictions.
    val prdd = pframe.map(_(0) + "\t1.0")
    prdd.cache()
    SimpleLogger.info(s"positive ${prdd.count()} samples")

    //获取训练模型的负样本集
    SimpleLogger.info("Loading train negative samples")
    val negativesql = this.getSQL4("negative", params.vdate, params.fieldsList)
    SimpleLogger.info(negativesql)
    val  nframe = hiveContext.sql(negativesql)
    val nrdd = nframe.map(_(0) + "\t0.0")
    nrdd.cache()
    SimpleLogger.info(s"negative ${nrdd.count()} samples")

    SimpleLogger.info("Union all datas")
    // union does not remove duplicates, so a pid in both a sample set and the prediction set
    // appears once per set.
    val resultRdd = predictLabel.union(prdd).union(nrdd)

    this.delHDFSPath(params.resultPath)
    SimpleLogger.info(s"Saving predict result to ${params.resultPath}")
    // Gathered into 8 output files.
    resultRdd.repartition(8).saveAsTextFile(params.resultPath)
  }

  /**
   * 抽样,生成训练集
   */
  def sampleData(sc: SparkContext, params: Params): Unit = {
    val allDatas = sc.textFile(params.libsvmPath)
    SimpleLogger.info("Filtering positive and negative data")

    // The label is the first token of each line; lines whose label is neither constant fall into
    // neither set.
    val positiveData = allDatas.filter(line => line.split(FEATURE_SPLIT_CHAR)(0).equals(LABEL_POSITIVE_VALUE)) //正样本
    val originNegativeData = allDatas.filter(line => line.split(FEATURE_SPLIT_CHAR)(0).equals(LABEL_NEGATIVE_VALUE)) //负样本

    //正负比例
    SimpleLogger.info("Total negative data:" + originNegativeData.count())
    val positiveCnt = positiveData.count()
    SimpleLogger.info("Total positivedata:" + positiveCnt)

    // sampleRate is the wanted number of negatives per positive; zero or below keeps all
    // negatives.
    val rate = params.sampleRate.toDouble
    var negativeData: org.apache.spark.rdd.RDD[String] = null
    if (rate > 0) {
      val p = originNegativeData.count() / (positiveCnt * rate)
      SimpleLogger.info("p:" + p)
      // This keeps about 1 in p negatives. With 1000 negatives, 100 positives and rate 2, p = 1000
      // / 200 = 5. ceil(random*5) falls in 1..5, and only 5 passes, so about 200 negatives remain.
      // Math.random is unseeded, so each run draws a different sample. When p is below 1 every
      // negative is kept.
      negativeData = originNegativeData.filter(x => p.toInt == 0 || (Math.ceil(Math.random() * p).toInt) % p.toInt == 0)
    } else {
      negativeData = originNegativeData
    }
    SimpleLogger.info("negativedata:" + negativeData.count())

    val unionRDD = positiveData.union(negativeData)

    this.delHDFSPath(params.trainPath)
    SimpleLogger.info("Saving to:" + params.trainPath)
    // The training set is written as 240 part files.
    unionRDD.repartition(240).saveAsTextFile(params.trainPath)
  }

  /**
   * Add label and save as LibSVM format file （获取hive数据生成特征文件）
   */
  def prepareData(sc: SparkContext, params: Params) = {

    val dataFromHive = new GetDataFromHive
    SimpleLogger.info("生成训练数据")

    // getSQl3 fills one query with both label values, the fields and the date twice.
    val sql = this.getSQl3(params.vdate, params.fieldsList)
    SimpleLogger.info("train sql:" + sql)
    val hiveContext = new HiveContext(sc)
    val frameData = hiveContext.sql(sql)

    // Rows with no non-empty feature become "" and are filtered out before saving.
    val rddData = frameData.map(row2Line).filter(_.trim.length > 0)
    this.delHDFSPath(params.libsvmPath)
    SimpleLogger.info("Saving to " + params.libsvmPath)
    rddData.repartition(240).saveAsTextFile(params.libsvmPath)
  }

  /**
   * 获取样本:包括正样本和负样本
   */
  def prepareDatas(sc: SparkContext,params: Params)={
    val hiveContext = new HiveContext(sc)
    SimpleLogger.info("生成正样本数据")

    // Positive and negative rows come from separate queries and are unioned below; getSQL4 passes
    // the two label values in swapped order for each.
    val psql = this.getSQL4("p",params.vdate,params.fieldsList)
    SimpleLogger.info(psql)
    val pFrameData = hiveContext.sql(psql)
    val pRddData = pFrameData.map(row2Line).filter(_.trim.length > 0)

    val nsql = this.getSQL4("n",params.vdate,params.fieldsList)
    SimpleLogger.info(nsql)
    val nFrameData = hiveContext.sql(nsql)
    val nRddData = nFrameData.map(row2Line).filter(_.trim.length > 0)

    val rddData = pRddData.union(nRddData)
    this.delHDFSPath(params.libsvmPath)
    SimpleLogger.info("Saving to " + params.libsvmPath)
    rddData.repartition(240).saveAsTextFile(params.libsvmPath)
  }

  /**
   * Translate Row to LibSVM format line（将Row转换为字符串）
   */
  def row2Line(cols: Row) = {
    // Column 0 is the label (or id); columns 1 to colSize-1 are the features in fields-list order.
    val colSize = cols.length
    val label = cols(0).toString
    val colBuffer = new mutable.ArrayBuffer[String]()
    // The index is the column position, so a skipped column leaves a gap rather than shifting
    // later features. Example: a row of "1", 0.3, null, "  ", 7 gives "1", then "1:0.3" and "4:7",
    // joined by FEATURE_SPLIT_CHAR.
    for (i <- 1 to colSize - 1) {
      val colValue = cols(i)
      //跳过值为null或空的特征
      if (colValue != null && colValue.toString.trim.length >0){
        colBuffer.append(i + ":" + colValue.toString.trim)
      }
    }
    // A row with no usable feature yields an empty string, which every caller filters out.
    if (colBuffer.size > 0) {
      label + FEATURE_SPLIT_CHAR + colBuffer.mkString(FEATURE_SPLIT_CHAR)
    } else {
      ""
    }
  }

  /**
   * Delete a hdfs path（删除hdfs上的数据目录）
   */
  def delHDFSPath(hdfsPathStr: String) = {
    val hadoopConf = new Configuration()
    // The path's own file system: fs.defaultFS for a path without a scheme. The delete is
    // recursive.
    SimpleLogger.info("del path:" + hdfsPathStr)
    val path = new Path(hdfsPathStr)
    val hdfs = path.getFileSystem(hadoopConf)
    // A missing path is left alone, so a first run does not fail.
    if (hdfs.exists(path)) {
      hdfs.delete(path, true)
    }
  }

  /**
   * 获取sql语句
   */
  def getSQL2(sqlType:String,vdate: String, fieldsListFile: String) = {
    // The field names joined by commas replace the %s that stands for the select list.
    val fieldsStr = getFieldsList(fieldsListFile).mkString(",")
    val getDataFromHive = new GetDataFromHive
    var sql = ""
    if(sqlType=="train"){
      sql = getDataFromHive.getTrainSQL.format(LABEL_POSITIVE_VALUE, LABEL_NEGATIVE_VALUE, fieldsStr, vdate, vdate, vdate)
    }else if(sqlType=="test"){
      sql = getDataFromHive.getTestSQL.format(LABEL_POSITIVE_VALUE, LABEL_NEGATIVE_VALUE, fieldsStr, vdate, vdate, vdate)
    }
    // Any sqlType other than "train" or "test" returns an empty string.
    sql
  }

  def getSQl3(vdate:String,fieldsListFile: String) = {
    val fieldsStr = getFieldsList(fieldsListFile).mkString(",")
    // Placeholders are filled in order: positive label, negative label, field list, then the date
    // twice.
    new GetDataBak().getSQL.format(LABEL_POSITIVE_VALUE, LABEL_NEGATIVE_VALUE, fieldsStr, vdate, vdate)
  }

  def getSQL4(dataType:String,vdate:String,fieldsListFile:String) = {
    val fieldsStr = getFieldsList(fieldsListFile).mkString(",")
    val getDataBak = new GetDataBak
    var sql = ""
    // "p" and "n" build labelled training queries; "predict" selects the fields with the date
    // three times; "positive" and "negative" take only the date, and their first column is read as
    // the pid in predictSamples. Any other type returns "".
    if(dataType=="p"){
      sql = getDataBak.getPSQL.format(LABEL_POSITIVE_VALUE, LABEL_NEGATIVE_VALUE, fieldsStr, vdate, vdate)
    }else if(dataType=="n"){
      sql = getDataBak.getNSQL.format(LABEL_NEGATIVE_VALUE, LABEL_POSITIVE_VALUE, fieldsStr, vdate, vdate)
    }else if(dataType=="predict"){
      sql = getDataBak.getPredictSQL.format(fieldsStr, vdate, vdate,vdate)
    }else if(dataType =="positive"){
      sql = getDataBak.getPositiveSampleSQL.format(vdate, vdate)
      
    }else if(dataType == "negative"){
      sql = getDataBak.getNegativeSampleSQL.format(vdate, vdate)
    }
    sql
  }

  def getTrainSQL(vdate: String, fieldsListFile: String) = {
    val fieldsStr = getFieldsList(fieldsListFile).mkString(",")
    // The label is positive when the passenger's phone is in dm.passenger_uber_phone for the date.
    // Rows are limited to passengers whose phone has app_num of at least 30 and is absent from
    // g_bi.u_passenger. The date fills three partition filters.
    val sql =
      """
              |select
              |    (case when d.pid is not null then '%s' else '%s' end) as label,
              |    %s
              |from
              |(
              |    select a.* from
              |    (
              |        select * from strategy_05.bubble_convertion_features where concat(year,month,day)='%s'
              |    )a
              |    left outer join
              |    (
              |        select t3.pid from
              |        (
              |            select t1.pid,t1.phone
              |            from
              |            (
              |                select pid,phone from pdw.passenger where concat(year,month,day)='%s'
              |            )t1
              |            left outer join
              |            (
              |                select phone from dm.passenger_uber_app_num where app_num>=30
              |            )
              |            t2 on t2.phone=t1.phone
              |            where t2.phone is not null
              |        )t3
              |        left outer join
              |        (
              |            select trim(param['mobile']) as phone from g_bi.u_passenger
              |            where length(trim(param['mobile']))=11
              |            group by (trim(param['mobile']))
              |        )t4 on t4.phone=t3.phone
              |        where t4.phone is null
              |    )b on b.pid=a.pid
              |    where b.pid is not null
              |)c
              |left outer join
              |(
              |    select e.pid from
              |    (
              |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
              |    )e
              |    left outer join dm.passenger_uber_phone f on f.phone=e.phone
              |    where f.phone is not null
              |
              |)d on d.pid=c.pid
            """.stripMargin.format(LABEL_POSITIVE_VALUE, LABEL_NEGATIVE_VALUE, fieldsStr, vdate, vdate,vdate)
    sql
  }

  def getTestSQL(vdate: String, fieldsListFile: String) = {
    val fieldsStr = getFieldsList(fieldsListFile).mkString(",")
    // Rows are limited to passengers whose phone appears in g_bi.u_passenger; since the label and
    // the final filter both test b.pid, every returned row carries the positive label.
    val sql =
      """
              |select
              |    (case when b.pid is not null then '%s' else '%s' end) as label,
              |    %s
              |from
              |(
              |    select * from strategy_05.bubble_convertion_features where concat(year,month,day)='%s'
              |)a
              |left outer join
              |(
              |    select t1.pid
              |    from
              |    (
              |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
              |    )t1
              |    left outer join
              |    (
              |        select trim(param['mobile']) as phone from g_bi.u_passenger
              |        where length(trim(param['mobile']))=11
              |        group by (trim(param['mobile']))
              |    )t2 on t2.phone=t1.phone
              |    where t2.phone is not null
              |)b on b.pid=a.pid
              |where b.pid is not null
            """.stripMargin.format(LABEL_POSITIVE_VALUE, LABEL_NEGATIVE_VALUE, fieldsStr, vdate, vdate)
    sql
  }

  def getFieldsList(fieldsListFile: String): util.ArrayList[String] = {
    // Each line of the file is one column name; its position sets both the select order and the
    // feature index.
    new FileTool().readFileByLine(fieldsListFile)
  }

  
}
