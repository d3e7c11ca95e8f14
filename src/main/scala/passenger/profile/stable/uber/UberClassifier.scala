/*
 * Builds a binary passenger classifier on Spark in stages picked by the action argument:
 * prepare_data turns a Hive query into one text line per passenger, sample_data keeps the
 * positives and thins the negatives, train fits logistic regression on the sampled LibSVM data,
 * and predict scores the rows that have no known label. The stages share state through paths in
 * Params and two local files: the app list at ./data/apps and the app-feature count file that
 * prepareDatas writes and the training and predict stages read back. So prepare_data must run
 * before the other stages, from the same working directory. Each stage deletes its output path
 * before writing it.
 */
package passenger.profile.stable.uber

import java.nio.file.{Files, Paths}

import passenger.profile.stable.uber.parameter.{Params, ParseParams}
import file.FileTool
import log.SimpleLogger
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.classification.{LogisticRegressionModel, LogisticRegressionWithLBFGS}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.tree.configuration.BoostingStrategy
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object UberClassifier extends Constants {

  def main(args: Array[String]) {
    val parse = new ParseParams()
    val defaultParams = Params()

    val parser = parse.parseParams()
    // parse returns None on bad arguments, and the job then exits with status 1 without creating a
    // SparkContext.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  def run(params: Params) {
    val conf = new SparkConf().setAppName(APP_NAME)
    val sc = new SparkContext(conf)

    Logger.getRootLogger.setLevel(Level.WARN)

    // An action that matches none of these names does nothing, and the context is simply stopped.
    val action = params.action
    if (action == "prepare_data") {
      prepareDatas(sc, params)
    } else if (action == "sample_data") {
      sampleData(sc, params)
    } else if (action == "train") {
      trainLRModel(sc, params)
    } else if (action == "predict") {
      predictSamples(sc, params)
    }

    sc.stop()
  }

  def trainLRModel(sc: SparkContext, params: Params) = {
    val fieldsSize = getFieldsList(params.fieldsList).size()
    // Reads the first line, written by prepareDatas as "app_feature_num=N", and keeps the N after
    // the "=".
    val appFeatureNum = Files.readAllLines(Paths.get(APP_FEATURE_NUM_FILENAME)).get(0).split("=")(1).toInt
    SimpleLogger.info("App Features:" + appFeatureNum)

    // Field features take indices 1..fieldsSize and app features follow them, so the vector width
    // is the sum of both counts.
    val totalFeatureSize = fieldsSize + appFeatureNum
    val data = MLUtils.loadLibSVMFile(sc, params.trainPath,
      totalFeatureSize, 240)
    // The fixed seed makes the 90/10 split repeat between runs over the same input.
    val trainAndTestData = data.randomSplit(Array(0.9, 0.1), seed = 11L)

    val trainingSet = trainAndTestData(0).repartition(960).cache()
    val testingSet = trainAndTestData(1).cache()

    SimpleLogger.info("Loading train and test datas....")
    SimpleLogger.info("training size:" + trainingSet.count())
    SimpleLogger.info("testing size:" + testingSet.count())

    SimpleLogger.info("Start training model....")
    val timeStart = System.currentTimeMillis()

    val model = new LogisticRegressionWithLBFGS().setNumClasses(2).run(trainingSet)
    // With the threshold cleared, predict on this model returns the raw positive-class score
    // instead of a 0/1 label.
    model.clearThreshold()
    val cost = System.currentTimeMillis() - timeStart

    // saveAsTextFile and model.save fail when the target exists, so the old output is removed
    // first.
    delHDFSPath(params.modelPath)
    SimpleLogger.info("Saving model to " + params.modelPath)
    model.save(sc, params.modelPath)

    val lre = new LRModelEvaluationTool()
    var thread = 0.5
    SimpleLogger.info("Evaluating train set")
    lre.evaluate(trainingSet, model, thread)
    SimpleLogger.info("Evaluating test set")
    lre.evaluate(testingSet, model, thread)
    // Writes the weight vector, comma-separated, to the local working directory and not to HDFS.
    Files.write(Paths.get("./data/weights"), model.weights.toArray.mkString(",").getBytes())
  }

  /**
   * Gradient-boosted-trees variant of trainLRModel, with the same loading and split but 30 trees
   * of depth 5 at learning rate 0.1, each tree fitted on half of the rows.
   */
  def trainModel(sc: SparkContext, params: Params) = {
    val fieldsSize = getFieldsList(params.fieldsList).size()
    val appFeatureNum = Files.readAllLines(Paths.get(APP_FEATURE_NUM_FILENAME)).get(0).split("=")(1).toInt
    SimpleLogger.info("App Features:" + appFeatureNum)

    val totalFeatureSize = fieldsSize + appFeatureNum
    val data = MLUtils.loadLibSVMFile(sc, params.trainPath,
      totalFeatureSize, 240)
    val trainAndTestData = data.randomSplit(Array(0.9, 0.1), seed = 11L)

    val trainingSet = trainAndTestData(0).repartition(960).cache()
    val testingSet = trainAndTestData(1).cache()

    SimpleLogger.info("Loading train and test datas....")
    SimpleLogger.info("training size:" + trainingSet.count())
    SimpleLogger.info("testing size:" + testingSet.count())

    SimpleLogger.info("Start training model....")
    val timeStart = System.currentTimeMillis()

    val boostingStrategy = BoostingStrategy.defaultParams("Classification")
    boostingStrategy.setNumIterations(30)
    boostingStrategy.setLearningRate(0.1)
    boostingStrategy.getTreeStrategy.setNumClasses(2)
    boostingStrategy.getTreeStrategy.setMaxDepth(5)
    boostingStrategy.getTreeStrategy.setSubsamplingRate(0.5)

    val model = GradientBoostedTrees.train(trainingSet, boostingStrategy)
    val cost = System.currentTimeMillis() - timeStart
    SimpleLogger.info(s"Finish train,cost:${cost / 1000.toDouble} seconds")

    delHDFSPath(params.modelPath)
    SimpleLogger.info("Saving model to " + params.modelPath)
    model.save(sc, params.modelPath)

    SimpleLogger.info("")
    SimpleLogger.info("Evaluating train set")
    new GBDTModelEvaluationTool().modelEvaluation(model, trainingSet)

    SimpleLogger.info("")
    SimpleLogger.info("Evaluating test set")
    new GBDTModelEvaluationTool().modelEvaluation(model, testingSet)
  }

  def predictSamples(sc: SparkContext, params: Params) = {
    val fieldsSize = getFieldsList(params.fieldsList).size()
    val appFeatureNum = Files.readAllLines(Paths.get(APP_FEATURE_NUM_FILENAME)).get(0).split("=")(1).toInt
    val totalFeatureSize = fieldsSize + appFeatureNum

    SimpleLogger.info("Loading model")
    val model = LogisticRegressionModel.load(sc, params.modelPath)

    SimpleLogger.info("Loading predict datas")
    // Input lines look like "pid<FIELDS_SPLIT_CHAR>label<FEATURE_SPLIT_CHAR>i:v...", as written by
    // row2Line, and are cached because the data is read twice, once for prediction and once for
    // the known labels.
    val rddData = sc.textFile(params.libsvmPath)
    rddData.cache()
    // Only rows whose label is neither "0" nor "1" are scored.
    val predictDatas = rddData.filter(line => {
      val label = line.split(FIELDS_SPLIT_CHAR)(1).split(FEATURE_SPLIT_CHAR)(0)
      (!label.equals("0") &&
        !label.equals("1"))
    })

    val parseRDDs = predictDatas.map { line =>
      val parts = line.split(FIELDS_SPLIT_CHAR)
      val pid = parts(0)
      val featurePart = parts(1).split(FEATURE_SPLIT_CHAR)
      val label = featurePart(0)
      val features = featurePart.tail

      val (indices, values) = features.filter(_.nonEmpty).map { item =>
        val indexAndValue = item.split(':')
        val index = indexAndValue(0).toInt - 1 // Convert 1-based indices to 0-based.
        val value = indexAndValue(1).toDouble
        (index, value)
      }.unzip
      (pid, label, indices.toArray, values.toArray)
    }

    val predictRdds = parseRDDs.map { case (pid, label, indices, values) =>
      (pid, new LabeledPoint(label.toInt,
        Vectors.sparse(totalFeatureSize, indices, values)))
    }

    SimpleLogger.info("Predicting new samples")
    val predictLabelRDD = predictRdds.map { point => {
      (point._1, model.predict(point._2.features))
    }
    }.map(x => x._1 + "\t" + x._2)
    predictLabelRDD.cache()

    SimpleLogger.info("Predicted " + predictLabelRDD.count() + " samples")

    // Rows that already carry a positive or negative label are passed through with that label, so
    // the output covers both scored and labelled passengers.
    val trainedLabelRDD = rddData.map { line =>
      val parts = line.split(FIELDS_SPLIT_CHAR)
      val pid = parts(0)
      val label = parts(1).split(FEATURE_SPLIT_CHAR)(0)

      if (label.equals(LABEL_POSITIVE_VALUE) ||
        label.equals(LABEL_NEGATIVE_VALUE)) {
        pid + "\t" + label
      } else {
        ""
      }
    }.filter(line => line.trim.length > 0)
    SimpleLogger.info("Trained " + trainedLabelRDD.count() + " samples")

    // Both parts have "pid<TAB>value" lines, so the union is one uniform result file.
    val resultRDD = predictLabelRDD.union(trainedLabelRDD)

    delHDFSPath(params.resultPath)
    SimpleLogger.info("Saving predict result to " + params.resultPath)
    resultRDD.repartition(8).saveAsTextFile(params.resultPath)
  }

  def sampleData(sc: SparkContext, params: Params) = {
    val allDatas = sc.textFile(params.libsvmPath)

    SimpleLogger.info("Filtering positive and negative data")
    // The pid is dropped here, so the lines in trainPath start with the label.
    val positiveData = allDatas.map { x =>
      val parts = x.split(FIELDS_SPLIT_CHAR)
      parts(1)
    }.filter { line =>
      val parts = line.split(FEATURE_SPLIT_CHAR)
      parts(0).equals(LABEL_POSITIVE_VALUE)
    }

    val originNegativeData = allDatas.map { x =>
      val parts = x.split(FIELDS_SPLIT_CHAR)
      parts(1)
    }.filter { line =>
      val parts = line.split(FEATURE_SPLIT_CHAR)
      parts(0).equals(LABEL_NEGATIVE_VALUE)
    }

    SimpleLogger.info("Total negative data:" + originNegativeData.count())

    val positiveCnt = positiveData.count()
    SimpleLogger.info("Total positive data:" + positiveCnt)

    val rate = params.sampleRate.toDouble
    var negativeData = originNegativeData
    if (rate > 0) {
      // p is the number of negatives per wanted negative: for example, 1000 negatives, 100
      // positives and rate 2 give p = 1000 / 200 = 5, so about 200 negatives survive. A rate of 0
      // or below keeps every negative.
      val p = (originNegativeData.count() / (positiveCnt * rate))
      SimpleLogger.info("p:" + p)

      // keep roughly one negative sample out of every p; every one when p is below 1
      negativeData = originNegativeData.filter { _ =>
        // For p = 5, ceil(random*5) falls in 1..5 and only 5 passes, which keeps about one in
        // five.
        p.toInt == 0 || (Math.ceil(Math.random * p).toInt) % p.toInt == 0
      }
    }

    SimpleLogger.info("negativedata:" + negativeData.count())

    val unionRDD = positiveData.union(negativeData)
    delHDFSPath(params.trainPath)
    SimpleLogger.info("Saving to:" + params.trainPath)
    unionRDD.repartition(240).saveAsTextFile(params.trainPath)
  }

  def prepareDatas(sc: SparkContext, params: Params) = {
    val hiveContext = new HiveContext(sc)

    SimpleLogger.info("Building app_list dict")
    val appIdMap = loadAppFeatureMap("./data/apps")
    SimpleLogger.info("APP Num:" + appIdMap.size)

    SimpleLogger.info("Reading all datas")
    val sql = getSQL(params.vdate, params.fieldsList)
    SimpleLogger.info(sql)
    val frameData = hiveContext.sql(sql)

    val rddData = frameData.map { cols: Row =>
      row2Line(cols, appIdMap)
    }.filter { line =>
      line.trim.length > 0
    }

    // The count is written before the save, and the train and predict stages read it back.
    Files.write(Paths.get(APP_FEATURE_NUM_FILENAME), ("app_feature_num=" + appIdMap.size).getBytes)

    delHDFSPath(params.libsvmPath)
    SimpleLogger.info("Saving to " + params.libsvmPath)
    rddData.repartition(240).saveAsTextFile(params.libsvmPath)
  }

  /**
   * Column 0 is the pid, column 1 the label, the last column the app list, and the columns between
   * are features. Returns "" when the row has neither a field value nor a known app.
   */
  def row2Line(cols: Row, appIdMap: Map[String, Int]): String = {
    val colSize = cols.length
    val pid = cols(0).toString()
    val label = cols(1).toString()
    val appList = cols(colSize - 1)

    var colBuffer = new ArrayBuffer[String]
    // Column i gets 1-based feature index i-1, so with 6 columns the feature columns 2, 3 and 4
    // become indices 1, 2 and 3.
    for (i <- 2 to colSize - 2) {
      var colValue = cols(i)
      if (colValue != null && colValue.toString().trim().length > 0) {
        colBuffer.append(i - 1 + ":" + colValue.toString().trim())
      }
    }

    var appBuffer = new ArrayBuffer[Int]()
    if (appList != null && appList.toString().trim.length > 0) {
      val apps = appList.toString.split(APPS_SPLIT_CHAR)
      apps.map { app =>
        if (appIdMap.contains(app)) {
          // The app's 0-based dictionary index is shifted by colSize-2 to start just after the
          // last field index, so with 6 columns app 0 becomes index 4.
          appBuffer.append(appIdMap(app) + (colSize - 2))
        }
      }
    }

    val parts = new ArrayBuffer[String]()
    parts.append(label)

    if (colBuffer.size > 0) {
      parts.append(colBuffer.mkString(FEATURE_SPLIT_CHAR))
    }

    if (appBuffer.size > 0) {
      // The app indices are sorted so the LibSVM indices come out in ascending order, and each app
      // present gets the value 1.
      parts.append(appBuffer.toList.sorted.map(_ + ":1").mkString(FEATURE_SPLIT_CHAR))
    }

    // parts always holds the label, so a size above 1 means at least one feature was found.
    if (parts.size > 1) {
      pid + FIELDS_SPLIT_CHAR + parts.mkString(FEATURE_SPLIT_CHAR)
    } else {
      ""
    }
  }

  def delHDFSPath(hdfsPathStr: String) = {
    val hadoopConf = new Configuration()

    SimpleLogger.info("del path:" + hdfsPathStr)

    val path = new org.apache.hadoop.fs.Path(hdfsPathStr)
    val hdfs = path.getFileSystem(hadoopConf)
    // The delete is recursive, so a whole output directory is removed. A missing path is skipped.
    if (hdfs.exists(path)) {
      hdfs.delete(path, true)
    }
  }

  def getSQL(vdate: String, fieldsListFile: String) = {
    val fieldsStr = getFieldsList(fieldsListFile).mkString(",")
    val getData = new GetData()
    // The query template takes the field list, then the date three times.
    getData.getSQL.format(fieldsStr, vdate, vdate, vdate)
  }

  /**
   * Returns the lines of the fields file, which getSQL joins into the select list and the training
   * and predict stages count for the feature width.
   */
  def getFieldsList(fieldsListFile: String) = {
    new FileTool().readFileByLine(fieldsListFile)
  }

  def loadAppFeatureMap(appFile: String) = {
    val apps = new FileTool().readFileByLine(appFile).toArray()
    var arrayTemp = new ArrayBuffer[String]()
    for (app <- apps) {
      arrayTemp.append(app.toString)
    }
    // Each app maps to its 0-based line position, and if a name appears twice, toMap keeps the
    // later position.
    arrayTemp.zipWithIndex.toMap
  }
}
